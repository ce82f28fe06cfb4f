// The start (README): MainActivity under Robolectric as the host runs it, the devices stood in and the
// Dart side played from a file of calls, one a line: `channel method {json}` (a `bytes` string goes
// over as its UTF-8 bytes), or `stop` / `start` for the activity. Run by name, not with the tests.
package com.qualeren.kiosk

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Devices go in before Dart and the activity, as in AppTest, and are listed first so their
        // ids can be used in the calls file.
        Devices.attach(RuntimeEnvironment.getApplication())
        println("display ${Devices.display}: presentation display")
        for (d in Devices.usb.values) println("usb ${d.id}: ${d.device.productName}")
        println("bluetooth ${Devices.MAC}: BT printer")
        // Each thing Kotlin sends toward Dart is printed as it is heard.
        val dart = Dart { println("  -> $it") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The calls file is named by the calls system property; blank lines and lines starting
        // with # are skipped.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            when (line) {
                "stop" -> activity.pause().stop()
                "start" -> activity.restart().resume()
                else -> {
                    // At most three parts, so a JSON object with spaces stays whole, as in pole
                    // write {"id": "...", "bytes": "Hi"}.
                    val parts = line.split(Regex("\\s+"), 3)
                    val json = JSONObject(parts.getOrElse(2) { "{}" })
                    val arguments = json.keys().asSequence().associateWith {
                        // bytes becomes its UTF-8 bytes; other values stay as JSONObject returns
                        // them.
                        if (it == "bytes") json.getString(it).toByteArray() else json.get(it)
                    }
                    println("  = ${dart.call(parts[0], parts[1], arguments)}")
                }
            }
            // After every line, what each USB device and the Bluetooth printer got is printed and
            // cleared.
            for ((name, d) in Devices.usb) d.take().takeIf { it.isNotEmpty() }?.let { println("  usb $name got: $it") }
            synchronized(Devices.bluetooth) {
                if (Devices.bluetooth.size() > 0) println("  bluetooth got: ${Devices.text(Devices.bluetooth.toByteArray())}")
                Devices.bluetooth.reset()
            }
            // A fresh socket for the next line, since a print leaves the old one closed.
            Devices.bluetoothSocket()
        }
        activity.pause().stop().destroy()
    }
}
