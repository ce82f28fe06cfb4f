package com.qualeren.kiosk

/** A USB endpoint snapshot. */
data class UsbEndpointInfo(
    val index: Int,
    val isBulk: Boolean,
    val isOut: Boolean,
    val maxPacket: Int,
)
