/*
 * Checks UsbLogic's pure rules with no Android device involved: matching a remembered id to the
 * attached ones, chunk sizes, reading a printer's device id text, the write loop and picking a
 * device's kind.
 */
package com.qualeren.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UsbLogicTest {
    /**
     * One interface of class cls whose single endpoint is bulk-out unless bulkOut is false.
     */
    private fun face(cls: Int, bulkOut: Boolean = true) =
        UsbInterfaceInfo(0, 0, 0, cls, 0, 0, listOf(UsbEndpointInfo(0, true, bulkOut, 64)))

    @Test
    fun resolve() {
        assertEquals("1:2:a", UsbLogic.resolve("1:2:a", listOf("1:2:a", "1:2:b")))
        // Reattached under another device name.
        assertEquals("1:2:b", UsbLogic.resolve("1:2:a", listOf("3:4:x", "1:2:b")))
        // The excluded twin is kept out; a gone excluded id stands for its only same-model device.
        assertEquals("1:2:c", UsbLogic.resolve("1:2:a", listOf("1:2:b", "1:2:c"), "1:2:b"))
        // The excluded 1:2:z is gone, so it stands for the only same-model device 1:2:b, which is
        // then kept out too and nothing is left.
        assertNull(UsbLogic.resolve("1:2:a", listOf("1:2:b"), "1:2:z"))
        // No guess between two twins; the excluded id never resolves.
        assertNull(UsbLogic.resolve("1:2:a", listOf("1:2:b", "1:2:c")))
        assertNull(UsbLogic.resolve("1:2:a", listOf("1:2:a"), "1:2:a"))
        assertEquals(listOf("a", "c"), UsbLogic.offer(listOf("a", "b", "c"), "b"))
    }

    @Test
    fun chunkSize() {
        // 64 gives 32 packets of 2048, 100 gives 20 packets or 2000, a 4096 packet is one chunk of
        // its own, and 0 falls back to 2048.
        assertEquals(2048, UsbLogic.chunkSize(64))
        assertEquals(2000, UsbLogic.chunkSize(100))
        assertEquals(4096, UsbLogic.chunkSize(4096))
        assertEquals(2048, UsbLogic.chunkSize(0))
    }

    @Test
    fun deviceIdText() {
        // Bytes 0 and 1 give a length of 10 that counts themselves, so the text is bytes 2 to 9,
        // and byte 5, a 1, shows as a dot.
        val buf = ByteArray(20) { 'A'.code.toByte() }.also { it[0] = 0; it[1] = 10; it[5] = 1 }
        assertEquals("AAA.AAAA", UsbLogic.deviceIdText(buf, 20))
        // A declared length past what was received falls back to all of it.
        assertEquals("AAA.AAA", UsbLogic.deviceIdText(buf, 9))
        buf[1] = 2
        // A declared length of 2 falls back to all 18 bytes after the header; 2 received bytes, or
        // 21 in a 20-byte buffer, give empty text.
        assertEquals("AAA.AAAAAAAAAAAAAA", UsbLogic.deviceIdText(buf, 20))
        assertEquals("", UsbLogic.deviceIdText(buf, 2))
        assertEquals("", UsbLogic.deviceIdText(buf, 21))
    }

    @Test
    fun writeAll() {
        val sends = mutableListOf<Pair<Int, Int>>()
        // Each try offers up to 4 and 3 are taken, so the offsets go 0, 3, 6, 9 and the last offer
        // is the 1 byte left.
        val short = UsbLogic.writeAll(10, 4) { off, n -> sends += off to n; minOf(n, 3) }
        assertTrue(short.ok)
        assertEquals(10, short.sent)
        assertEquals(listOf(0 to 4, 3 to 4, 6 to 4, 9 to 1), sends)

        var pauses = 0
        // Zero taken counts as idle: the loop gives up with 4 sent, having paused MAX_IDLE - 1
        // times between its idle tries.
        val stalled = UsbLogic.writeAll(10, 4, { pauses++ }) { off, _ -> if (off == 0) 4 else 0 }
        assertFalse(stalled.ok)
        assertEquals(4, stalled.sent)
        assertEquals(UsbLogic.MAX_IDLE - 1, pauses)

        // A negative answer stops at once, keeping the 4 already sent.
        val failed = UsbLogic.writeAll(10, 4) { off, n -> if (off == 0) n else -1 }
        assertFalse(failed.ok)
        assertEquals(4, failed.sent)
    }

    @Test
    fun kindOf() {
        // A printer-class interface with bulk-out makes a printer wherever it sits; without
        // bulk-out it is passed over, and with the flag set the device is taken as serial.
        assertEquals(UsbPrinterKind.PRINTER, UsbLogic.kindOf(listOf(face(255), face(7)), true))
        assertEquals(UsbPrinterKind.SERIAL, UsbLogic.kindOf(listOf(face(7, false), face(255)), true))
        // Class 10 with bulk-out gives raw; class 3 beside a vendor interface without bulk-out
        // gives no kind.
        assertEquals(UsbPrinterKind.RAW, UsbLogic.kindOf(listOf(face(3), face(10)), false))
        assertNull(UsbLogic.kindOf(listOf(face(3), face(255, false)), false))
    }
}
