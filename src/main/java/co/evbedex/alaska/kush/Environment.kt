/*
 * Bundles the application context, a GraphQL model string, the request consumer and a
 * PublishSubject that emits NoonChange events.
 */
package co.evbedex.alaska.kush

import android.content.Context
import co.evbedex.alaska.kush.retrofit.RequestConsumer
import co.evbedex.alaska.model.NoonChange
import io.reactivex.subjects.PublishSubject

data class Environment(val applicationContext: Context,
                       val noonModelGraphQLString: String,
                       val requestConsumer: RequestConsumer,
                       val viperObservable: PublishSubject<NoonChange>)
