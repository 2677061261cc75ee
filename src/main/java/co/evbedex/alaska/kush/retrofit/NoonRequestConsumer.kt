/*
 * Runs each queued request's call synchronously on the consumer thread and then routes the
 * outcome. A successful response has its body logged in debug builds. If the request asks for it,
 * a NoonModel body has its leases, user, preferences and lines pushed into NoonModelService, and
 * the request's callback gets onResponse. Any other outcome becomes a KushError built from the
 * HTTP status, the thrown exception or an unknown marker. That error goes to the callback's
 * onFailure and then to KushHelper.
 */
package co.evbedex.alaska.kush.retrofit

import co.evbedex.alaska.kush.KushError
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.kush.ResponseThrowable
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Logger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import retrofit2.Response

class NoonRequestConsumer private constructor(queue: BlockingQueue<NoonRequest>) : RequestConsumer(queue) {

    /**
     * The default queue holds at most ten pending requests.
     */
    constructor() : this(ArrayBlockingQueue<NoonRequest>(10))

    /**
     * Builds another consumer over the given queue, so several consumers can share it.
     */
    override fun getInstance(queue: BlockingQueue<NoonRequest>): NoonRequestConsumer = NoonRequestConsumer(queue)

    override fun consume(request: NoonRequest) {
        var e: Throwable? = null
        var response: Response<*>? = null
        try {
            // execute blocks this thread; a thrown exception is kept in e so the failure branch
            // can report it rather than letting it escape.
            response = request.call.execute()
        } catch (error: Exception) {
            e = error
        }
        // Retrofit counts only 2xx codes as successful, so a 404 response takes the failure
        // branch.
        if (response != null && response.isSuccessful) {
            if (response.body() != null && BuildUtils.isDebug) {
                Logger.d(TAG, response.body()!!.toString())
            }
            if (response.body() is NoonModel) {
                // Without updateModel the model service is left untouched and the body only
                // reaches the callback.
                if (request.updateModel) {
                    val noonModel = response.body() as NoonModel
                    NoonModelService.getInstance().alterLeases(noonModel.leases as ArrayList<NoonLease>)
                    NoonModelService.getInstance().alterUser(noonModel.user, null, null, null, null, null)
                    NoonModelService.getInstance().alterPreferences(noonModel.preferences as ArrayList<NoonPreference>)
                    NoonModelService.getInstance().alterLinesInStructure(noonModel)
                }
            }
            if (request.callback != null) {
                request.callback!!.onResponse(request.call, response)
            }
        } else {
            // A response takes priority over e, so an HTTP error keeps its status code and
            // message; e is reported only when no response came back.
            val kushError = KushError()
            if (response != null) {
                response.body()
                response.errorBody()
                kushError.errorCode = response.code()
                kushError.errorMessage = response.message()
            } else if (e != null) {
                kushError.errorCode = KushError.EXCEPTION
                Logger.e(TAG, e)
                kushError.errorMessage = e.message
            } else {
                kushError.errorCode = KushError.UNKNOWN
                Logger.e(TAG, "unknown problem")
                kushError.errorMessage = "unknown problem"
            }
            if (request.callback != null) {
                // onFailure always receives a non-null Throwable: the caught exception, or a
                // ResponseThrowable wrapping the response.
                var cause = e
                if (cause == null)
                    cause = ResponseThrowable(response)
                request.callback!!.onFailure(request.call, cause)
            }
            // The error is recorded even when the request has no callback.
            KushHelper.getInstance().setKushError(kushError)
        }
    }

}
