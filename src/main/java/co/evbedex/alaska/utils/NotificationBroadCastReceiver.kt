/*
 * Routes broadcasts to background job services by action: ACTION_APPLY_AWAY_SCENE goes to
 * AwaySceneJobIntentService and ACTION_CANCEL_NOTIFICATION to NotificationActionJobIntentService,
 * each getting the received intent.
 */
package co.evbedex.alaska.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.evbedex.alaska.settings.services.AwaySceneJobIntentService
import co.evbedex.alaska.settings.services.NotificationActionJobIntentService

class NotificationBroadCastReceiver : BroadcastReceiver() {

    companion object {
        val TAG = Tag.make(BroadcastReceiver::class.java)

        const val ACTION_APPLY_AWAY_SCENE = "ACTION_APPLY_AWAY_SCENE"
        const val ACTION_CANCEL_NOTIFICATION = "ACTION_CANCEL_NOTIFICATION"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action matches no branch and is ignored.
        when (intent?.action) {
            ACTION_APPLY_AWAY_SCENE -> AwaySceneJobIntentService.enqueueWork(context, intent)
            ACTION_CANCEL_NOTIFICATION -> NotificationActionJobIntentService.enqueueWork(context, intent)
        }
    }
}
