/*
 * A bulb's guid together with its current and previous display names.
 */
package co.evbedex.alaska.model

data class NoonBulbChange(
    val displayName: String? = "",
    val guid: String? = "",
    val oldDisplayName: String? = ""
)
