// Device stand-ins for the start (README) and the tests, built from Robolectric's shadows: a second,
// presentation display; a USB printer-class printer, a CDC-ACM serial pole display and a vendor-class
// bulk device, each recording what it is sent; a paired Bluetooth printer, adapter on and permissions
// granted.
package com.qualeren.kiosk

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.Display
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream

/** A stand-in USB device: records the bulk bytes and control requests it is sent. */
class UsbStandIn(val device: UsbDevice, private val deviceId: String?) {
    /** The id that the app gives this device. */
    val id = UsbLogic.idOf(device.vendorId, device.productId, device.deviceName)
    /**
     * Bulk bytes as accepted, in order; take empties it.
     */
    val received = ByteArrayOutputStream()
    /**
     * Host-to-device control requests, one formatted line each.
     */
    val requests = mutableListOf<String>()
    /** The printer's port status byte (0x18: selected, no error). */
    var status = 0x18
    /** What each bulk transfer answers: null accepts all; 0 takes nothing; -1 fails. */
    var answer: Int? = null

    @Synchronized
    fun bulk(buffer: ByteArray, offset: Int, length: Int): Int {
        // With answer 3 a 4-byte offer takes 3; -1 gives minOf(-1, 4) = -1 and records nothing.
        val n = answer?.let { minOf(it, length) } ?: length
        if (n > 0) received.write(buffer, offset, n)
        return n
    }

    @Synchronized
    fun control(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        // Bit 0x80 clear is a host-to-device request: it is logged, type 0x21 request 0x20 as
        // "21/20", and its full length counts as sent.
        if (type and 0x80 == 0) {
            requests += "%02x/%02x value %d index %d [%s]".format(type, request, value, index,
                buffer?.take(length)?.joinToString(" ") { "%02x".format(it) } ?: "")
            return length
        }
        val reply = when {
            // A device without a device id fails every device-to-host request.
            deviceId == null -> return -1
            // Request 0 answers the device id behind a two-byte big-endian length that counts
            // those two bytes; any other read answers the status byte.
            request == 0 -> byteArrayOf(0, (deviceId.length + 2).toByte()) + deviceId.toByteArray()
            else -> byteArrayOf(status.toByte())
        }
        // Cut to the length asked for; the reply's first bytes are copied into the caller's
        // buffer.
        val n = minOf(reply.size, length)
        reply.copyInto(buffer!!, 0, 0, n)
        return n
    }

    /** What came since the last call, as text: control requests, then the bytes. */
    @Synchronized
    fun take(): String {
        // Control lines come before the bytes even when the bytes were sent first, since the two
        // are kept apart.
        val text = requests.joinToString("") { "control $it; " } + Devices.text(received.toByteArray())
        requests.clear()
        received.reset()
        return text
    }
}

/** The USB device connection, answered by the stand-in device it was opened on. */
@Implements(UsbDeviceConnection::class)
class RecordingConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    /**
     * Found by the device name in the connection's private mDevice field; a device not in
     * Devices.usb makes getValue throw.
     */
    private val standIn
        get() = Devices.usb.getValue(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    /**
     * Claim, release and setInterface always succeed here.
     */
    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    protected fun setInterface(intf: UsbInterface) = true

    @Implementation
    protected fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ) = standIn.control(requestType, request, value, index, buffer, length)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
        standIn.bulk(buffer, offset, length)
}

object Devices {
    const val MAC = "00:11:22:33:44:55"
    /**
     * Keyed by device name, in attach order, which is the order Start prints them in.
     */
    val usb = LinkedHashMap<String, UsbStandIn>()
    val bluetooth = ByteArrayOutputStream()
    /** Set to make every write to the Bluetooth printer fail. */
    var bluetoothBroken = false
    /**
     * -1 until attach sets it to the added display's id; a test may swap in another.
     */
    var display = -1

    lateinit var printer: UsbStandIn
    lateinit var pole: UsbStandIn
    lateinit var vendor: UsbStandIn
    lateinit var bluetoothPrinter: BluetoothDevice

    /** Attaches every stand-in; USB devices start with permission held. */
    fun attach(app: Application) {
        // attach clears whatever an earlier attach left in this object.
        usb.clear()
        bluetooth.reset()
        bluetoothBroken = false
        display = ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL)
        // Printer class 7 with bulk-out 0x01 and bulk-in 0x81; its device id answers the device-id
        // request.
        printer = add(app, "/dev/bus/usb/001/002", 0x0416, 0x5011, "Receipt printer", "MFG:Stand-in;MDL:Receipt;CMD:ESC/POS;",
            UsbInterface(0, 0, null, 7, 1, 2).endpoints(bulk(0x01, 64), bulk(0x81, 64)))
        // A communications interface, class 2, with an interrupt endpoint of type 3, beside a CDC
        // data interface, class 10, with bulk out and in: what CdcAcmSerialDriver looks for.
        pole = add(app, "/dev/bus/usb/001/003", 0x2341, 0x0043, "Pole display", null,
            UsbInterface(0, 0, null, 2, 2, 1).endpoints(UsbEndpoint(0x83, 3, 8, 16)),
            UsbInterface(1, 0, null, 10, 0, 0).endpoints(bulk(0x02, 64), bulk(0x82, 64)))
        // One vendor-class interface, 255, with a single bulk-out endpoint and no device id.
        vendor = add(app, "/dev/bus/usb/001/004", 0x0fe6, 0x811e, "Vendor printer", null,
            UsbInterface(0, 0, null, 255, 0, 0).endpoints(bulk(0x03, 64)))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        bluetoothPrinter = adapter.getRemoteDevice(MAC)
        shadowOf(bluetoothPrinter).setName("BT printer")
        // Paired, so status reports it and its name.
        shadowOf(adapter).setBondedDevices(setOf(bluetoothPrinter))
        bluetoothSocket()
    }

    /**
     * Robolectric hands out one socket for every connect, whatever the UUID, and a closed one stays
     * closed: this lays a new one, whose output is recorded.
     */
    fun bluetoothSocket() {
        // Drops the shadow's socket so the create below makes the one later connects receive.
        ShadowBluetoothDevice.reset()
        val socket = bluetoothPrinter.createRfcommSocketToServiceRecord(null)
        // Both writes are overridden so nothing reaches the unconnected pipe; single bytes go
        // through the array write and its broken check.
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            // Locked on bluetooth, as Start is when it reads and resets it.
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(bluetooth) {
                if (bluetoothBroken) throw IOException("broken pipe")
                bluetooth.write(b, off, len)
            }
        })
    }

    private fun bulk(address: Int, maxPacket: Int) = UsbEndpoint(address, 2, maxPacket, 0)

    private fun UsbInterface.endpoints(vararg e: UsbEndpoint) = apply { setEndpoints(e) }

    private fun add(
        app: Application, name: String, vendorId: Int, productId: Int, product: String, deviceId: String?,
        vararg interfaces: UsbInterface,
    ): UsbStandIn {
        val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(interfaces) }
        // The single configuration carries the interfaces; the serial reader answers "1" for any
        // package.
        val device = UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", product, "1.0",
            arrayOf(config), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
        // true gives the app permission for the device from the start.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return UsbStandIn(device, deviceId).also { usb[name] = it }
    }

    /** Bytes as text: printable ASCII as it is, the rest as \xNN. */
    fun text(bytes: ByteArray) = bytes.joinToString("") {
        val c = it.toInt() and 0xff
        // The escape byte 0x1b becomes \x1b, while 'A' stays A.
        if (c in 0x20..0x7e) c.toChar().toString() else "\\x%02x".format(c)
    }
}
