/*
 * Loops as a Runnable, blocking on the queue and passing each request to the subclass's consume.
 * It stops at the first request whose done flag is set, without consuming it. Exceptions from
 * consume are printed and the loop goes on; an interrupt while waiting ends it.
 */
package co.evbedex.alaska.kush.retrofit

import co.evbedex.alaska.utils.Tag
import java.util.concurrent.BlockingQueue

abstract class RequestConsumer protected constructor(
    private val queue: BlockingQueue<NoonRequest>
) : Runnable {

    protected val TAG: String = Tag.make(RequestConsumer::class.java)

    abstract fun getInstance(queue: BlockingQueue<NoonRequest>): RequestConsumer

    override fun run() {
        try {
            var request = queue.take()
            while (!request.done) {
                try {
                    consume(request)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                request = queue.take()
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    abstract fun consume(request: NoonRequest)

}
