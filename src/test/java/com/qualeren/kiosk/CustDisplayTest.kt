/*
 * Drives the customer display through the custdisp channel and the activity's lifecycle, reading
 * what each engine sends toward Dart in dart.heard. A screen closed by the call stays closed
 * across stop and start, while one taken down by stop, or dismissed because its display went,
 * comes back on start.
 */
package com.qualeren.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import android.os.Looper

class CustDisplayTest : AppTest() {
    private fun open() = call("custdisp", "open").value

    @Test
    fun startRegistersAllAndDestroyDisposesThem() {
        // One call per channel shows each handler is registered; after destroy the same calls find
        // none.
        val channels = listOf("custdisp" to "isOpen", "pole" to "devices", "usbprinter" to "scan", "btprinter" to "status")
        for ((channel, method) in channels) assertNotNull(call(channel, method).value)
        open()
        activity.pause().stop().destroy()
        // Destroy takes down the open screen, which main hears as state open=false.
        assertEquals("main: state {open=false}", dart.heard.last())
        for ((channel, method) in channels) assertEquals("not implemented", call(channel, method).answer)
    }

    @Test
    fun screensListsEveryDisplay() {
        @Suppress("UNCHECKED_CAST")
        val screens = call("custdisp", "screens").value as List<Map<String, Any>>
        // The default display comes first and is primary; the second is the one Devices added as
        // w1024dp-h600dp, its id given as a string.
        assertEquals(listOf(true, false), screens.map { it["primary"] })
        assertEquals(mapOf("id" to "${Devices.display}", "width" to 1024, "height" to 600),
            screens[1].filterKeys { it in setOf("id", "width", "height") })
    }

    @Test
    fun openShowsTheScreenAndPostReachesIt() {
        assertEquals(true, call("custdisp", "open", "id" to "${Devices.display}").value)
        assertEquals(listOf("main: state {open=true}"), dart.heard)
        assertEquals(true, call("custdisp", "isOpen").value)
        // An empty json is not forwarded: the screen hears only the second post, which is why
        // three messages are heard in all.
        call("custdisp", "post", "json" to "")
        call("custdisp", "post", "json" to "{\"total\":1}")
        assertEquals("screen: message {json={\"total\":1}}", dart.heard.last())
        // A .view channel is called from the screen's engine, and main hears it as fromDisplay
        // with the method and json.
        call("custdisp.view", "tap", "json" to "{}")
        assertEquals("main: fromDisplay {method=tap, json={}}", dart.heard.last())
        assertEquals(3, dart.heard.size)
    }

    @Test
    fun closeTearsDownAndKeepsTheScreenClosed() {
        open()
        call("custdisp", "close")
        assertEquals("main: state {open=false}", dart.heard.last())
        assertEquals(false, call("custdisp", "isOpen").value)
        // Unlike stop, close is remembered, so a restart does not reopen the screen.
        activity.pause().stop().restart().resume()
        assertEquals(false, call("custdisp", "isOpen").value)
    }

    @Test
    fun stopClosesAndStartReopensOnTheChosenDisplay() {
        // A display other than Devices.display, so the reopen on start has to keep the chosen id.
        val chosen = ShadowDisplayManager.addDisplay("w800dp-h480dp", android.view.Display.TYPE_EXTERNAL)
        call("custdisp", "open", "id" to "$chosen")
        activity.pause().stop()
        assertEquals("main: state {open=false}", dart.heard.last())
        activity.restart().resume()
        assertEquals("main: state {open=true}", dart.heard.last())
        assertEquals(true, call("custdisp", "isOpen").value)
        // Back on the chosen display: removing it takes the screen down.
        ShadowDisplayManager.removeDisplay(chosen)
        // Running the main looper delivers the display-removed callback that takes the screen
        // down.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("main: state {open=false}", dart.heard.last())
    }

    @Test
    fun screenDismissedOnItsOwnComesBackOnStart() {
        open()
        ShadowDisplayManager.removeDisplay(Devices.display)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("main: state {open=false}", dart.heard.last())
        // The screen's messenger no longer has a Dart listener.
        assertNull(dart.screen?.dart)
        assertEquals(false, call("custdisp", "isOpen").value)
        // With no secondary display left, open says false.
        assertEquals(false, open())
        // Start reopens a screen that went on its own, once a secondary display is there again.
        Devices.display = ShadowDisplayManager.addDisplay("w800dp-h480dp", android.view.Display.TYPE_EXTERNAL)
        activity.pause().stop().restart().resume()
        assertEquals("main: state {open=true}", dart.heard.last())
    }
}
