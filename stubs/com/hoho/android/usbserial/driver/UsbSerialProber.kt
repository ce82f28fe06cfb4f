// Replacement for usb-serial-for-android's UsbSerialProber: finds a driver for each attached device
// that one fits; here the standard CDC-ACM class is the one driver.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (CdcAcmSerialDriver.dataInterface(device) != null) CdcAcmSerialDriver(device) else null

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { probeDevice(it) }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}
