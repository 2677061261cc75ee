/*
 * Receives Firebase Cloud Messaging pushes, turns them into local notifications, and keeps this
 * device's push token registered with Kush through KushHelper. An incoming message is first gated
 * on the system notification setting. Its loc-key is then read from a top-level data field or,
 * failing that, from a JSON envelope under a "default" entry, and the key picks the title, text,
 * channel and actions passed to one of two sendNotification overloads. Tokens live in the
 * FIREBASE_TOKEN preferences file under fb_token: onNewToken writes them, the companion functions
 * read them to register or deregister the device, and a separate preference records the outcome of
 * the last Kush call.
 */
package co.evbedex.alaska.utils

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.evbedex.alaska.R
import co.evbedex.alaska.home.HomeActivity
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonDeviceNotificationRequest
import co.evbedex.alaska.model.NoonDeviceNotificationResponse
import co.evbedex.alaska.model.NoonStructure
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Subclasses FirebaseMessagingService, so Firebase invokes onMessageReceived and onNewToken, while
 * the companion functions need only a Context and no service instance.
 */
class MessagingServiceUtils : FirebaseMessagingService() {

    /**
     * Space guid of the latest OCCUPANCY_IN_SPACE message, taken from the top-level space-guid
     * field or from the JSON envelope; it stays null until such a message arrives and each later
     * one overwrites it.
     */
    private var mSpaceGuid:String ?=null

    /**
     * Handles one push. Nothing is shown when notifications are disabled or the data map is empty,
     * and only the three known loc-keys produce a notification; any other loc-key value matches no
     * branch and is dropped.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived: ${remoteMessage.data}")

        // Checked before any parsing, so a disabled app does no work; returning here drops the
        // message rather than holding it for later.
        if (!checkNotificationPermissions(this)) {
            Log.d(TAG, "onMessageReceived: notifications are not enabled locally or through system settings")
            return
        }
        if (remoteMessage.data.isNotEmpty()) {
            // The structure lookup runs for every data message, though only the top-level
            // VACATION_MODE_DISABLED branch passes it on; checkForStructureGuid yields null when
            // the structure-guid field is absent.
            val structure = ModelUtils.findStructure(checkForStructureGuid(remoteMessage), NoonModelService.getInstance().model)
            // Null means the data map has no top-level loc-key field, which sends control to the
            // JSON envelope search below.
            val locKeyCheck = checkForLocKey(remoteMessage)
            if (locKeyCheck != null) {
                when (locKeyCheck) {
                    ENABLE_AWAY_SCENE -> {
                        sendNotification(locKeyCheck)
                    }
                    VACATION_MODE_DISABLED -> {
                        // Passing the structure lets the two-argument overload append its name to
                        // the message; with a null structure that overload falls back to the
                        // one-argument version.
                        sendNotification(locKeyCheck, structure)
                    }
                    OCCUPANCY_IN_SPACE -> {
                        // Read from the same top-level map as the loc-key; null when space-guid is
                        // absent.
                        mSpaceGuid = checkForSpaceGuid(remoteMessage)
                        sendNotification(locKeyCheck)
                    }
                }
                // Returning here keeps the envelope search from running whenever a top-level
                // loc-key was present, even if its value matched no branch.
                return
            } else {
                // Fallback for payloads where the loc-key sits inside a nested JSON envelope under
                // a "default" entry; checkPayloadForLocKey describes the expected shape.
                val else_locKeyCheck = checkPayloadForLocKey(remoteMessage)
                Log.d(TAG, "onMessageReceived: checking locKey again in case" + else_locKeyCheck )
                if (else_locKeyCheck != null) {
                    when (else_locKeyCheck) {
                        ENABLE_AWAY_SCENE -> {
                            sendNotification(else_locKeyCheck)
                        }
                        VACATION_MODE_DISABLED -> {
                            // No structure is looked up on this path, so the vacation text comes
                            // from the structure-free overload.
                            sendNotification(else_locKeyCheck)
                        }
                        OCCUPANCY_IN_SPACE -> {
                            // Read from the envelope with the same GCM string parsing that found
                            // the loc-key.
                            mSpaceGuid = checkPayloadForSpaceGuid(remoteMessage)
                            sendNotification(else_locKeyCheck)
                        }
                    }
                }
            }
        }

    }

    /**
     * Firebase calls this when a token is issued or rotated. The new token is only stored here,
     * not sent to Kush; a later sendRegistrationTokenToKush picks it up through getStoredToken.
     * Both writes use commit, so they finish synchronously before the method returns.
     */
    @SuppressLint("ApplySharedPref")
    override fun onNewToken(newToken: String) {
        if (BuildUtils.isDebug()) {
            Log.d(TAG, "onNewToken: $newToken")
        }

        val storeToken = getSharedPreferences(FIREBASE_TOKEN, Context.MODE_PRIVATE)
                .getString(fb_token, null)

        Log.d(TAG, "onNewToken: brand new token" )
        //remove the old token before saving the new one
        getSharedPreferences(FIREBASE_TOKEN, Context.MODE_PRIVATE)
                .edit().remove(fb_token).commit()
        getSharedPreferences(FIREBASE_TOKEN, Context.MODE_PRIVATE)
                .edit().putString(fb_token, newToken)
                .commit()

    }

