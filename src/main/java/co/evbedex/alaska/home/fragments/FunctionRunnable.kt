/*
 * Adapts a Kotlin lambda to Runnable and discards whatever value the lambda returns.
 */
package co.evbedex.alaska.home.fragments

internal class FunctionRunnable(private val function: () -> Any?) : Runnable{
    override fun run() {
        function.invoke()
    }
}
