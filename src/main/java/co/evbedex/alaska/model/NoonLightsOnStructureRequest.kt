/*
 * Bundles a lights-on flag, a structure string and an Int tid with non-null defaults.
 */
package co.evbedex.alaska.model

data class NoonLightsOnStructureRequest(
    var lightsOn: Boolean = false,
    var structure: String = "",
    var tid: Int = 0
)
