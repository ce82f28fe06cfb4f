package com.qualeren.kiosk

/** A USB interface snapshot (descriptor fields + endpoints). */
data class UsbInterfaceInfo(
    val index: Int,
    val id: Int,
    val alt: Int,
    val cls: Int,
    val sub: Int,
    val proto: Int,
    val endpoints: List<UsbEndpointInfo>,
) {
    /**
     * First bulk OUT endpoint in list order, or null if none.
     */
    val bulkOut: UsbEndpointInfo? get() = endpoints.firstOrNull { it.isBulk && it.isOut }
}
