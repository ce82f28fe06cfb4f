/*
 * Drives the btprinter channel against the paired Bluetooth printer from Devices: status, a
 * connect probe and its failures, and a print whose bytes land in Devices.bluetooth.
 */
package com.qualeren.kiosk

import android.Manifest
import android.bluetooth.BluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.IOException

class BluetoothPrinterTest : AppTest() {
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test
    fun status() {
        // The MAC goes in lower case and still finds the paired device.
        assertEquals(mapOf("adapter" to true, "permission" to true, "sdk" to 35, "enabled" to true, "paired" to true,
            "name" to "BT printer"), call("btprinter", "status", "mac" to Devices.MAC.lowercase()).value)
    }

    @Test
    fun probeConnectsAndReportsFailures() {
        assertTrue(call("btprinter", "probe", "mac" to Devices.MAC).answer!!.matches(Regex("connected in \\d+ ms")))
        assertEquals("bluetooth", call("btprinter", "probe", "mac" to "nope").code)
        // Robolectric gives one socket for every connect, so the exception set on this one hits
        // the next probe.
        val socket = Devices.bluetoothPrinter.createRfcommSocketToServiceRecord(null)
        shadowOf(socket).setConnectException(IOException("refused"))
        val failed = call("btprinter", "probe", "mac" to Devices.MAC)
        assertEquals("error bluetooth: connect failed: refused (null)", failed.answer)
        // With the adapter off the code is bluetoothOff; once permission is denied as well it
        // becomes bluetoothPermission, for print too.
        shadowOf(adapter).setEnabled(false)
        assertEquals("bluetoothOff", call("btprinter", "probe", "mac" to Devices.MAC).code)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("bluetoothPermission", call("btprinter", "probe", "mac" to Devices.MAC).code)
        assertEquals("bluetoothPermission", call("btprinter", "print", "mac" to Devices.MAC).code)
    }

    @Test
    fun printSendsTheBytesAndReportsAFailedWrite() {
        // Bytes 40 to 89 are all printable ASCII, so Devices.text compares them as plain text.
        val job = ByteArray(5000) { (it % 50 + 40).toByte() }
        assertEquals("sent 5000", call("btprinter", "print", "mac" to Devices.MAC, "bytes" to job).answer)
        assertEquals(Devices.text(job), Devices.text(Devices.bluetooth.toByteArray()))
        // The first print closed the socket that attach laid, and a closed one stays closed, so a
        // new one is laid before the broken write.
        Devices.bluetoothSocket()
        Devices.bluetoothBroken = true
        assertEquals("error write: stopped at 0 of 5000 (null)", call("btprinter", "print", "mac" to Devices.MAC, "bytes" to job).answer)
    }
}
