/*
 * Connects a Flutter method channel to USB printers on an Android device. Dart calls status, scan,
 * permission and print, and each call names a device by id, with an optional id to exclude. Every
 * lookup goes through find, which resolves the id against the devices attached at that moment.
 * Permission requests run one at a time: withPermission stores a single pending callback, and the
 * receiver registered in init fires it once and clears it. Printing runs on one worker thread,
 * picks bulk or serial transport from the device's interfaces, and posts the reply back to the
 * main looper.
 */
package com.qualeren.kiosk

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Construction registers both the channel handler and the permission receiver, so each instance
 * needs a matching dispose to undo them.
 */
class UsbPrinter(
    private val activity: Activity,
    engine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach
     * onMethodCall.
     */
    private val channel =
        MethodChannel(engine.dartExecutor.binaryMessenger, "com.qualeren.kiosk/usbprinter")
    /**
     * A single thread means print jobs run one at a time, in the order they were submitted, and
     * never share the USB connection.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Channel results are answered on the platform thread, so the worker posts its replies through
     * this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The manager is looked up on each access, and each read of deviceList reflects the devices
     * attached at that moment.
     */
    private val usb: UsbManager
        get() = activity.getSystemService(Context.USB_SERVICE) as UsbManager

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Missing id and exclude arguments are passed on as empty strings rather than null; what
        // they then mean is left to UsbLogic.
        val id = call.argument<String>("id") ?: ""
        val exclude = call.argument<String>("exclude") ?: ""
        when (call.method) {
            "status" -> {
                val device = find(id, exclude)
                result.success(
                    if (device == null) {
                        // With no match, count reports how many USB devices of any kind are
                        // attached, so Dart can tell "nothing plugged in" apart from "no device
                        // for this id".
                        mapOf(
                            "attached" to false,
                            "permission" to false,
                            "count" to usb.deviceList.size,
                        )
                    } else {
                        mapOf(
                            "attached" to true,
                            "permission" to usb.hasPermission(device),
                            "name" to (safe { device.productName } ?: ""),
                        )
                    },
                )
            }
            "scan" -> result.success(scan(exclude))
            "permission" -> {
                val device = find(id, exclude)
                if (device == null) {
                    // The list of attached ids goes into the message so that a mismatch between
                    // the requested id and the real ones shows up in the Dart error.
                    result.error(CODE_NOT_FOUND, "no device for $id; attached: ${attachedIds()}", null)
                } else {
                    // The result is answered inside the callback: at once if permission is already
                    // held, otherwise later from the broadcast receiver.
                    withPermission(device) { ok ->
                        if (ok) {
                            result.success(true)
                        } else {
                            result.error(CODE_PERMISSION, "permission refused for $id", null)
                        }
                    }
                }
            }
            "print" -> {
                val device = find(id, exclude)
                if (device == null) {
                    result.error(CODE_NOT_FOUND, "no device for $id; attached: ${attachedIds()}", null)
                } else {
                    // The baud rate is used only when the device turns out to be serial.
                    val baud = call.argument<Int>("baud") ?: 9600
                    val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                    // Permission is settled on the main thread first; only a granted request
                    // reaches print and its worker.
                    withPermission(device) { ok ->
                        if (ok) print(device, baud, bytes, result)
                        else result.error(CODE_PERMISSION, "permission refused for $id", null)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun idOf(d: UsbDevice): String =
        UsbLogic.idOf(d.vendorId, d.productId, d.deviceName)

    private fun attachedIds(): List<String> = usb.deviceList.values.map { idOf(it) }

    /**
     * The chosen id is mapped back to a device in the same snapshot. This returns null if UsbLogic
     * chooses nothing, and takes the first device if two share an id.
     */
    private fun find(id: String, exclude: String): UsbDevice? {
        val devices = usb.deviceList.values.toList()
        val chosen = UsbLogic.resolve(id, devices.map { idOf(it) }, exclude) ?: return null
        return devices.firstOrNull { idOf(it) == chosen }
    }

    /**
     * Copies each interface and endpoint into plain values so UsbLogic can classify them. index is
     * the position passed to getInterface, while id is the interface number used in control
     * transfers.
     */
    private fun interfacesOf(d: UsbDevice): List<UsbInterfaceInfo> =
        (0 until d.interfaceCount).map { n ->
            val ui = d.getInterface(n)
            UsbInterfaceInfo(
                index = n,
                id = ui.id,
                alt = ui.alternateSetting,
                cls = ui.interfaceClass,
                sub = ui.interfaceSubclass,
                proto = ui.interfaceProtocol,
                endpoints = (0 until ui.endpointCount).map { e ->
                    val ep = ui.getEndpoint(e)
                    UsbEndpointInfo(
                        index = e,
                        isBulk = ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK,
                        isOut = ep.direction == UsbConstants.USB_DIR_OUT,
                        maxPacket = ep.maxPacketSize,
                    )
                },
            )
        }

    /**
     * Any exception thrown by the probe counts as having no serial driver.
     */
    private fun hasSerialDriver(d: UsbDevice): Boolean =
        try {
            UsbSerialProber.getDefaultProber().probeDevice(d) != null
        } catch (_: Exception) {
            false
        }

    // One device as text: the string descriptors, then each interface with
    // its endpoints.
    private fun describe(d: UsbDevice): String {
        // Null descriptors are dropped, so a device with only a product name shows just that name.
        val name = listOfNotNull(safe { d.manufacturerName }, safe { d.productName }).joinToString(" ")
        val ifs = interfacesOf(d).joinToString(" ") { f ->
            "if${f.index}[${f.cls}/${f.sub}/${f.proto} alt${f.alt} " +
                f.endpoints.joinToString(",") { e ->
                    "${if (e.isBulk) "bulk" else "other"}-${if (e.isOut) "out" else "in"}:${e.maxPacket}"
                } +
                "]"
        }
        // Vendor and product ids are written as four-digit hex; for example, 1046 and 20497 give
        // "0416:5011".
        return "%04x:%04x \"%s\" class ${d.deviceClass}/${d.deviceSubclass} %s".format(
            d.vendorId, d.productId, name, ifs,
        )
    }

    // A read that throws gives null instead.
    private fun <T> safe(read: () -> T?): T? = try {
        read()
    } catch (_: Exception) {
        null
    }

    /**
     * Returns two lists. Under devices are the offered and classified devices, as maps for Dart.
     * Under other is a text description of everything else.
     */
    private fun scan(exclude: String): Map<String, Any> {
        val devices = usb.deviceList.values.toList()
        val offered = UsbLogic.offer(devices.map { idOf(it) }, exclude)
        val accepted = mutableListOf<Map<String, Any>>()
        val other = mutableListOf<String>()
        for (device in devices) {
            // Only offered devices are classified; the rest go to "other".
            val kind = if (idOf(device) !in offered) {
                null
            } else {
                UsbLogic.kindOf(interfacesOf(device), hasSerialDriver(device))
            }
            if (kind == null) {
                other.add(describe(device))
                continue
            }
            // The name is the product name, falling back to the manufacturer name, both trimmed.
            // If both are blank, the hex ids stand alone; otherwise the label reads like "Printer
            // (0416:5011)".
            var name = safe { device.productName }?.trim() ?: ""
            if (name.isEmpty()) name = safe { device.manufacturerName }?.trim() ?: ""
            val ids = "%04x:%04x".format(device.vendorId, device.productId)
            accepted.add(
                mapOf(
                    "id" to idOf(device),
                    "name" to (if (name.isEmpty()) ids else "$name ($ids)"),
                    "kind" to kind,
                    "detail" to describe(device),
                ),
            )
        }
        return mapOf("devices" to accepted, "other" to other)
    }

    // --- permission ----------------------------------------------------------

    private val action = "com.qualeren.kiosk.USB_PRINTER_PERMISSION"
    /**
     * Only one request can be pending at a time; starting another answers this one with false
     * first.
     */
    private var onPermission: ((Boolean) -> Unit)? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == action) {
                val ok = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // The field is cleared before the callback runs, so a callback that starts a new
                // request keeps its new value. A duplicate broadcast then finds null and does
                // nothing.
                val callback = onPermission
                onPermission = null
                callback?.invoke(ok)
            }
        }
    }

    init {
        channel.setMethodCallHandler(this)
        // RECEIVER_NOT_EXPORTED keeps the permission callback from being
        // spoofable on Android 13+; older releases have no such flag.
        val filter = IntentFilter(action)
        // The flag argument to registerReceiver exists only from API 33 on, so the call branches
        // on the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(receiver, filter)
        }
    }

    private fun withPermission(device: UsbDevice, done: (Boolean) -> Unit) {
        // A device already permitted skips the system dialog and answers synchronously.
        if (usb.hasPermission(device)) {
            done(true)
            return
        }
        // An earlier pending request is answered false so that its Dart result is not left without
        // a reply.
        onPermission?.invoke(false)
        onPermission = done
        // From Android 12 on, the system adds the device and the grant flag to this intent as
        // extras, which requires a mutable PendingIntent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        usb.requestPermission(
            device,
            PendingIntent.getBroadcast(
                activity,
                1,
                Intent(action).setPackage(activity.packageName),
                flags,
            ),
        )
    }

    // --- printing ------------------------------------------------------------

    private class Fail(val code: String, message: String) : Exception(message)

    /**
     * The transport is worked out again from the live interfaces at print time, not taken from an
     * earlier scan. The log begins with the device description and collects each step for the
     * reply.
     */
    private fun print(
        device: UsbDevice,
        baud: Int,
        bytes: ByteArray,
        result: MethodChannel.Result,
    ) {
        worker.execute {
            val log = StringBuilder(describe(device))
            try {
                val interfaces = interfacesOf(device)
                when (UsbLogic.kindOf(interfaces, hasSerialDriver(device))) {
                    UsbPrinterKind.PRINTER -> sendBulk(device, UsbLogic.printerInterface(interfaces)!!, bytes, log, true)
                    UsbPrinterKind.SERIAL -> sendSerial(device, baud, bytes, log)
                    UsbPrinterKind.RAW -> sendBulk(device, UsbLogic.rawInterface(interfaces)!!, bytes, log, false)
                    else -> throw Fail(CODE_OPEN, "no way to send data to this device")
                }
                log.append(" | sent ${bytes.size}")
                // The text is fixed before posting so the main thread never reads the builder the
                // worker is using.
                val sent = log.toString()
                main.post { result.success(sent) }
            } catch (e: Fail) {
                val message = log.append(" | ${e.message}").toString()
                // A Fail keeps its own code. Its short message becomes the error message, and the
                // whole log goes in the details.
                main.post { result.error(e.code, e.message, message) }
            } catch (e: Exception) {
                // Any other error is reported as open.
                val message = log.append(" | $e").toString()
                main.post { result.error(CODE_OPEN, e.toString(), message) }
            }
        }
    }

    // A failed write is classified by the device afterwards: gone is
    // notFound, still attached is paper or stalled.
    private fun failure(device: UsbDevice, sent: Int, total: Int, paperOut: Boolean): Fail {
        // Presence is checked by comparing ids after the failed write, so a printer that was
        // unplugged mid-job reports notFound even if it was also out of paper.
        val present = usb.deviceList.values.any { idOf(it) == idOf(device) }
        val code = when {
            !present -> CODE_NOT_FOUND
            paperOut -> CODE_PAPER
            else -> CODE_STALLED
        }
        return Fail(code, "stopped at $sent of $total")
    }

    // Claims the interface and writes everything over its bulk-out endpoint;
    // a printer-class interface also has its IEEE 1284 device id and status
    // byte read.
    private fun sendBulk(
        device: UsbDevice,
        info: UsbInterfaceInfo,
        bytes: ByteArray,
        log: StringBuilder,
        printerClass: Boolean,
    ) {
        // Cleanup is nested: the interface is released in the inner finally, before the outer one
        // closes the connection.
        val conn = usb.openDevice(device) ?: throw Fail(CODE_OPEN, "openDevice failed")
        try {
            val ui = device.getInterface(info.index)
            // Passing true forces the claim, detaching any kernel driver bound to the interface.
            if (!conn.claimInterface(ui, true)) {
                throw Fail(CODE_OPEN, "claimInterface ${info.index} failed")
            }
            try {
                // After a claim the default setting is alternate 0, so setInterface is called only
                // for a non-zero alternate.
                if (info.alt != 0 && !conn.setInterface(ui)) {
                    throw Fail(CODE_OPEN, "setInterface alt${info.alt} failed")
                }
                if (printerClass) {
                    log.append(" | 1284 ").append(readDeviceId(conn, info))
                    log.append(" | status ").append(readStatus(conn, info) ?: "none")
                }
                val ep = ui.getEndpoint(info.bulkOut!!.index)
                // send returns the bulkTransfer count, which is negative on failure; writeAll
                // reports whether everything went out and how many bytes did.
                val written = UsbLogic.writeAll(
                    size = bytes.size,
                    chunk = UsbLogic.chunkSize(info.bulkOut!!.maxPacket),
                    pause = { Thread.sleep(50) },
                    send = { off, n ->
                        conn.bulkTransfer(ep, bytes, off, n, STALL_MS)
                    },
                )
                if (!written.ok) {
                    // Only a printer-class device is asked for its status.
                    val status = if (printerClass) readStatus(conn, info) else null
                    throw failure(
                        device,
                        written.sent,
                        bytes.size,
                        status != null && UsbLogic.paperEmpty(status),
                    )
                }
            } finally {
                conn.releaseInterface(ui)
            }
        } finally {
            conn.close()
        }
    }

    /**
     * USB printer class GET_DEVICE_ID (request 0). wIndex holds the interface number in its high
     * byte and the alternate setting in its low byte; for example, interface 1 with alternate 0
     * gives 0x0100.
     */
    private fun readDeviceId(conn: UsbDeviceConnection, printer: UsbInterfaceInfo): String {
        val buf = ByteArray(512)
        val n = conn.controlTransfer(
            REQUEST_CLASS_IN,
            0,
            0,
            (printer.id shl 8) or printer.alt,
            buf,
            buf.size,
            1000,
        )
        // n may be negative when the transfer fails, and it is passed to deviceIdText unchanged.
        return UsbLogic.deviceIdText(buf, n)
    }

    private fun readStatus(conn: UsbDeviceConnection, printer: UsbInterfaceInfo): Int? {
        val buf = ByteArray(1)
        // GET_PORT_STATUS (request 1), addressed to the interface number.
        val n = conn.controlTransfer(REQUEST_CLASS_IN, 1, 0, printer.id, buf, buf.size, 1000)
        // The byte is masked to the range 0..255; for example, a signed -8 becomes 248. Any other
        // transfer length counts as no status.
        return if (n == buf.size) buf[0].toInt() and 0xff else null
    }

    // Serial-to-USB chips: open the port at the given baud, raise DTR/RTS,
    // then write everything out.
    private fun sendSerial(device: UsbDevice, baud: Int, bytes: ByteArray, log: StringBuilder) {
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
            ?: throw Fail(CODE_OPEN, "no serial driver")
        val conn = usb.openDevice(device) ?: throw Fail(CODE_OPEN, "openDevice failed")
        var opened: UsbSerialPort? = null
        try {
            // Only the first port of the driver is used.
            val port = driver.ports[0]
            opened = port
            port.open(conn)
            port.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            try {
                port.dtr = true
                port.rts = true
            } catch (_: Exception) {
                // Some drivers reject line control.
            }
            log.append(" | serial $baud")
            val written = UsbLogic.writeAll(
                size = bytes.size,
                chunk = UsbLogic.chunkSize(0),
                pause = { Thread.sleep(50) },
                send = { off, n ->
                    // port.write has no offset arguments, so the range goes
                    // over as a copy.
                    try {
                        port.write(bytes.copyOfRange(off, off + n), STALL_MS)
                        n
                    } catch (_: IOException) {
                        -1
                    }
                },
            )
            if (!written.ok) {
                throw failure(device, written.sent, bytes.size, false)
            }
            // The return of write means it reached the chip's buffer, not the
            // paper. Hold the port open until the UART has clocked the data
            // out, or closing it now discards the tail.
            Thread.sleep(minOf(bytes.size, UsbLogic.chunkSize(0)) * 10_000L / baud + 50)
        } finally {
            // An open port closes its connection too.
            try {
                val port = opened
                // If the port never opened, it does not own the connection, so the connection is
                // closed directly.
                if (port != null && port.isOpen) port.close() else conn.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A pending permission request is failed first so that Dart still gets a reply. shutdown lets
     * print jobs already queued run to the end.
     */
    fun dispose() {
        onPermission?.invoke(false)
        onPermission = null
        worker.shutdown()
        try {
            activity.unregisterReceiver(receiver)
        } catch (_: Exception) {
            // Already unregistered.
        }
        channel.setMethodCallHandler(null)
    }

    private companion object {
        /**
         * Direction IN, type class, recipient interface: the request type used by both
         * printer-class queries.
         */
        const val REQUEST_CLASS_IN = 0xA1 // IN | CLASS | INTERFACE
        /**
         * Timeout for each bulk or serial write.
         */
        const val STALL_MS = 15_000
        /**
         * These strings are sent to Dart as error codes.
         */
        const val CODE_NOT_FOUND = "notFound"
        const val CODE_PERMISSION = "permission"
        const val CODE_PAPER = "paper"
        const val CODE_STALLED = "stalled"
        const val CODE_OPEN = "open"
    }
}
