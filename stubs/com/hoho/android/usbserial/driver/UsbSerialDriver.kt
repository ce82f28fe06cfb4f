// Replacement for usb-serial-for-android's UsbSerialDriver (that library is served by no registry
// reached here): a driver bound to one USB device, with its serial ports.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
