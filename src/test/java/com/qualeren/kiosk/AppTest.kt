/*
 * Brings each test up as the host does: Devices.attach resets and attaches the devices, Dart
 * registers the entrypoints that will receive the engines' messengers, and only then is
 * MainActivity built and set up. Subclasses call channels by short name and answer USB permission
 * prompts with a broadcast.
 */
package com.qualeren.kiosk

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** MainActivity started as the host does, the stand-in devices attached and the Dart side played. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var app: Application
    protected lateinit var dart: Dart
    protected lateinit var activity: ActivityController<MainActivity>

    @Before
    fun startApp() {
        app = RuntimeEnvironment.getApplication()
        Devices.attach(app)
        dart = Dart()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The short name gets the app's prefix, so "pole" is sent on "com.qualeren.kiosk/pole";
     * seconds = 0 returns at once with a reply still unanswered, which a test finishes with
     * dart.await.
     */
    protected fun call(channel: String, method: String, vararg arguments: Pair<String, Any?>, seconds: Int = 20) =
        dart.call("com.qualeren.kiosk/$channel", method, mapOf(*arguments), seconds)

    protected val usb get() = app.getSystemService(UsbManager::class.java)!!

    /** The system's answer to a USB permission prompt. */
    protected fun answerPermission(action: String, granted: Boolean) =
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
}
