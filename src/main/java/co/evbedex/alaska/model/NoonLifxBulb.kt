/*
 * Holds a bulb's connection flag, power and identifying strings, all nullable and mutable.
 */
package co.evbedex.alaska.model

data class NoonLifxBulb (
    var connected: Boolean? = false,
    var name: String? = "",
    var guid: String? = "",
    var id: String? = "",
    var power: String? = ""
)
