/*
 * Turns beacon proximity into lighting scene changes. The fragment binds the shared AltBeacon
 * manager to its host activity. Once the scan service connects, it sets scan timing, registers a
 * beacon layout and, if the current structure has spaces, monitors a region open to any beacon.
 * Ranged beacons are turned into a four-character key from their major and minor and matched
 * against part of the serial of each space's "sativa" hub. A match switches the space's active
 * scene through KushHelper and mirrors the result in NoonModelService, and each event or
 * successful call posts a local notification. The manager field is set in onActivityCreated and
 * released in onDestroy, and the callbacks use it with !!, so they rely on that order.
 */
package co.evbedex.alaska.kush.beacons

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment

import co.evbedex.alaska.R
import co.evbedex.alaska.home.HomeActivity
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.utils.Tag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.ResponseBody

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.startup.BootstrapNotifier

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One object serves as consumer, monitor notifier and range notifier, so the same instance is
 * handed to the manager for binding and for every callback.
 */
class BeaconFragment : Fragment(), BeaconConsumer, MonitorNotifier, RangeNotifier, BootstrapNotifier {

    /**
     * Application-wide manager instance, null until onActivityCreated runs; cleared of this
     * fragment's notifiers and unbound in onDestroy.
     */
    private var manager: BeaconManager? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        manager = BeaconManager.getInstanceForApplication(applicationContext)
        // Binding routes through the bindService override below, and onBeaconServiceConnect runs
        // later once the scan service is connected.
        manager!!.bind(this)
    }

    override fun onDestroy() {
        // Notifiers are removed before unbinding so no monitoring or ranging callback reaches a
        // destroyed fragment.
        manager?.removeMonitorNotifier(this)
        manager?.removeRangeNotifier(this)
        manager?.unbind(this)
        super.onDestroy()
    }

    /**
     * Required by BeaconConsumer; the !! throws if the fragment is no longer attached to an
     * activity.
     */
    override fun getApplicationContext(): Context {
        return activity?.applicationContext!!
    }

    override fun unbindService(sc: ServiceConnection?) {
        activity?.unbindService(sc)
    }

    /**
     * Delegates the service binding to the host activity; throws through !! when detached instead
     * of returning false.
     */
    override fun bindService(i: Intent?, sc: ServiceConnection?, n: Int): Boolean {
        return activity?.bindService(i, sc, n)!!
    }

    override fun onBeaconServiceConnect() {
        if (manager != null) {

            // Each scan lasts 5000 ms followed by a 1500 ms pause, in foreground and background
            // alike, so one cycle is 6.5 s.
            manager!!.setForegroundScanPeriod(5000)
            manager!!.setForegroundBetweenScanPeriod(1500)

            manager!!.setBackgroundScanPeriod(5000)
            manager!!.setBackgroundBetweenScanPeriod(1500)

            // In the library's layout syntax this gives one matcher field, three identifier fields
            // (read later as id1, id2, id3) and a power field.
            manager!!.beaconParsers.add(BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))

            // Removes every notifier on the shared manager, not only this fragment's, so a
            // repeated connect never registers this one twice.
            manager!!.removeAllMonitorNotifiers()
            manager!!.removeAllRangeNotifiers()

            // A missing service or structure counts as no spaces; then nothing is monitored and no
            // notifier is added, so no callback below fires.
            val spaces = NoonModelService.getInstance()?.getCurrentStructure()?.spaces ?: emptyList()
            if (spaces.isNotEmpty()) {
                manager!!.addMonitorNotifier(this)
                manager!!.addRangeNotifier(this)
                // The unique id is the uppercase constant, and null identifiers make the region
                // match any beacon the parser accepts.
                val region = Region(BEACON_UUID, null, null, null)

                manager!!.startMonitoringBeaconsInRegion(region)
            }
        }
    }

    override fun didDetermineStateForRegion(state: Int, r: Region) {
        // Ranging starts on every state determination, whether the state is inside or outside.
        manager!!.startRangingBeaconsInRegion(r)
        Log.d(TAG, "I have just switched from seeing/not seeing beacons: $state")
    }

    override fun didEnterRegion(r: Region) {
        // Only regions whose unique id is the lowercase constant pass. The region from
        // onBeaconServiceConnect uses the uppercase one and is skipped; regions built in
        // didRangeBeaconsInRegion pass when the beacon's id1 text is lowercase.
        if (r.uniqueId != BEACON_LOWER_UUID) return

        // Parsing to 16 bytes puts the identifier's value in the last two bytes, and each becomes
        // one character; e.g. major 0x3132 yields "12".
        val major = Identifier.parse(r.id2.toString(), 16)
        val minor = Identifier.parse(r.id3.toString(), 16)
        val majorStr = major.toByteArray()[14].toChar().toString() + major.toByteArray()[15].toChar().toString()
        val minorStr = minor.toByteArray()[14].toChar().toString() + minor.toByteArray()[15].toChar().toString()
        val beaconKey = majorStr + minorStr

        val spaces = NoonModelService.getInstance()?.getCurrentStructure()?.spaces ?: emptyList()
        for (space in spaces) {
            // The first device typed "sativa" is the space's hub; spaces without one are skipped.
            val hub = space.devices.firstOrNull { device -> return@firstOrNull device.type == "sativa" }
            if (hub != null) {
                // Takes the four characters before the last one, e.g. serial "HUB0012349" gives
                // substring(5, 9) = "1234"; serial must be non-null with length of at least 5 or
                // this throws.
                val serialStr = hub.serial!!.substring(hub.serial!!.length - 5, hub.serial!!.length - 1)
                if (serialStr == beaconKey) {
                    Log.d(TAG, "didEnterRegion: space = " + space.name + " || major = " + majorStr + " || minor = " + minorStr)

                    // Turns the active scene off; only a successful response updates the local
                    // model, and failures are ignored.
                    KushHelper.getInstance().setScene(space.guid, space.activeScene.guid, false /* sets everything off */, object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            Log.d(TAG, "onResponse turning off scene")
                            NoonModelService.getInstance()?.alterSpaceActiveScene(space.guid, space.activeScene.guid)
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                        }
                    })
                    // Stops at the first space whose hub matches the key.
                    break
                }
            }
        }
        // Posted whether or not any space matched, with no distance.
        sendDebugNotification(true, null)
    }

    /**
     * Same matching as didEnterRegion; only the log text and the notification flag differ.
     */
    override fun didExitRegion(r: Region) {
        if (r.uniqueId != BEACON_LOWER_UUID) return

        val major = Identifier.parse(r.id2.toString(), 16)
        val minor = Identifier.parse(r.id3.toString(), 16)
        val majorStr = major.toByteArray()[14].toChar().toString() + major.toByteArray()[15].toChar().toString()
        val minorStr = minor.toByteArray()[14].toChar().toString() + minor.toByteArray()[15].toChar().toString()
        val beaconKey = majorStr + minorStr

        val spaces = NoonModelService.getInstance()?.getCurrentStructure()?.spaces ?: emptyList()
        for (space in spaces) {
            val hub = space.devices.firstOrNull { device -> return@firstOrNull device.type == "sativa" }
            if (hub != null) {
                val serialStr = hub.serial!!.substring(hub.serial!!.length - 5, hub.serial!!.length - 1)
                if (serialStr == beaconKey) {
                    Log.d(TAG, "didExitRegion: space = " + space.name + " || major = " + majorStr + " || minor = " + minorStr)

                    KushHelper.getInstance().setScene(space.guid, space.activeScene.guid, false /* sets everything off */, object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            Log.d(TAG, "onResponse turning off scene")
                            NoonModelService.getInstance()?.alterSpaceActiveScene(space.guid, space.activeScene.guid)
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                        }
                    })
                    break
                }
            }
        }
        sendDebugNotification(false, null)
    }

    override fun didRangeBeaconsInRegion(beacons: MutableCollection<Beacon>?, r: Region?) {
        // A null or empty batch does nothing.
        if (beacons != null && beacons.isNotEmpty()) {
            for (beacon in beacons) {
                val id1 = beacon.id1.toString()
                // Accepts the UUID text in either letter case; other beacons are skipped.
                if (id1 != BEACON_UUID && id1 != BEACON_LOWER_UUID) continue

                val major = Identifier.parse(beacon.id2.toString(), 16)
                val minor = Identifier.parse(beacon.id3.toString(), 16)
                // The library's distance estimate as text, parsed back below for the threshold and
                // the notification.
                val dist = beacon.distance.toString()
                val majorStr = major.toByteArray()[14].toChar().toString() + major.toByteArray()[15].toChar().toString()
                val minorStr = minor.toByteArray()[14].toChar().toString() + minor.toByteArray()[15].toChar().toString()
                val beaconKey = majorStr + minorStr

                val spaces = NoonModelService.getInstance()?.getCurrentStructure()?.spaces ?: emptyList()
                for (space in spaces) {
                    // Proximity switching can be turned off per space
                    val proximityEnabled = context?.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE)
                            ?.getBoolean("PROXIMITY_" + space.guid, true) ?: true
                    // Spaces with the preference turned off are skipped; a missing context or
                    // preference counts as enabled.
                    if (!proximityEnabled) {
                        continue
                    }

                    val hub = space.devices.firstOrNull { device -> return@firstOrNull device.type == "sativa" }
                    if (hub != null) {
                        val serialStr = hub.serial!!.substring(hub.serial!!.length - 5, hub.serial!!.length - 1)
                        if (serialStr == beaconKey) {
                            Log.d(TAG, "didRangeBeaconsInRegion: space = " + space.name + " || major = " + majorStr + " || minor = " + minorStr + " || distance = " + dist)

                            // Built with the beacon's id1 text as unique id plus major and minor,
                            // so its enter and exit events can pass the filter in didEnterRegion.
                            // This repeats on every matching ranging cycle.
                            val region = Region(id1, major, minor, null)
                            manager!!.startMonitoringBeaconsInRegion(region)
                            manager!!.startRangingBeaconsInRegion(region)

                            // The distance is a library estimate in meters. Under 6 turns the
                            // active scene on; 6 or more turns it off. The break stops at the
                            // first matching space, also when it has no active scene.
                            val activeScene = space.activeScene ?: break
                            // E.g. 2.3 turns the scene on, and 6.0 or 7.5 turns it off.
                            if (dist.toDouble() < 6) {
                                KushHelper.getInstance().setScene(space.guid, activeScene.guid, true, object : Callback<ResponseBody> {
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                        Log.d(TAG, "onResponse turning on scene")
                                        // The local model and the notification change only after
                                        // the server call succeeds.
                                        NoonModelService.getInstance()?.toggleScene(space.guid, activeScene.guid, true, false)
                                        sendDebugNotification(true, dist.toDoubleOrNull())
                                    }

                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                    }
                                })
                                // Leaves only the spaces loop; the remaining beacons of the batch
                                // are still processed.
                                break
                            } else {
                                KushHelper.getInstance().setScene(space.guid, activeScene.guid, false /* sets everything off */, object : Callback<ResponseBody> {
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                        Log.d(TAG, "onResponse turning off scene")
                                        NoonModelService.getInstance()?.toggleScene(space.guid, activeScene.guid, false, false)
                                        sendDebugNotification(false, dist.toDoubleOrNull())
                                    }

                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                    }
                                })
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Log tag shared by every callback here.
         */
        private val TAG = Tag.make(BeaconFragment::class.java)
        /**
         * The two constants have the same text in different letter case: the lowercase one filters
         * region unique ids, and both are accepted for beacon id1.
         */
        private val BEACON_LOWER_UUID = "dbaadbaa-3925-43d0-90a9-1e39aadbaadb"
        private val BEACON_UUID = "DBAADBAA-3925-43D0-90A9-1E39AADBAADB"
    }

    /**
     * The body reads e.g. "region entered distance = 2.3", or just "region exited " when dist is
     * null.
     */
    private fun sendDebugNotification(didEnter: Boolean, dist: Double?) {
        if (context == null) return
        val distance = if (dist != null) "distance = $dist" else ""
        val region = if (didEnter) "region entered " else "region exited "
        val body = region + distance

        val intent = Intent(context, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping reopens HomeActivity, clearing activities above an existing instance; request
        // code 0 is shared by every notification posted here.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = context?.let {
            NotificationCompat.Builder(it, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("NOON")
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
        }

        // Notification channels exist only from API 26 on
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26 on; creating one again with the same id does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "beacon channel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // The id comes from the clock, so two notifications in the same second replace each other.
        notificationManager.notify(createID(), notificationBuilder?.build())
    }

    /**
     * Day, hour, minute and second as one number, e.g. the 7th at 13:45:09 gives "07134509", or
     * 7134509; the largest, 31235959, fits in an Int, and the ids repeat every month.
     */
    private fun createID(): Int {
        val now = Date()
        return SimpleDateFormat("ddHHmmss", Locale.US).format(now).toInt()
    }
}
