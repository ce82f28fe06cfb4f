// Replacement for usb-serial-for-android's CDC-ACM driver: the line settings go as class requests to
// the communications interface, the bytes over the data interface's bulk-out endpoint.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        private val control = interfaces(device).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
        private val data = dataInterface(device)!!
        private val out = bulkOut(data)!!
        private var connection: UsbDeviceConnection? = null

        override val isOpen get() = connection != null
        override var dtr = false
            set(value) { field = value; setLines() }
        override var rts = false
            set(value) { field = value; setLines() }

        override fun open(connection: UsbDeviceConnection) {
            if (this.connection != null) throw IOException("already open")
            for (i in listOfNotNull(control, data)) {
                if (!connection.claimInterface(i, true)) throw IOException("could not claim interface ${i.id}")
            }
            this.connection = connection
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // Only STOPBITS_1 is accepted in this stub; usb-serial-for-android also takes
            // STOPBITS_1_5 and STOPBITS_2 and throws only for other values.
            val format = when (stopBits) {
                UsbSerialPort.STOPBITS_1 -> 0
                else -> throw IllegalArgumentException("stop bits $stopBits")
            }
            // Line coding: baud rate (4 bytes, little-endian), stop bits, parity, data bits.
            val coding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                format.toByte(), parity.toByte(), dataBits.toByte(),
            )
            // Parity goes into the coding unchecked in this stub, while the library throws
            // IllegalArgumentException for a value outside its PARITY constants.
            request(SET_LINE_CODING, 0, coding)
        }

        private fun setLines() = request(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

        private fun request(request: Int, value: Int, buffer: ByteArray?) {
            val c = connection ?: throw IOException("not open")
            val n = c.controlTransfer(REQUEST_CLASS_OUT, request, value, control?.id ?: 0, buffer, buffer?.size ?: 0, 5000)
            if (n < 0) throw IOException("control request $request failed")
        }

        override fun write(src: ByteArray, timeout: Int) {
            val c = connection ?: throw IOException("not open")
            var offset = 0
            while (offset < src.size) {
                val n = c.bulkTransfer(out, src, offset, minOf(src.size - offset, MAX_TRANSFER), timeout)
                if (n <= 0) throw IOException("write stopped at $offset of ${src.size}")
                offset += n
            }
        }

        override fun close() {
            val c = connection ?: throw IOException("already closed")
            connection = null
            try {
                for (i in listOfNotNull(control, data)) c.releaseInterface(i)
            } finally {
                c.close()
            }
        }
    }

    companion object {
        private const val REQUEST_CLASS_OUT = 0x21 // OUT | CLASS | INTERFACE
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val MAX_TRANSFER = 16384

        private fun interfaces(device: UsbDevice) = (0 until device.interfaceCount).map { device.getInterface(it) }

        private fun bulkOut(i: UsbInterface): UsbEndpoint? = (0 until i.endpointCount).map { i.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }

        /** The CDC data interface with a bulk-out endpoint, or null when the device has none. */
        internal fun dataInterface(device: UsbDevice): UsbInterface? =
            interfaces(device).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA && bulkOut(it) != null }
    }
}
