/*
 * Wraps a lambda as a Runnable; the lambda's return value is discarded.
 */
package co.evbedex.alaska.home

internal class GridViewActivitySamRunnable(private val function: () -> Any) : Runnable {

    override fun run() {
        function()
    }
}
