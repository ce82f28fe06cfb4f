/*
 * Drives a pole display over USB-serial for Dart callers on a method channel. Every call first
 * replaces the exclusion filter, then resolves the requested id against freshly probed drivers. At
 * most one port is held open, and it is tracked with its id and baud so that repeat opens or
 * writes with the same pair reuse it. When permission is missing, open parks its result and target
 * in fields and requests permission, and the receiver registered in init later answers that result
 * by opening the port.
 */
package com.qualeren.kiosk

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Pole-display driver over USB-serial, via usb-serial-for-android.
 *
 * Devices are bound by the stable id the Dart side passes on every call (built
 * by UsbLogic from the USB identity), not by /dev node order. Chips listed in
 * "exclude" are never offered or opened.
 */
class PoleSerial(private val activity: Activity, engine: FlutterEngine) :
    MethodChannel.MethodCallHandler {

    /**
     * The getter fetches the UsbManager again on each access instead of caching it.
     */
    private val usb: UsbManager get() = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "com.qualeren.kiosk/pole")
    /**
     * The same action names the receiver's filter and the permission intent, which setPackage
     * limits to this app.
     */
    private val action = "com.qualeren.kiosk.USB_PERMISSION"

    /**
     * openId and openBaud record what the held port was opened with, and close resets them to
     * empty and zero; open, write and status compare against them to decide reuse.
     */
    private var port: UsbSerialPort? = null
    private var openId: String = ""
    private var openBaud: Int = 0
    /**
     * This field and pendingOpen are set together in open and cleared together by the receiver, so
     * one permission request is outstanding at a time.
     */
    private var permissionResult: MethodChannel.Result? = null
    private var pendingOpen: Pair<String, Int>? = null
    // Chip ids to leave out of listing and resolution; set by Dart on each call.
    private var exclude: String = ""

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != action) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // Both fields are taken and cleared before answering, so a late or duplicate broadcast
            // finds nothing to complete. A denial answers false and, through the short-circuit,
            // never tries to open.
            val res = permissionResult
            permissionResult = null
            val pending = pendingOpen
            pendingOpen = null
            if (res != null && pending != null) {
                res.success(granted && openPort(pending.first, pending.second))
            }
        }
    }

    init {
        channel.setMethodCallHandler(this)
        val filter = IntentFilter(action)
        // From API 33 the receiver is registered as not exported, while older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This is overwritten on every call, including calls that never read it, and a missing key
        // clears it. Missing ids become empty, baud defaults to 9600, and bytes default to an
        // empty array.
        exclude = call.argument<String>("exclude") ?: ""
        when (call.method) {
            "devices" -> result.success(devices())
            "status" -> result.success(status(call.argument<String>("id") ?: ""))
            "open" -> open(call.argument<String>("id") ?: "", call.argument<Int>("baud") ?: 9600, result)
            "write" -> result.success(write(call.argument<String>("id") ?: "", call.argument<Int>("baud") ?: 9600, call.argument<ByteArray>("bytes") ?: ByteArray(0)))
            "close" -> { close(); result.success(null) }
            else -> result.notImplemented()
        }
    }

    private fun idOf(d: UsbDevice): String =
        UsbLogic.idOf(d.vendorId, d.productId, d.deviceName)

    private fun drivers(): List<UsbSerialDriver> = UsbSerialProber.getDefaultProber().findAllDrivers(usb)

    /** Serial devices offered for selection, as id/name maps. */
    private fun devices(): List<Map<String, Any>> {
        val all = drivers()
        // Devices whose id is not kept by UsbLogic.offer are dropped.
        val keep = UsbLogic.offer(all.map { idOf(it.device) }, exclude).toSet()
        return all.filter { idOf(it.device) in keep }.map { d ->
            val dev = d.device
            val chip = dev.productName ?: d.javaClass.simpleName.removeSuffix("SerialDriver")
            // For example, vendorId 0x1234 and productId 0xabcd format as "(1234:abcd)" after the
            // chip name.
            mapOf("id" to idOf(dev), "name" to "$chip (${"%04x:%04x".format(dev.vendorId, dev.productId)})")
        }
    }

    /** Resolves the driver for id, skipping excluded chips. */
    private fun driverFor(id: String): UsbSerialDriver? {
        val all = drivers()
        val chosen = UsbLogic.resolve(id, all.map { idOf(it.device) }, exclude) ?: return null
        return all.firstOrNull { idOf(it.device) == chosen }
    }

    private fun status(id: String): Map<String, Any> {
        // Probe exceptions are swallowed so status still answers. The device count covers all
        // probed drivers, excluded ones included.
        val d = try { driverFor(id) } catch (e: Exception) { null }
        if (d == null) return mapOf("attached" to false, "permission" to false, "devices" to drivers().size)
        val dev = d.device
        val name = dev.productName ?: d.javaClass.simpleName.removeSuffix("SerialDriver")
        return mapOf(
            "attached" to true,
            "permission" to usb.hasPermission(dev),
            "name" to "$name (${"%04x:%04x".format(dev.vendorId, dev.productId)})",
            "open" to (port != null && openId == id),
        )
    }

    private fun open(id: String, baud: Int, result: MethodChannel.Result) {
        // A different id or baud closes the held port first, so a failed open leaves nothing open.
        if (port != null && openId == id && openBaud == baud) {
            result.success(true)
            return
        }
        close()
        val d = driverFor(id)
        if (d == null) {
            result.success(false)
            return
        }
        if (usb.hasPermission(d.device)) {
            result.success(openPort(id, baud))
            return
        }
        // A request still waiting for permission is answered false before being replaced.
        permissionResult?.success(false)
        permissionResult = result
        pendingOpen = id to baud
        var flags = 0
        // From API 31 the intent must be mutable so the system can add the grant extra, and below
        // that the flags stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = PendingIntent.FLAG_MUTABLE
        val pi = PendingIntent.getBroadcast(
            activity,
            0,
            Intent(action).setPackage(activity.packageName),
            flags,
        )
        usb.requestPermission(d.device, pi)
    }

    private fun openPort(id: String, baud: Int): Boolean {
        // The driver is resolved again, since the device list may change between the permission
        // request and the grant.
        val d = driverFor(id) ?: return false
        val conn = usb.openDevice(d.device) ?: return false
        return try {
            // Only the driver's first port is used, and it is set to 8 data bits, 1 stop bit and
            // no parity.
            val p = d.ports[0]
            p.open(conn)
            p.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // DTR and RTS failures are ignored so that chips lacking these lines still open.
            try { p.dtr = true; p.rts = true } catch (_: Exception) {}
            port = p
            openId = id
            openBaud = baud
            true
        } catch (e: Exception) {
            try { conn.close() } catch (_: Exception) {}
            false
        }
    }

    private fun write(id: String, baud: Int, bytes: ByteArray): Boolean {
        // A write opens lazily only when permission is already held, and it never requests
        // permission itself.
        if (port == null || openId != id || openBaud != baud) {
            close()
            val d = driverFor(id) ?: return false
            if (!usb.hasPermission(d.device)) return false
            if (!openPort(id, baud)) return false
        }
        return try {
            // The write uses a 1000 ms timeout. Any failure closes the port, so the next write
            // reopens it.
            port!!.write(bytes, 1000)
            true
        } catch (e: Exception) {
            close()
            false
        }
    }

    fun close() {
        try { port?.close() } catch (_: Exception) {}
        port = null
        openId = ""
        openBaud = 0
    }

    fun dispose() {
        close()
        // Unregister errors are ignored, so a second dispose does not throw here.
        try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
        channel.setMethodCallHandler(null)
    }
}
