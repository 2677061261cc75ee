/*
 * Holds one shared mutable flag; prints a message on first access.
 */
package co.evbedex.alaska.utils

object ActivityUtils {
    var clearing = false

    init {
        println("init complete")
    }
}
