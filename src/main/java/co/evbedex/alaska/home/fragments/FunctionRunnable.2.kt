/*
 * Runnable that runs the given Kotlin function each time it is run.
 */
package co.evbedex.alaska.home.fragments

class FunctionRunnable2(private val function: () -> Unit): Runnable {
    override fun run() {
        function()
    }
}
