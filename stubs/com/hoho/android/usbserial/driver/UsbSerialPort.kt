// Replacement for usb-serial-for-android's UsbSerialPort: one serial port of a driver.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

/**
 * Port interface declaring no read method, unlike the library's.
 */
interface UsbSerialPort {
    val isOpen: Boolean
    var dtr: Boolean
    var rts: Boolean

    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun write(src: ByteArray, timeout: Int)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
