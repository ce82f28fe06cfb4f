/*
 * Hosts the Flutter engine and, once it is configured, attaches four native hardware handlers that
 * each bind to it. Only the customer display receives the start and stop lifecycle events, and
 * every handler is released when the activity is destroyed.
 */
package com.qualeren.kiosk

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var custDisplay: CustDisplay? = null
    private var pole: PoleSerial? = null
    private var usbPrinter: UsbPrinter? = null
    private var bluetoothPrinter: BluetoothPrinter? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        custDisplay = CustDisplay(this, flutterEngine)
        pole = PoleSerial(this, flutterEngine)
        usbPrinter = UsbPrinter(this, flutterEngine)
        bluetoothPrinter = BluetoothPrinter(this, flutterEngine)
    }

    override fun onStart() {
        super.onStart()
        custDisplay?.onStart()
    }

    override fun onStop() {
        custDisplay?.onStop()
        super.onStop()
    }

    /**
     * Handlers are disposed in reverse order of creation, all before super.onDestroy, and each
     * field is nulled so that a repeated call does nothing through the safe calls.
     */
    override fun onDestroy() {
        bluetoothPrinter?.dispose(); bluetoothPrinter = null
        usbPrinter?.dispose(); usbPrinter = null
        pole?.dispose(); pole = null
        custDisplay?.dispose(); custDisplay = null
        super.onDestroy()
    }
}
