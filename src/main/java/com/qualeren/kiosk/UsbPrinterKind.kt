package com.qualeren.kiosk

// How a device is spoken to.
object UsbPrinterKind {
    // Raw USB bulk to the printer interface.
    const val PRINTER = "printer"

    // Through a USB serial driver.
    const val SERIAL = "serial"

    // A vendor, CDC data or per-interface-class interface taken as a plain
    // byte pipe.
    const val RAW = "raw"
}
