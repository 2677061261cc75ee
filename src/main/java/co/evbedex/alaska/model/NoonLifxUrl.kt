/*
 * Wraps one non-null URL string; data class equality compares only that string.
 */
package co.evbedex.alaska.model

data class NoonLifxUrl(
    val url: String = ""
)