    //setting the id for the new notification
    fun createID(): Int {
        // Builds an id from day of month, hour, minute and second: the 5th at 14:03:07 gives
        // "05140307", parsed as 5140307. The largest value, 31235959, fits in an Int. Two
        // notifications posted in the same second get the same id, so the later replaces the
        // earlier.
        val now = Date()
        // Locale.US keeps the formatted digits ASCII, so parseInt can read them whatever the
        // device locale.
        val id = SimpleDateFormat("ddHHmmss", Locale.US).format(now)
        return Integer.parseInt(id)
    }

    companion object {
        internal val TAG = Tag.make(MessagingServiceUtils::class.java)

        /**
         * Name of the preferences file that holds the token; fb_token is the key inside it.
         */
        private val FIREBASE_TOKEN = "FIREBASE_TOKEN"
        private val fb_token = "fb_token"
        //extras
        private val loc_key = "loc-key"
        private val loc_args = "loc-args"
        private val space_name = "space-name"
        private val space_guid = "space-guid"
        private val STRUCTURE_NAME = "STRUCTURE_NAME"
        private val structure_name = "structure-name"
        private val structure_guid = "structure-guid"
        //locKeys
        private val ENABLE_AWAY_SCENE = "ENABLE_AWAY_SCENE"
        private val VACATION_MODE_DISABLED = "VACATION_MODE_DISABLED"
        private val OCCUPANCY_IN_SPACE = "OCCUPANCY_IN_SPACE"

        //Id to check if notification which one is it
        var NOTIFICATION_ID = 0

        /*
        * Sends the stored token to Kush, or retrieves a new token
        * from firebase first if none has been stored yet
         */
        fun sendRegistrationTokenToKush(context: Context) {
            // A stored token goes straight to Kush; with none stored, a token is requested from
            // Firebase first, and the network call then happens later in its success listener.
            Log.d(TAG, "sendRegistrationTokenToKush: ")
            val token = getStoredToken(context)
            if (token != null) {
                sendRegistrationTokenToKush(context, token)
            } else createTokenAndSendToKush(context)
        }

        //helper method to hit network call
        private fun sendRegistrationTokenToKush(context: Context, token: String) {
            // The raw token is logged only in debug builds.
            if (BuildUtils.isDebug()) {
                Log.d(TAG, "sendRegistrationTokenToKush: token = $token")
            }
            // The body names the OS as android, identifies the device by the hashed guid from
            // getUniqueDeviceID and carries the token.
            val noonDeviceNotificationRequest = NoonDeviceNotificationRequest()
            noonDeviceNotificationRequest.os = "android"
            noonDeviceNotificationRequest.guid = getUniqueDeviceID(context)
            noonDeviceNotificationRequest.notificationToken = token
            // Asynchronous: the preferences change only inside the callbacks, so the outcome is
            // not known when this method returns.
            KushHelper.getInstance().registerDevice(
                    noonDeviceNotificationRequest,
                    object : Callback<NoonDeviceNotificationResponse> {

                        override fun onResponse(call: Call<NoonDeviceNotificationResponse>, response: Response<NoonDeviceNotificationResponse>) {
                            // Saves the token just sent, so a token fetched by
                            // createTokenAndSendToKush is stored too and later registration calls
                            // reuse it.
                            Log.d(TAG, "onResponse: token successfully registered with services.")
                            context.getSharedPreferences(FIREBASE_TOKEN, Context.MODE_PRIVATE)
                                    .edit().putString(fb_token, token).apply()
                            //Save to prefs, that Kush has received the notification tokens from client
                            context.getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", Context.MODE_PRIVATE)
                                    .edit().putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", true).apply()

                        }

                        override fun onFailure(call: Call<NoonDeviceNotificationResponse>, t: Throwable) {
                            // On failure the stored token is left as it was; only the flag records
                            // that Kush does not have it.
                            Log.e(TAG, "onFailure: could not register token.")
                            //Save to prefs, that Kush has NOT received the notification tokens from client
                            context.getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", Context.MODE_PRIVATE)
                                    .edit().putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", false).apply()
                        }
                    }
            )
        }

        //helper method to remove this device's token from Kush
        fun unregisterTokenToKush(context: Context) {
            // Deregistration needs the stored token; without one no request is made.
            val token = getStoredToken(context)
            if (token == null) {
                Log.e(TAG, "unregisterTokenToKush: no token to unregister")
                return
            }
            //if not null, go ahead and send the request to delete this device from notifications
            if (BuildUtils.isDebug()) {
                Log.d(TAG, "unregisterTokenToKush: $token")
            }
            // Kush is given only the token here, unlike registration, which also sends the device
            // guid.
            KushHelper.getInstance().deRegisterDevice(token, object : Callback<NoonDeviceNotificationResponse> {
                override fun onResponse(call: Call<NoonDeviceNotificationResponse>, response: Response<NoonDeviceNotificationResponse>) {
                    Log.d(TAG, "onResponse: device token deleted")
                    // putString with null removes fb_token, so the next
                    // sendRegistrationTokenToKush finds no stored token and fetches one from
                    // Firebase.
                    context.getSharedPreferences(FIREBASE_TOKEN, Context.MODE_PRIVATE)
                            .edit().putString(fb_token, null)
                            .apply()
                    //Save to prefs, that Kush has NOT received the notification tokens from client
                    context.getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", Context.MODE_PRIVATE)
                            .edit().putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", false).apply()
                }

                override fun onFailure(call: Call<NoonDeviceNotificationResponse>, t: Throwable) {
                    // On failure the token and the flag stay as they were, so locally the device
                    // still counts as registered.
                    Log.d(TAG, "onFailure: unable to remove device token")
                }
            })
        }

        private fun createTokenAndSendToKush(context: Context) {
            // Firebase returns the instance token asynchronously; the listeners run later, so this
            // method returns before any registration starts.
            val instance = FirebaseInstanceId.getInstance()
            instance.instanceId
                    .addOnSuccessListener(OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                        if (BuildUtils.isDebug()) {
                            Log.d(TAG, "createToken: new token = " + instanceIdResult.token)
                        }
                        //then call the method to send the token to kush to register
                        val token = instanceIdResult.token
                        // Goes to the private two-argument overload, which also stores this token
                        // once Kush answers.
                        sendRegistrationTokenToKush(context, token)
                    })
                    .addOnFailureListener { e ->
                        Log.e(TAG, "onFailure: unable to retrieve firebase token for notifications.")
                    }
        }

