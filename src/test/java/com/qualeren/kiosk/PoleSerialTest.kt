/*
 * Drives the pole channel against the CDC-ACM device from Devices: listing and status, opening
 * with the line coding it sends, writes that reuse an open port, and a USB permission prompt
 * answered both ways.
 */
package com.qualeren.kiosk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PoleSerialTest : AppTest() {
    /**
     * The broadcast action that the pole's permission prompt waits for.
     */
    private val permission = "com.qualeren.kiosk.USB_PERMISSION"
    private val pole get() = Devices.pole.id

    @Test
    fun devicesAndStatus() {
        assertEquals(listOf(mapOf("id" to pole, "name" to "Pole display (2341:0043)")), call("pole", "devices").value)
        assertEquals(emptyList<Any>(), call("pole", "devices", "exclude" to pole).value)
        assertEquals(mapOf("attached" to true, "permission" to true, "name" to "Pole display (2341:0043)", "open" to false),
            call("pole", "status", "id" to pole).value)
        // An unknown id reports neither attachment nor permission, and counts the one device that
        // devices lists.
        assertEquals(mapOf("attached" to false, "permission" to false, "devices" to 1), call("pole", "status", "id" to "1:2:x").value)
    }

    @Test
    fun openWriteAndClose() {
        assertEquals(true, call("pole", "open", "id" to pole, "baud" to 9600).value)
        // 9600 is 0x2580, sent little-endian as 80 25 00 00, then 00 for one stop bit, 00 for
        // parity and 08 data bits; value 1 then 3 sets DTR, then DTR and RTS.
        assertEquals("control 21/20 value 0 index 0 [80 25 00 00 00 00 08]; control 21/22 value 1 index 0 []; " +
            "control 21/22 value 3 index 0 []; ", Devices.pole.take())
        assertEquals(true, call("pole", "open", "id" to pole, "baud" to 9600).value)
        assertEquals(true, call("pole", "write", "id" to pole, "baud" to 9600, "bytes" to "Hello".toByteArray()).value)
        // The same id and baud kept the open port.
        assertEquals("Hello", Devices.pole.take())
        assertEquals(true, call("pole", "status", "id" to pole).value.let { (it as Map<*, *>)["open"] })
        call("pole", "close")
        assertEquals(false, call("pole", "status", "id" to pole).value.let { (it as Map<*, *>)["open"] })
        // The next bulk transfer fails, so the write reports false.
        Devices.pole.answer = -1
        assertEquals(false, call("pole", "write", "id" to pole, "baud" to 9600, "bytes" to "x".toByteArray()).value)
    }

    @Test
    fun openAsksForPermission() {
        shadowOf(usb).revokePermission(Devices.pole.device, app.packageName)
        assertEquals(false, call("pole", "write", "id" to pole, "baud" to 9600, "bytes" to "x".toByteArray()).value)
        // seconds = 0 leaves the open waiting on the prompt until the broadcast answers it.
        val refused = call("pole", "open", "id" to pole, "baud" to 9600, seconds = 0)
        answerPermission(permission, false)
        assertEquals(false, dart.await(refused).value)
        val granted = call("pole", "open", "id" to pole, "baud" to 9600, seconds = 0)
        assertEquals(null, granted.answer)
        // Permission is granted in the manager before the broadcast says so, as the system would.
        usb.grantPermission(Devices.pole.device)
        answerPermission(permission, true)
        assertEquals(true, dart.await(granted).value)
    }
}
