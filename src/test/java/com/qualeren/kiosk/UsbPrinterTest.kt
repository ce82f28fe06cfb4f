/*
 * Drives the usbprinter channel against all three USB devices from Devices: status and scan, the
 * permission prompt, and print through the printer class, the serial driver and raw bulk, with
 * each reply tracing the steps taken.
 */
package com.qualeren.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UsbPrinterTest : AppTest() {
    /**
     * Not the pole's action: each channel waits for its own permission broadcast.
     */
    private val permission = "com.qualeren.kiosk.USB_PRINTER_PERMISSION"

    @Test
    fun status() {
        assertEquals(mapOf("attached" to true, "permission" to true, "name" to "Receipt printer"),
            call("usbprinter", "status", "id" to Devices.printer.id).value)
        // Excluding the asked id leaves it unattached; count is all 3 attached devices.
        assertEquals(mapOf("attached" to false, "permission" to false, "count" to 3),
            call("usbprinter", "status", "id" to Devices.printer.id, "exclude" to Devices.printer.id).value)
    }

    @Test
    fun scanClassesEachDevice() {
        // With the vendor device excluded it is left out of devices but still described in other.
        val scan = call("usbprinter", "scan", "exclude" to Devices.vendor.id).value as Map<*, *>
        @Suppress("UNCHECKED_CAST")
        val devices = scan["devices"] as List<Map<String, Any>>
        assertEquals(mapOf(Devices.printer.id to "printer", Devices.pole.id to "serial"),
            devices.associate { it["id"] to it["kind"] })
        // Vendor and product in hex, the product name, device class/subclass, then interface 0
        // with class/subclass/protocol 255/0/0, its alternate setting and a 64-byte bulk-out
        // endpoint.
        assertEquals(listOf("0fe6:811e \"Stand-in Vendor printer\" class 0/0 if0[255/0/0 alt0 bulk-out:64]"), scan["other"])
        val all = call("usbprinter", "scan").value as Map<*, *>
        assertEquals("raw", (all["devices"] as List<*>).map { it as Map<*, *> }.first { it["id"] == Devices.vendor.id }["kind"])
    }

    @Test
    fun permission() {
        assertEquals(true, call("usbprinter", "permission", "id" to Devices.printer.id).value)
        // An unknown id fails as notFound before any permission prompt.
        assertEquals("notFound", call("usbprinter", "permission", "id" to "1:2:x").code)
        assertEquals("notFound", call("usbprinter", "print", "id" to "1:2:x").code)
        shadowOf(usb).revokePermission(Devices.printer.device, app.packageName)
        val refused = call("usbprinter", "permission", "id" to Devices.printer.id, seconds = 0)
        answerPermission(permission, false)
        assertEquals("permission", dart.await(refused).code)
        // The print waits for the prompt, then goes on to send once the grant arrives.
        val print = call("usbprinter", "print", "id" to Devices.printer.id, "bytes" to "ok".toByteArray(), seconds = 0)
        usb.grantPermission(Devices.printer.device)
        answerPermission(permission, true)
        assertTrue(dart.await(print).answer!!.endsWith("| sent 2"))
        assertEquals("ok", Devices.printer.take())
    }

    @Test
    fun printToPrinterClass() {
        val job = ByteArray(5000) { (it % 50 + 40).toByte() }
        val reply = call("usbprinter", "print", "id" to Devices.printer.id, "bytes" to job)
        // The printer answers the device-id request with its MFG text and the status request with
        // 0x18, shown as 24.
        assertTrue(reply.answer, reply.answer!!.endsWith(" | 1284 MFG:Stand-in;MDL:Receipt;CMD:ESC/POS; | status 24 | sent 5000"))
        assertEquals(Devices.text(job), Devices.printer.take())
    }

    @Test
    fun printErrors() {
        Devices.printer.answer = 0
        // 0x38 adds 0x20 to the usual 0x18 status and the print fails as paper; 0x18 with bulk
        // taking nothing fails as stalled.
        Devices.printer.status = 0x38
        assertEquals("paper", call("usbprinter", "print", "id" to Devices.printer.id, "bytes" to "x".toByteArray()).code)
        Devices.printer.status = 0x18
        assertEquals("stalled", call("usbprinter", "print", "id" to Devices.printer.id, "bytes" to "x".toByteArray()).code)
        // A raw bulk device's failed transfer also ends as stalled.
        Devices.vendor.answer = -1
        val failed = call("usbprinter", "print", "id" to Devices.vendor.id, "bytes" to "x".toByteArray())
        assertEquals("stalled", failed.code)
    }

    @Test
    fun printThroughSerial() {
        val reply = call("usbprinter", "print", "id" to Devices.pole.id, "baud" to 19200, "bytes" to "Pole".toByteArray())
        assertTrue(reply.answer, reply.answer!!.endsWith(" | serial 19200 | sent 4"))
        // The serial control requests come first in take, then the bytes.
        assertTrue(Devices.pole.take().endsWith("; Pole"))
    }

    @Test
    fun printThroughRawBulk() {
        val reply = call("usbprinter", "print", "id" to Devices.vendor.id, "bytes" to "Raw".toByteArray())
        assertTrue(reply.answer, reply.answer!!.endsWith("if0[255/0/0 alt0 bulk-out:64] | sent 3"))
        assertEquals("Raw", Devices.vendor.take())
    }
}
