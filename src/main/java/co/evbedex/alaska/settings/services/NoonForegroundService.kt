/*
 * Keeps location monitoring running in a foreground service that shows an ongoing notification.
 * onStartCommand either handles a stop request sent as a boolean extra, or posts the notification,
 * starts monitoring when location is enabled and binds to GeofenceTransitionsIntentService. The
 * connection it binds with stops monitoring and the service if that binding is lost. Bound clients
 * reach the running instance through LocalBinder. Monitoring is stopped again in onDestroy.
 */
package co.evbedex.alaska.settings.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import co.evbedex.alaska.R
import co.evbedex.alaska.home.HomeActivity
import co.evbedex.alaska.utils.LocationUtils

@Suppress("DEPRECATION")
class NoonForegroundService: Service() {
    /**
     * Bound clients receive this binder and can call stop() or getServiceConnection() on the same
     * service instance.
     */
    private  var mBinder = LocalBinder()
    /**
     * Each start command replaces this, so only the newest geofence binding is reachable through
     * getServiceConnection.
     */
    private var mConnection: ServiceConnection? = null

    companion object {
        private const val CHANNEL_DEFAULT_IMPORTANCE = "LOW"
        /**
         * Used as the startForeground ID, so repeated starts update the same ongoing notification.
         */
        private const val ONGOING_NOTIFICATION_ID = 1006
    }

    override fun onBind(intent: Intent?): IBinder? {
       return mBinder
    }

    inner class LocalBinder : Binder() {
        fun getService(): NoonForegroundService {
            return this@NoonForegroundService
        }
    }

    fun getServiceConnection() : ServiceConnection? {
        return  mConnection
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val EXTRA_STOP_SERVICE = "EXTRA_STOP_SERVICE"
        // A start intent with this extra set to true stops the service instead. A null intent
        // skips this check and starts normally.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP_SERVICE, false)) {
            stop()
            stopSelf()
            // Not sticky, so the system does not recreate the service after an explicit stop.
            return Service.START_NOT_STICKY
        }
        val ctx: Context = this

        // Intent used to bind to the geofence transitions service
        val geofenceServiceIntent = Intent(ctx, GeofenceTransitionsIntentService::class.java)

        // 고정 알림 실행
        buildForegroundNotification(ctx)?.let { startForeground(ONGOING_NOTIFICATION_ID, it) }

        val locationUtils = LocationUtils.getLocationUtilsInstance(ctx)
        // When location is disabled, the service still runs and binds, but monitoring does not
        // start here.
        if (locationUtils.isLocationEnabled()) {
            locationUtils.startMonitoringLocation()
        }

        // Losing the geofence service connection also ends location monitoring and stops this
        // service.
        val connection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                locationUtils.stopMonitoring()
                this@NoonForegroundService.stop()
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        }
        mConnection = connection
        // BIND_AUTO_CREATE creates the geofence service if it is not already running. This binding
        // happens on every start command.
        bindService(geofenceServiceIntent, connection, Context.BIND_AUTO_CREATE)

        // Sticky: if the process is killed, the system may recreate the service and call this
        // again with a null intent.
        return Service.START_STICKY
    }

    override fun onStart(intent: Intent?, startId: Int) {
        val EXTRA_STOP_SERVICE = "EXTRA_STOP_SERVICE"
        // Uses the same stop-extra check as onStartCommand before deferring to the default
        // handling.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP_SERVICE, false)) {
            stop()
            stopSelf()
            return
        }
        super.onStart(intent, startId)
    }

    /**
     * Returns null below Android O, so the caller skips startForeground. On O and above it
     * registers the channel and builds a notification whose tap opens HomeActivity.
     */
    private fun buildForegroundNotification(ctx: Context): Notification? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(
                        "my_service",
                        "NOON Vacation Mode: Monitoring location to automatically disable vacation mode upon return. To disable, go to account settings."
                    )
                } else {
                    // If earlier version channel ID is not used
                    ""
                }

            val pendingIntent = HomeActivity::class.java.let {
                Intent(ctx, it)
            }.run {
                // FLAG_IMMUTABLE prevents the intent from being filled in or altered by whoever
                // fires the PendingIntent.
                PendingIntent.getActivity(ctx, 0, this, PendingIntent.FLAG_IMMUTABLE)
            }

            var notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle("NOON")
                .setContentText("Vacation Mode Monitoring Enabled")
                .setSmallIcon(R.drawable.noon_logo)
                .setContentIntent(pendingIntent)
            return notificationBuilder.build()
        } else {
            return null
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // LOW importance shows the notification without sound. Registering an existing channel ID
        // again does not change its importance.
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        chan.lightColor = Color.BLUE
        // PRIVATE visibility hides the notification's content on a secure lock screen.
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Stop the service that includes monitoring the location and cancel the notification
     */
    fun stop() {
        // Stop being a foreground service and remove the sticky notification from the status bar
        stopForeground(true)
        // Stopping the service leads to onDestroy, which ends location monitoring.
        stopSelf()
    }

    /**
     * Location monitoring ends with the service, whether it stops itself or is stopped with
     * stopService.
     */
    override fun onDestroy() {
        // Runs after any stop, including stop(), stopSelf and stopService, before the superclass
        // cleanup.
        LocationUtils.getLocationUtilsInstance(this).stopMonitoring()
        super.onDestroy()
    }

}
