package com.qualeren.kiosk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Talks to a Bluetooth Classic ESC/POS printer directly over an RFCOMM
 * socket on the SPP service, via the platform `BluetoothDevice` API.
 *
 * Channel methods:
 * - `status` (report the adapter/permission/pairing state to Dart)
 * - `probe` (open + close the RFCOMM socket with no bytes written)
 * - `print` (write the given bytes to the printer)
 */
class BluetoothPrinter(
    private val activity: Activity,
    engine: FlutterEngine,
) : MethodCallHandler {

    private val channel = MethodChannel(
        engine.dartExecutor.binaryMessenger, "com.qualeren.kiosk/btprinter",
    )
    // One job at a time, off the platform thread: connecting blocks for
    // seconds and we must not stall plugin dispatch.
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Result must be answered on the platform thread, so worker jobs post their replies through
     * this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    init {
        channel.setMethodCallHandler(this)
    }

    private fun granted(perm: String): Boolean =
        activity.checkSelfPermission(perm) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "status" -> {
                // A missing mac becomes "", which matches no bonded device, so paired comes back
                // false.
                val mac = call.argument<String>("mac") ?: ""
                result.success(status(mac))
            }
            "probe" -> {
                val mac = call.argument<String>("mac") ?: ""
                probe(mac, result)
            }
            "print" -> {
                val mac = call.argument<String>("mac") ?: ""
                val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                // Probe and print share this single worker, so jobs queue and never use a socket
                // at the same time.
                worker.execute {
                    try {
                        send(mac, bytes)
                        main.post { result.success("sent ${bytes.size}") }
                    } catch (f: Fail) {
                        // Fail carries its own code; any other exception is reported as
                        // CODE_CONNECT with its text.
                        main.post { result.error(f.code, f.message, null) }
                    } catch (e: Exception) {
                        main.post {
                            result.error(CODE_CONNECT, e.toString(), null)
                        }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * What each field tells the Dart side:
     *
     * - `adapter` — the device has a BT adapter at all.
     * - `permission` — `BLUETOOTH_CONNECT` granted (always true pre-S).
     * - `enabled` — the radio is on; false if it can't be asked.
     * - `paired` — the given MAC is in `getBondedDevices`.
     * - `name` — the paired device's name, only past the perms.
     * - `sdk`, `error` — context, errors land in `error`.
     */
    private fun status(mac: String): Map<String, Any?> {
        // A throwing system service is treated the same as a device with no adapter.
        val adapter = try {
            (activity.getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager)?.adapter
        } catch (_: Exception) {
            null
        }
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); earlier versions
        // count as granted.
        val perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            granted(Manifest.permission.BLUETOOTH_CONNECT)
        val out = mutableMapOf<String, Any?>(
            "adapter" to (adapter != null),
            "permission" to perm,
            "sdk" to Build.VERSION.SDK_INT,
        )
        // Keys are left out rather than set false when they can't be known: no adapter means no
        // enabled, and no permission or radio means no paired or name.
        if (adapter != null) {
            out["enabled"] = try { adapter.isEnabled } catch (_: Exception) { false }
            if (perm && out["enabled"] == true) {
                try {
                    // bondedDevices needs BLUETOOTH_CONNECT from S on, hence the perm gate; the
                    // compare ignores case so a lower-case MAC still matches.
                    val dev = adapter.bondedDevices
                        ?.firstOrNull { it.address.equals(mac, ignoreCase = true) }
                    out["paired"] = dev != null
                    out["name"] = dev?.name
                } catch (e: Exception) {
                    out["paired"] = false
                    out["error"] = e.toString()
                }
            }
        }
        return out
    }

    /**
     * Same connect dance as [send], but closes the socket right after — the
     * connect IS the test.
     */
    private fun probe(mac: String, result: Result) {
        worker.execute {
            try {
                // Permission is checked first so a missing grant is reported as CODE_PERMISSION,
                // not as a SecurityException from the connect below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !granted(Manifest.permission.BLUETOOTH_CONNECT)
                ) {
                    throw Fail(
                        CODE_PERMISSION, "BLUETOOTH_CONNECT not granted",
                    )
                }
                val adapter = (activity.getSystemService(
                    Context.BLUETOOTH_SERVICE,
                ) as? BluetoothManager)?.adapter
                    ?: throw Fail(CODE_OFF, "no Bluetooth adapter")
                if (!adapter.isEnabled) {
                    throw Fail(CODE_OFF, "Bluetooth is off")
                }
                val device = try {
                    adapter.getRemoteDevice(mac)
                } catch (_: IllegalArgumentException) {
                    // Any address getRemoteDevice rejects, an empty one included, is reported
                    // under CODE_CONNECT.
                    throw Fail(CODE_CONNECT, "bad address $mac")
                }
                // An ongoing discovery slows RFCOMM connects, so it is cancelled when allowed;
                // from S that needs BLUETOOTH_SCAN, and without it the connect goes ahead anyway.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    granted(Manifest.permission.BLUETOOTH_SCAN)
                ) {
                    adapter.cancelDiscovery()
                }
                // The timing covers both connect attempts and the 500 ms pause between them.
                val t0 = System.currentTimeMillis()
                val socket = connect { device.createRfcommSocketToServiceRecord(SPP) }
                try { socket.close() } catch (_: IOException) {}
                val ms = System.currentTimeMillis() - t0
                main.post { result.success("connected in $ms ms") }
            } catch (f: Fail) {
                main.post { result.error(f.code, f.message, null) }
            } catch (e: Exception) {
                main.post {
                    result.error(CODE_CONNECT, e.toString(), null)
                }
            }
        }
    }

    // Connects to the printer and writes the whole job. Throws Fail on any
    // of the failure modes the plugin API exposes.
    private fun send(mac: String, bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !granted(Manifest.permission.BLUETOOTH_CONNECT)
        ) {
            throw Fail(CODE_PERMISSION, "BLUETOOTH_CONNECT not granted")
        }
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager)?.adapter
            ?: throw Fail(CODE_OFF, "no Bluetooth adapter")
        if (!adapter.isEnabled) throw Fail(CODE_OFF, "Bluetooth is off")
        val device = try {
            adapter.getRemoteDevice(mac) // validates the MAC
        } catch (_: IllegalArgumentException) {
            throw Fail(CODE_CONNECT, "bad address $mac")
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            granted(Manifest.permission.BLUETOOTH_SCAN)
        ) adapter.cancelDiscovery()

        val socket = connect { device.createRfcommSocketToServiceRecord(SPP) }
        try {
            val out = socket.outputStream
            // Feed the job in CHUNK-sized pieces with a flush after each;
            // a failed write returns -1 and stops the loop.
            val r = UsbLogic.writeAll(bytes.size, CHUNK) { off, n ->
                try {
                    out.write(bytes, off, n)
                    out.flush()
                    n
                } catch (_: IOException) {
                    -1
                }
            }
            // A stopped job is reported under CODE_WRITE with the progress writeAll returned.
            if (!r.ok) {
                throw Fail(CODE_WRITE, "stopped at ${r.sent} of ${bytes.size}")
            }
            // Give the printer time to take in what was sent before the
            // socket closes; scaled by job size and capped.
            Thread.sleep(minOf(bytes.size / 32L, 1500L) + 300L)
        } finally {
            // Runs after the settle pause above, e.g. 2048 bytes wait 2048 / 32 + 300 = 364 ms,
            // and 48,000 bytes or more hit the cap for 1800 ms; it also runs when a write fails.
            try { socket.close() } catch (_: IOException) {}
        }
    }

    // Tries to connect a fresh socket up to twice, half a second apart.
    private fun connect(makeSocket: () -> BluetoothSocket): BluetoothSocket {
        var last: IOException? = null
        // Each attempt builds a fresh socket, since a closed BluetoothSocket can't be connected
        // again.
        repeat(2) { attempt ->
            if (attempt > 0) Thread.sleep(500)
            val socket = makeSocket()
            try {
                socket.connect()
                // repeat is inline, so this returns the open socket from connect itself.
                return socket
            } catch (e: IOException) {
                try { socket.close() } catch (_: IOException) {}
                last = e
            }
        }
        // Reached only after both attempts threw, so last holds the second failure.
        throw Fail(CODE_CONNECT, "connect failed: ${last?.message}")
    }

    fun dispose() {
        // shutdown lets a queued or running job finish, so its reply may still be posted after
        // this.
        worker.shutdown()
        channel.setMethodCallHandler(null)
    }

    private class Fail(val code: String, msg: String) : Exception(msg)

    private companion object {
        /** The well-known SPP service UUID. */
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Bytes per write; a 5000-byte job goes out as 2048 + 2048 + 904.
         */
        const val CHUNK = 2048
        /**
         * These strings are the error codes the Dart side receives; changing one changes what it
         * gets.
         */
        const val CODE_PERMISSION = "bluetoothPermission"
        const val CODE_OFF = "bluetoothOff"
        const val CODE_CONNECT = "bluetooth"
        const val CODE_WRITE = "write"
    }
}
