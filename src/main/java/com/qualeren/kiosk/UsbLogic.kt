package com.qualeren.kiosk

import kotlin.math.max

// Pure decisions behind the USB printer plumbing — chunk sizing, matching a
// reattached printer, and reading a raw IEEE-1284 device id — with no Android
// types in the signatures.

object UsbLogic {

    /// How many zero-byte transfers in a row a write tolerates before it gives up.
    const val MAX_IDLE = 5

    // USB interface class codes.
    private const val CLASS_PER_INTERFACE = 0
    private const val CLASS_CDC_DATA = 10
    private const val CLASS_VENDOR = 255
    private const val CLASS_PRINTER = 7

    /// Chunks are a whole multiple of the packet size, and at least one packet.
    fun chunkSize(maxPacket: Int, wanted: Int = 2048): Int =
        if (maxPacket <= 0) wanted else max(maxPacket, wanted / maxPacket * maxPacket)

    /// The identity of a device: vendor, product and device name.
    fun idOf(vendorId: Int, productId: Int, deviceName: String): String =
        "$vendorId:$productId:$deviceName"

    /// The vendor:product part of an id, without the device name.
    private fun model(id: String): String = id.substringBeforeLast(':', "")

    /// The attached device a saved id now refers to: the id itself while it is
    /// still attached, otherwise the only attached device of the same model,
    /// not counting the excluded one. We will not guess between two of the
    /// same kind.
    fun resolve(saved: String, attached: List<String>, exclude: String? = null): String? {
        // A saved id equal to the excluded one never resolves, even when attached.
        if (saved.isEmpty() || saved == exclude) return null
        if (saved in attached) return saved
        // An excluded id that is no longer attached stands for its only same-model device.
        val shelved = when {
            exclude.isNullOrEmpty() -> null
            // An excluded id that is still attached stands only for itself.
            exclude in attached -> exclude
            else -> attached.singleOrNull { model(it) == model(exclude) }
        }
        // The shelved device is kept out of the twins. For example, saved 1:2:a is gone, attached
        // is [1:2:b, 1:2:c] and exclude is 1:2:b, so the shelved device is b and saved resolves to
        // c.
        val twins = attached.filter { it != shelved && model(it) == model(saved) }
        return twins.singleOrNull() // null unless exactly one matches
    }

    /// The attached devices other than the excluded one.
    fun offer(attached: List<String>, exclude: String?): List<String> =
        attached.filter { it != exclude }

    /// The first printer-class interface with a bulk-out endpoint.
    fun printerInterface(interfaces: List<UsbInterfaceInfo>): UsbInterfaceInfo? =
        interfaces.firstOrNull { it.cls == CLASS_PRINTER && it.bulkOut != null }

    /// The first vendor, CDC data or per-interface-class interface with a
    /// bulk-out endpoint. No subclass test belongs here.
    fun rawInterface(interfaces: List<UsbInterfaceInfo>): UsbInterfaceInfo? =
        interfaces.firstOrNull {
            (it.cls == CLASS_VENDOR || it.cls == CLASS_CDC_DATA || it.cls == CLASS_PER_INTERFACE)
                && it.bulkOut != null
        }

    /// What this device is, given which interface we will take it through:
    /// a printer interface first, then a serial driver, then a raw bulk
    /// interface. Null means nothing usable.
    fun kindOf(interfaces: List<UsbInterfaceInfo>, hasSerialDriver: Boolean): String? =
        when {
            // Order sets the precedence: a printer interface wins over a serial driver.
            printerInterface(interfaces) != null -> UsbPrinterKind.PRINTER
            hasSerialDriver -> UsbPrinterKind.SERIAL
            rawInterface(interfaces) != null -> UsbPrinterKind.RAW
            else -> null
        }

    /// The IEEE-1284 device id as text. The first two bytes are a big-endian
    /// length, used when it fits what was received; non-printable bytes
    /// become '.'.
    fun deviceIdText(buffer: ByteArray, received: Int): String {
        // At least one byte must follow the length, and received must not index past the buffer.
        if (received <= 2 || received > buffer.size) return ""
        val declared = ((buffer[0].toInt() and 0xFF) shl 8) or (buffer[1].toInt() and 0xFF)
        // The declared length counts its own two bytes. For example, 0x00 0x0A with 20 received
        // yields bytes 2..9, which is 8 characters. A declared value below 3 or above received
        // falls back to all received bytes.
        val end = if (declared in 3..received) declared else received
        val sb = StringBuilder()
        for (i in 2 until end) {
            val c = buffer[i].toInt() and 0xFF
            sb.append(if (c in 0x20..0x7E) c.toChar() else '.')
        }
        return sb.toString()
    }

    class WriteResult(val sent: Int, val ok: Boolean)

    /// The flush. `send(offset, length)` hands a chunk to the device and
    /// returns what the device accepted, so byte accounting survives a short
    /// transfer.
    ///
    /// A negative return fails the write; so do MAX_IDLE zero returns in a
    /// row, with `pause()` called between them.
    fun writeAll(
        size: Int,
        chunk: Int,
        pause: () -> Unit = {},
        send: (offset: Int, length: Int) -> Int,
    ): WriteResult {
        var done = 0
        var stalls = 0
        while (done < size) {
            val n = minOf(chunk, size - done)
            val w = send(done, n)
            // done counts only bytes accepted before the failure.
            if (w < 0) return WriteResult(done, false)
            if (w == 0) {
                // The fifth zero in a row fails the write, so at most four pauses happen.
                if (++stalls >= MAX_IDLE) return WriteResult(done, false)
                pause()
            } else {
                // Advance by what was accepted, not by n, so a short transfer resends only the
                // remainder.
                done += w
                stalls = 0
            }
        }
        return WriteResult(done, true)
    }

    /// 0x20 is the printer's PaperEmpty status bit.
    fun paperEmpty(status: Int): Boolean = (status and 0x20) != 0
}