        /**
         * Null when no token has been saved, or after unregisterTokenToKush has cleared it; both
         * public token functions branch on this.
         */
        private fun getStoredToken(context: Context): String? {
            return context.getSharedPreferences(FIREBASE_TOKEN, Context.MODE_PRIVATE)
                    .getString(fb_token, null)

        }

        //helper method to retrieve device's unique id
        @SuppressLint("HardwareIds")
        fun getUniqueDeviceID(context: Context): String {
            // ANDROID_ID is hashed into a name-based UUID, so the same ANDROID_ID always yields
            // the same 36-character guid string and the raw id itself is not sent.
            val aId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            return UUID.nameUUIDFromBytes(aId.toByteArray()).toString()
        }

        //helper method to check if notifications are enabled locally through system settings
        public fun checkNotificationPermissions(context: Context):Boolean{
            // areNotificationsEnabled reflects the app-level system switch; it is queried twice,
            // once for the log and once for the result.
            Log.d(TAG, "checkNotificationPermissions: ${NotificationManagerCompat.from(context).areNotificationsEnabled()}")
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Builds and posts one notification for a loc-key. Title and text come from the key, a tap
     * opens HomeActivity, and ENABLE_AWAY_SCENE alone gets Ok and Cancel actions, a
     * high-importance channel and the fixed id 0.
     */
    private fun sendNotification(messageBody: String) {
        //default notification sound ringing/buzz
        var notificationSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        //channel id
        var channel_id = getString(R.string.default_notification_channel_id)
        val title: String?
        val message: String?
        var pIntent: PendingIntent? = null



        //building the intent to be fired upon clicking the notification
        var intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP means that if HomeActivity is already in the task, the activities above it are
        // closed instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        //settings for channel id, title, message and intent depending on the payload
        when (messageBody) {
            ENABLE_AWAY_SCENE -> {
                // The away scene gets its own channel, the default id with _away appended, so its
                // high importance is kept apart from the other messages' channel.
                channel_id += "_away"
                // Replaces the intent built above, so the away tap intent carries no CLEAR_TOP
                // flag.
                intent = Intent(this, HomeActivity::class.java)
                title = "Your lights are currently on."
                message = "Would you like to enable the Away Scene?"
            }

            VACATION_MODE_DISABLED -> {
                // Without a structure, the vacation text comes from a fixed string resource that
                // names no place.
                title = getString(R.string.vacation_mode_disabled_title)
                message = getString(R.string.vacation_mode_disabled_message)
            }

            OCCUPANCY_IN_SPACE->{
                // Occupancy text is fixed; the guid saved in mSpaceGuid does not enter it.
                title = getString(R.string.notifications_occupancy_motion_detected_title)
                message = getString(R.string.notifications_occupancy_motion_detected_message)

            }

            else -> {
                // Fallback text for any other key; title and message are vals, so every branch
                // must assign both.
                title = "Noon"
                message = "Welcome Home"
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this service
        // shares one PendingIntent for HomeActivity, and each call updates that one in place
        // rather than adding another.
        pIntent = PendingIntent
                .getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)

        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder : NotificationCompat.Builder
        //need to add another action tto the notification in case its away scene
        if(messageBody.equals(ENABLE_AWAY_SCENE,ignoreCase = true)){
            // Always id 0, the id that its Ok and Cancel actions dismiss, so it replaces no other
            // notification.
            NOTIFICATION_ID = 0
            notificationBuilder  = NotificationCompat.Builder(this /* Context */, channel_id)
            //CANCEL
            val cancelBroadCastIntent = Intent(this, NotificationBroadCastReceiver::class.java)
            cancelBroadCastIntent.action = "ACTION_CANCEL_NOTIFICATION"
            // The cancel and apply broadcasts both use request code 0, but their different actions
            // make them distinct PendingIntents, so one does not overwrite the other.
            val cancelAwayScenePendingIntent = PendingIntent.getBroadcast(this, 0, cancelBroadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val cancelAction = NotificationCompat
                    .Action(R.drawable.whole_home_text_selector, "Cancel", cancelAwayScenePendingIntent)
            //ACTUALLY APPLYING THE SCENE
            val applyBroadCastIntent = Intent(this, NotificationBroadCastReceiver::class.java)
            applyBroadCastIntent.action = "ACTION_APPLY_AWAY_SCENE"
            applyBroadCastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val applyAwayScenePendingIntent = PendingIntent.getBroadcast(this, 0, applyBroadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val okAction = NotificationCompat
                    .Action(R.drawable.whole_home_text_selector, "Ok", applyAwayScenePendingIntent)

            // setOnlyAlertOnce keeps a repost under id 0 silent while the earlier one is still
            // shown, and VISIBILITY_PUBLIC shows the full text on the lock screen.
            notificationBuilder
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(notificationSound)
                    .addAction(okAction)
                    .addAction(cancelAction)
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.noon_logo)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
        }
        else {
            // Stored in the shared companion field.
            NOTIFICATION_ID = createID()
            // Other keys get no action buttons and a different small icon; setAutoCancel removes
            // them when tapped.
            notificationBuilder = NotificationCompat.Builder(this /* Context */, channel_id)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(notificationSound)
                    .setContentIntent(pIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.ic_notification_logo)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every key except ENABLE_AWAY_SCENE, occupancy included, goes to the channel named
            // vacation mode channel at default importance. Creating a channel whose id already
            // exists does not change its importance, so these values take effect only the first
            // time each id is created.
            val channel = if(messageBody == ENABLE_AWAY_SCENE) {
                NotificationChannel(channel_id,
                        "enable away channel",
                        NotificationManager.IMPORTANCE_HIGH)
            } else {
                NotificationChannel(channel_id,
                        "vacation mode channel",
                        NotificationManager.IMPORTANCE_DEFAULT)
            }

            notificationManager?.createNotificationChannel(channel)
        }

        // The id decides replacement: posting with an id already on screen replaces that
        // notification.
        notificationManager?.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    //sendNotification that it's taking the structure model from the payload
    private fun sendNotification(messageBody: String, structure: NoonStructure?) {
        if(structure == null){
            sendNotification(messageBody)
            return
        }
        //default notification sound ringing/buzz
        var notificationSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        //channel id
        var channel_id = getString(R.string.default_notification_channel_id)
        val title: String?
        val message: String?
        var pIntent: PendingIntent? = null

        //building the intent to be fired upon clicking the notification
        var intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        //settings for channel id, title, message and intent depending on the payload
        when (messageBody) {
            ENABLE_AWAY_SCENE -> {
                channel_id += "_away"
                intent = Intent(this, HomeActivity::class.java)
                title = "Your lights are currently on."
                message = "Would you like to enable the Away Scene?"
            }

            VACATION_MODE_DISABLED -> {
                title = getString(R.string.vacation_mode_disabled_title)
                // Appends the structure name and a period, so a structure named Cabin ends the
                // text with " Cabin.".
                message = getString(R.string.vacation_mode_disabled_message_with_structure) + " ${structure.name}."
            }

            OCCUPANCY_IN_SPACE->{
                title = getString(R.string.notifications_occupancy_motion_detected_title)
                message = getString(R.string.notifications_occupancy_motion_detected_message)
            }

            else -> {
                title = "Noon"
                message = "Welcome Home"
            }
        }

        pIntent = PendingIntent
                .getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)

        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder : NotificationCompat.Builder
        //need to add another action tto the notification in case its away scene
        if(messageBody.equals(ENABLE_AWAY_SCENE,ignoreCase = true)){
            // Same fixed id as in the other overload, so an away notification from either path
            // replaces the same one.
            NOTIFICATION_ID = 0
            notificationBuilder  = NotificationCompat.Builder(this /* Context */, channel_id)
            //CANCEL
            val cancelBroadCastIntent = Intent(this, NotificationBroadCastReceiver::class.java)
            cancelBroadCastIntent.action = "ACTION_CANCEL_NOTIFICATION"
            val cancelAwayScenePendingIntent = PendingIntent.getBroadcast(this, 0, cancelBroadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val cancelAction = NotificationCompat
                    .Action(R.drawable.whole_home_text_selector, "Cancel", cancelAwayScenePendingIntent)
            //ACTUALLY APPLYING THE SCENE
            val applyBroadCastIntent = Intent(this, NotificationBroadCastReceiver::class.java)
            applyBroadCastIntent.action = "ACTION_APPLY_AWAY_SCENE"
            applyBroadCastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val applyAwayScenePendingIntent = PendingIntent.getBroadcast(this, 0, applyBroadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val okAction = NotificationCompat
                    .Action(R.drawable.whole_home_text_selector, "Ok", applyAwayScenePendingIntent)

            notificationBuilder
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(notificationSound)
                    .addAction(okAction)
                    .addAction(cancelAction)
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.noon_logo)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
        }
        else {
            // Non-away messages get a fresh id here.
            NOTIFICATION_ID = createID()
            notificationBuilder = NotificationCompat.Builder(this /* Context */, channel_id)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(notificationSound)
                    .setContentIntent(pIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.ic_notification_logo)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager



        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel name and importance follow the same rule as in the one-argument overload.
            val channel = if(messageBody == ENABLE_AWAY_SCENE) {
                NotificationChannel(channel_id,
                        "enable away channel",
                        NotificationManager.IMPORTANCE_HIGH)
            } else {
                NotificationChannel(channel_id,
                        "vacation mode channel",
                        NotificationManager.IMPORTANCE_DEFAULT)
            }
            notificationManager?.createNotificationChannel(channel)
        }

        notificationManager?.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * Reads loc-key from the top-level data map. The !! in the log throws when the key is absent
     * and the catch turns that into null, so a missing key and a failed read both return null.
     */
    private fun checkForLocKey(remoteMessage: RemoteMessage): String? {
        try {
            Log.d(TAG, "checkForLocKey: ${remoteMessage.data["loc-key"]!!}")
            return remoteMessage.data["loc-key"]
        } catch (err: Throwable) {
            Log.e(TAG, "checkForLocKey: could not find loc-key ${err.message}")
        }
        return null
    }
    /**
     * Same read-or-null pattern as checkForLocKey, applied to space-guid; its log lines carry the
     * checkForLocKey label.
     */
    private fun checkForSpaceGuid(remoteMessage: RemoteMessage): String? {
        try {
            Log.d(TAG, "checkForLocKey: ${remoteMessage.data["space-guid"]!!}")
            return remoteMessage.data["space-guid"]
        } catch (err: Throwable) {
            Log.e(TAG, "checkForLocKey: could not find loc-key ${err.message}")
        }
        return null
    }
    /**
     * Same read-or-null pattern, applied to space-name.
     */
    private fun checkForSpaceName(remoteMessage: RemoteMessage): String? {
        try {
            Log.d(TAG, "checkForLocKey: ${remoteMessage.data["space-name"]!!}")
            return remoteMessage.data["space-name"]
        } catch (err: Throwable) {
            Log.e(TAG, "checkForLocKey: could not find space-name  ${err.message}")
        }
        return null
    }
    /**
     * Same pattern for structure-guid; the null it yields is what onMessageReceived passes to
     * ModelUtils.findStructure when the field is missing.
     */
    private fun checkForStructureGuid(remoteMessage: RemoteMessage): String? {
        try {
            Log.d(TAG, "checkForLocKey: ${remoteMessage.data["structure-guid"]!!}")
            return remoteMessage.data["structure-guid"]
        } catch (err: Throwable) {
            Log.e(TAG, "checkForLocKey: could not find structure-guid ${err.message}")
        }
        return null
    }

    /**
     * Looks for a data entry keyed default, in any letter case, whose value is a JSON object with
     * a GCM field holding JSON text, e.g.
     * {"GCM":"{\"data\":{\"loc-key\":\"ENABLE_AWAY_SCENE\"}}"}. Returns the first loc-key found;
     * each failing level is logged separately and the loop moves on, ending with null.
     */
    private fun checkPayloadForLocKey(remoteMessage: RemoteMessage): String? {
        remoteMessage.data.entries.forEach {
            val key = it.key
            val data = it.value

            if (key.equals("default", ignoreCase = true)) {
                try {
                    val defaultObject = JSONObject(data)
                    try {
                        // The cast requires GCM to be a string, which the next line parses again
                        // as JSON; if GCM holds a nested object instead, the cast throws
                        // ClassCastException, which is caught and logged.
                        val gcmObject = defaultObject["GCM"] as String
                        val gcmjson = JSONObject(gcmObject)
                        try {
                            val dataObject = gcmjson.getJSONObject("data")
                            try {
                                // A missing loc-key makes JSONObject.get throw JSONException, and
                                // a non-string value fails the cast; both are caught and logged.
                                return dataObject["loc-key"] as String
                            } catch (err: Throwable) {
                                Log.e(TAG, "onMessageReceived: could not parse loc-key error: ${err.message}")
                            }
                        } catch (err: Throwable) {
                            Log.e(TAG, "onMessageReceived: could not find data object error: ${err.message}")
                        }
                    } catch (err: Throwable) {
                        Log.e(TAG, "onMessageReceived: could not parse GCM object from default object error: ${err.message}")
                    }
                } catch (err: Throwable) {
                    Log.e(TAG, "onMessageReceived: could not parse default object error: ${err.message}")
                }
            }
        }
        return null
    }

    /**
     * Same envelope search for space-name, but GCM and data are cast as already-parsed
     * JSONObjects, so a GCM value held as a string fails the cast at the second level and the
     * result is null.
     */
    private fun checkPayloadForSpaceName(remoteMessage: RemoteMessage): String?{
        remoteMessage.data.entries.forEach {
            val key = it.key
            val data = it.value

            if (key.equals("default", ignoreCase = true)) {
                try {
                    val defaultObject = JSONObject(data)
                    try {
                        val gcmObject = defaultObject["GCM"] as JSONObject
                        Log.d(TAG, "onMessageReceived: gcm $gcmObject")
                        try {
                            val dataObject = gcmObject["data"] as JSONObject
                            Log.d(TAG, "onMessageReceived: data$dataObject")
                            try {
                                // toString turns any JSON value into text, so a number or nested
                                // object comes back in string form rather than failing.
                                return dataObject["space-name"].toString()
                            } catch (err: Throwable) {
                                Log.e(TAG, "onMessageReceived: ${err.message}")
                            }
                        } catch (err: Throwable) {
                            Log.e(TAG, "onMessageReceived: error: ${err.message}")
                        }
                    } catch (err: Throwable) {
                        Log.e(TAG, "onMessageReceived: error: ${err.message}")
                    }
                } catch (err: Throwable) {
                    Log.e(TAG, "onMessageReceived: error: ${err.message}")
                }
            }
        }
        return null
    }

    //helper method to sift through payload and retrieve space guid
    private fun checkPayloadForSpaceGuid(remoteMessage: RemoteMessage): String?{
        // Parses GCM from its string form with getString, as checkPayloadForLocKey does, then
        // expects data inside it to be a JSONObject; returns the first space-guid found, or null.
        remoteMessage.data.entries.forEach {
            val key = it.key
            val data = it.value

            if (key.equals("default", ignoreCase = true)) {
                try {
                    val defaultObject = JSONObject(data)
                    try {
                        val gcmObject = JSONObject(defaultObject.getString("GCM"))
                        Log.d(TAG, "onMessageReceived: gcm $gcmObject")
                        try {
                            val dataObject = gcmObject["data"] as JSONObject
                            Log.d(TAG, "onMessageReceived: data$dataObject")
                            try {
                                // A missing space-guid makes get throw JSONException, which is
                                // caught so the loop continues.
                                return dataObject["space-guid"].toString()
                            } catch (err: Throwable) {
                                Log.e(TAG, "onMessageReceived: ${err.message}")
                            }
                        } catch (err: Throwable) {
                            Log.e(TAG, "onMessageReceived: error: ${err.message}")
                        }
                    } catch (err: Throwable) {
                        Log.e(TAG, "onMessageReceived: error: ${err.message}")
                    }
                } catch (err: Throwable) {
                    Log.e(TAG, "onMessageReceived: error: ${err.message}")
                }
            }
        }
        return null
    }

    /**
     * Same shape as checkPayloadForSpaceName, returning structure-name as text, or null when any
     * level fails.
     */
    private fun checkPayloadForStructureName(remoteMessage: RemoteMessage): String? {
        remoteMessage.data.entries.forEach {
            val key = it.key
            val data = it.value

            if (key.equals("default", ignoreCase = true)) {
                try {
                    val defaultObject = JSONObject(data)
                    try {
                        val gcmObject = defaultObject["GCM"] as JSONObject
                        Log.d(TAG, "onMessageReceived: gcm $gcmObject")
                        try {
                            val dataObject = gcmObject["data"] as JSONObject
                            Log.d(TAG, "onMessageReceived: data$dataObject")
                            try {
                                return dataObject["structure-name"].toString()
                            } catch (err: Throwable) {
                                Log.e(TAG, "onMessageReceived: could not parse data object for structure-name error: ${err.message}")
                            }
                        } catch (err: Throwable) {
                            Log.e(TAG, "onMessageReceived: could not parse data object from gcm object error: ${err.message}")
                        }
                    } catch (err: Throwable) {
                        Log.e(TAG, "onMessageReceived: could not parse GCM object from default object error: ${err.message}")
                    }
                } catch (err: Throwable) {
                    Log.e(TAG, "onMessageReceived: could not parse default object error: ${err.message}")
                }
            }
        }
        return null
    }


 }
