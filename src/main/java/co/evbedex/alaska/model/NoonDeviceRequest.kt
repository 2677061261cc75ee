/*
 * Holds the fields of a device request as a mutable value object with no behaviour of its own.
 */
package co.evbedex.alaska.model

/**
 * Every property defaults to null, so callers can fill in only what they need.
 */
data class NoonDeviceRequest(
    var parent: String? = null,
    var isSimulated: Boolean? = null,
    var serial: String? = null,
    var displayName: String? = null,
    var isMaster: Boolean? = null,
    var name: String? = null,
    var guid: String? = null,
    var baseSerial: String? = null,
    var type: String? = null,
    var space: String? = null,
    var token: String? = null,
    var master: String? = null
)
