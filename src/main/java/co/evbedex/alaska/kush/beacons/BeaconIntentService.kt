/*
 * Runs as a background job that binds the AltBeacon manager, watches one beacon region per device
 * of the current structure, and switches each space's active scene on or off by how near its
 * beacon is. onHandleWork first makes sure the Kush model and services are loaded, then binds the
 * manager. Binding leads to onBeaconServiceConnect, which sets scan timing, registers this service
 * as monitor and range notifier, and builds the regions. Each region carries two ASCII characters
 * of a device serial in its major and two in its minor, and the callbacks turn them back into a
 * four-character tag to find the space and device in the model. Ranging results are smoothed and
 * counted in each device's beaconItem, which isStructureOccupied reads later, and onDestroy tears
 * the manager down after a delay and enqueues the job again.
 */
package co.evbedex.alaska.kush.beacons

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.util.Log

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import co.evbedex.alaska.R
import co.evbedex.alaska.home.HomeActivity
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.ModelViperObserver
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonBeaconItem
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.logd

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.startup.BootstrapNotifier

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BeaconIntentService: JobIntentService(), BeaconConsumer, MonitorNotifier, RangeNotifier, BootstrapNotifier {

    companion object {
        /**
         * Enqueues through JobIntentService under the fixed JOB_ID, so every call targets the same
         * job and the system delivers the intent to onHandleWork.
         */
        @JvmStatic
        fun enqueueWork(ctx: Context, intent: Intent) {
            enqueueWork(ctx, BeaconIntentService::class.java, JOB_ID, intent)
        }

        internal val TAG: String = Tag.make(BeaconIntentService::class.java)
        /**
         * Distance threshold in metres, the unit the range log prints. Readings below it count as
         * near and turn the scene on, and other readings turn it off.
         */
        private const val BEACON_RANGE: Long = 6
        private const val JOB_ID = 101
        private const val DID_ENTER: String = "DID_ENTER"
        /**
         * Every region is built with this proximity UUID. Region and beacon id1 values are
         * compared with it as exact strings.
         */
        private const val BEACON_LOWER_UUID = "dbaadbaa-3925-43d0-90a9-1e39aadbaadb"
    }

    /**
     * Set in onHandleWork and cleared by the delayed teardown in onDestroy. Callbacks reach it
     * through safe calls, so they do nothing once it is null.
     */
    private var manager: BeaconManager? = null

    override fun onHandleWork(intent: Intent) {
        // Model setup runs synchronously on the work thread first, so the structure exists before
        // binding leads to onBeaconServiceConnect and setupStructureRegions reads it.
        handleKushInit()
        manager = BeaconManager.getInstanceForApplication(this.applicationContext)
        manager!!.bind(this)
    }

    override fun onDestroy() {
        // Tear down after a minute and schedule the service again so scanning keeps running
        val handler = Handler()
        // The whole block, super.onDestroy included, runs only after the 60 000 ms delay. It
        // unbinds the manager and enqueues a fresh job, which binds again in onHandleWork.
        handler.postDelayed({
            manager?.removeAllMonitorNotifiers()
            manager?.removeAllRangeNotifiers()
            manager?.unbind(this)
            manager = null
            enqueueWork(applicationContext, Intent(this, BeaconIntentService::class.java))
            super.onDestroy()
            Log.d(TAG, "onDestroy: finished with work.")
        }, (1000 * 60).toLong())
    }

    private fun handleKushInit(){
        // getInstance throws when the service was never initialised, and the catch initialises it
        // instead.
        try { NoonModelService.getInstance() } catch (e: Exception) {
            NoonModelService.init()
        }
        // Startup runs only when the model has no leases or no current structure. A job enqueued
        // again while the model is still loaded skips the network setup.
        if (NoonModelService.getInstance().model.leases == null || NoonModelService.getInstance().currentStructure == null){
            Log.d(TAG, "initKushServices: ")
            if (!startupTasks()) {
                Log.e(TAG,"initKushServices: unable to start kush")
            } else {

                // The observer starts only after startupTasks has completed all of its steps.
                ModelViperObserver.init(KushHelper.getInstance().viperObservable)
                ModelViperObserver.getInstance().start()
                Log.d(TAG, "initKushServices: started kush!")
                // The stored guid restores the last chosen structure. queryStructure is called
                // even when the guid is null; a non-null response body replaces the structure, and
                // failures are ignored.
                val currentStructureStoredGuid = NoonModelService.getInstance().getCurrentStructureStoredGuid(this.applicationContext)
                if (currentStructureStoredGuid != null) {
                    NoonModelService.getInstance().setCurrentStructure(currentStructureStoredGuid, this)
                }
                KushHelper.getInstance().queryStructure(currentStructureStoredGuid, object : Callback<NoonLease> {
                    override fun onResponse(call: Call<NoonLease>, response: Response<NoonLease>) {
                        response.body()?.let {
                            NoonModelService.getInstance().alterStructure(it.structure)
                        }
                    }

                    override fun onFailure(call: Call<NoonLease>, t: Throwable) {}
                })
            }
        }
    }

    override fun onBeaconServiceConnect() {
        manager?.apply {
            // Scan and pause lengths in milliseconds, the same in foreground and background, so
            // each cycle is 900 ms of scanning followed by 350 ms idle.
            foregroundScanPeriod = 900
            foregroundBetweenScanPeriod = 350
            backgroundScanPeriod = 900
            backgroundBetweenScanPeriod = 350
            // iBeacon layout
            beaconParsers?.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
            // Clearing first leaves this service as the only monitor and range notifier on the
            // shared manager.
            removeAllMonitorNotifiers()
            removeAllRangeNotifiers()
            addMonitorNotifier(this@BeaconIntentService)
            addRangeNotifier(this@BeaconIntentService)
        }
        // Regions are registered only in this connect callback, once the manager is bound.
        setupStructureRegions()
    }

    override fun didDetermineStateForRegion(state: Int, r: Region?) {
        // Major and minor are decoded only for the OUTSIDE log line. An absent id passes an empty
        // string to the parse.
        var major = (if (r?.id2 != null) r.id2.toString() else "")
        val majorIdentifier = Identifier.parse(major,16)
        var minor = (if (r?.id3 != null) r.id3.toString() else "")
        val minorIdentifier = Identifier.parse(minor,16)
        // major and minor each carry two ASCII characters of the device serial in their last two bytes
        major = majorIdentifier.toByteArray()[14].toChar().toString() + majorIdentifier.toByteArray()[15].toChar().toString()
        minor = minorIdentifier.toByteArray()[14].toChar().toString() + minorIdentifier.toByteArray()[15].toChar().toString()
        when (state) {
            // INSIDE starts ranging so that distances reach didRangeBeaconsInRegion. OUTSIDE only
            // logs and leaves any ranging running.
            MonitorNotifier.INSIDE -> {
                r?.let {
                    manager?.startRangingBeaconsInRegion(it)
                }
            }
            MonitorNotifier.OUTSIDE -> {
                Log.d(TAG, "didDetermineStateForRegion: not seeing beacons: for ${major}:${minor}")
            }
        }
    }

    override fun didEnterRegion(r: Region) {
        // Regions with another UUID, or without a major and minor, are ignored.
        if (r.id1?.toString() != BEACON_LOWER_UUID) return
        if (r.id2 == null || r.id3 == null) return
        val majorIdentifier = Identifier.parse(r.id2.toString(),16)
        val minorIdentifier = Identifier.parse(r.id3.toString(),16)
        // Identifier.parse with length 16 left-pads the value to 16 bytes, so bytes 14 and 15 are
        // the two bytes setupStructureRegions stored. For example, major "DE" and minor "FG" give
        // the tag "DEFG".
        val major = majorIdentifier.toByteArray()[14].toChar().toString() + majorIdentifier.toByteArray()[15].toChar().toString()
        val minor = minorIdentifier.toByteArray()[14].toChar().toString() + minorIdentifier.toByteArray()[15].toChar().toString()
        val tag = major + minor
        val space = ModelUtils.findSpaceWithDeviceSerial(tag)
        // Monitoring and ranging restart only for regions whose tag matches a device serial in the
        // model.
        space?.let {
            val device = ModelUtils.findDeviceWithDeviceSerial(space, tag)
            Log.d(TAG, "didEnterRegion: space = ${space.name} || serial = ${device?.serial} || major = $major || minor = $minor")
            manager?.startMonitoringBeaconsInRegion(r)
            manager?.startRangingBeaconsInRegion(r)
        }
    }

    override fun didExitRegion(r: Region) {
        logd("didExitRegion:")
        if (r.id1?.toString() != BEACON_LOWER_UUID) return
        if (r.id2 == null || r.id3 == null) return
        val majorIdentifier = Identifier.parse(r.id2.toString(),16)
        val minorIdentifier = Identifier.parse(r.id3.toString(),16)
        val major = majorIdentifier.toByteArray()[14].toChar().toString() + majorIdentifier.toByteArray()[15].toChar().toString()
        val minor = minorIdentifier.toByteArray()[14].toChar().toString() + minorIdentifier.toByteArray()[15].toChar().toString()
        val tag = major + minor
        var space = ModelUtils.findSpaceWithDeviceSerial(tag)
        space?.let {
            var device = ModelUtils.findDeviceWithDeviceSerial(space, tag)
            Log.d(TAG,"didExitRegion: space = ${space?.name} || serial = ${device?.serial} || major = $major || minor = $minor")
            // Only ranging stops here; monitoring keeps running, so a later entry is still
            // reported.
            manager?.stopRangingBeaconsInRegion(r)
            // Either empty check posts a "NO SPACE" notification under id 100, whether or not the
            // build is debug. If both checks are true, the second notification replaces the first.
            if (0 == manager?.monitoredRegions?.size ?: 0|| manager?.monitoredRegions?.isEmpty() == true ) {
                Log.e(TAG,"didExitRegion: All Regions are now empty!!!! True exit")
                sendDebugNotification(false, 100.0, "NO SPACE", 100)
            }
            if (0 == manager?.rangedRegions?.size ?: 0 || manager?.rangedRegions?.isEmpty() == true) {
                Log.e(TAG,"didExitRegion: All Regions are now empty!!!! True exit")
                sendDebugNotification(false, 100.0, "NO SPACE", 100)
            }
            if (!isStructureOccupied()) {
                Log.d(TAG, "didExitRegion: No longer occupying structure!!!!!!! ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~")
            }
        }
    }


    override fun didRangeBeaconsInRegion(beacons: Collection<Beacon>?, r: Region?) {
        // Major and minor are decoded as in didEnterRegion, and a region without ids parses an
        // empty string.
        val major = Identifier.parse((if (r?.id2 != null) r.id2.toString() else ""),16).toByteArray()[14].toChar().toString() +
                Identifier.parse((if (r?.id2 != null) r.id2.toString() else ""),16).toByteArray()[15].toChar().toString()
        val minor = Identifier.parse((if (r?.id3 != null) r.id3.toString() else ""),16).toByteArray()[14].toChar().toString() +
                Identifier.parse((if (r?.id3 != null) r.id3.toString() else ""),16).toByteArray()[15].toChar().toString()
        val tag = major + minor
        val space = ModelUtils.findSpaceWithDeviceSerial(tag) ?: return
        val device = ModelUtils.findDeviceWithDeviceSerial(space, tag)
        // The space's position in the structure list, used as the notification id so each space
        // keeps one notification. indexOf gives -1 when the space is absent, and a missing
        // structure gives 0.
        val spaceIdx = NoonModelService.getInstance().currentStructure?.spaces?.indexOf(space) ?: 0
        device ?: return
        // Created on the first ranging result. Seeding two zeros lets the averaging below read
        // both slots from the start.
        if (device.beaconItem == null) {
            // Keeps the last two measured distances
            device.beaconItem = NoonBeaconItem(BEACON_LOWER_UUID, major, minor, 0, ArrayList<Double>(2), 0.0)
            device.beaconItem!!.distances.add(0.0)
            device.beaconItem!!.distances.add(0.0)
        }
        if (!beacons.isNullOrEmpty()) {
            beacons.forEach { beacon ->
                val uuid = beacon.id1.toString()
                if (uuid == BEACON_LOWER_UUID) {
                    val distance = beacon.distance
                    // Shifts the previous reading down and stores the new one, so the average
                    // covers the last two readings. Starting from [0.0, 0.0], readings of 2.0 then
                    // 4.0 give averages of 1.0 then 3.0.
                    device.beaconItem!!.distances[0] = device.beaconItem!!.distances[1]
                    device.beaconItem!!.distances[1] = distance
                    device.beaconItem?.apply {
                        averageDistance = (device.beaconItem!!.distances[0] + device.beaconItem!!.distances[1]) / 2
                    }
                    // A match sets the state to 1, which ends any run of empty results and makes
                    // isStructureOccupied count the device.
                    device.beaconItem?.state = 1
                    val preferences = applicationContext.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE)
                    // Proximity is on unless the per-space preference is false. This return leaves
                    // the whole callback, so later beacons in the same result are skipped.
                    if (!preferences.getBoolean("PROXIMITY_${space.guid}", true)) return
                    Log.d(TAG, "didRangeBeaconsInRegion: space = ${space.name} || serial ${device.serial}|| major = $major || minor = $minor || distance = ${String.format("%.2f", distance)}m")
                    // Below BEACON_RANGE the active scene is switched on unless lightsOn is
                    // already true. At or above it, the scene is switched off unless lightsOn is
                    // already false. A null lightsOn triggers either call.
                    if (distance < BEACON_RANGE) {
                        if (BuildUtils.isDebug) sendDebugNotification(true, distance, space.name, spaceIdx)
                        val activeScene = space.activeScene
                        if (space.lightsOn != true && activeScene != null) {
                            // Skipped when the space has no active scene.
                            KushHelper.getInstance().setScene(space.guid, activeScene.guid, true, object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    Log.d(TAG, "onResponse turning on scene")
                                    // The local model changes only after the server responds, and
                                    // a failure leaves it as it was.
                                    NoonModelService.getInstance().toggleScene(space.guid, activeScene.guid, true, false)
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {}
                            })
                        }
                    } else {
                        if (BuildUtils.isDebug) sendDebugNotification(false, distance, space.name, spaceIdx)
                        val activeScene = space.activeScene
                        if (space.lightsOn != false && activeScene != null) {
                            KushHelper.getInstance().setScene(space.guid, activeScene.guid, false, object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    Log.d(TAG, "onResponse turning off scene")
                                    NoonModelService.getInstance().toggleScene(space.guid, activeScene.guid, false, false)
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {}
                            })
                        }
                    }
                }
            }
        } else {
            // Count consecutive empty ranging results as negative state
            if ((device.beaconItem?.state ?: 0) >= 0) {
                device.beaconItem?.state = -1
            } else if ((device.beaconItem?.state ?: 0) < 0) {
                device.beaconItem?.let { item ->
                    item.state = item.state - 1
                }
            }
            // At -10 or below, ranging for the region stops until didDetermineStateForRegion or
            // didEnterRegion starts it again. The active scene is then turned off unless lightsOn
            // is already false.
            if ((device.beaconItem?.state ?: 0) <= -10) {
                r?.let { r ->
                    manager?.stopRangingBeaconsInRegion(r)
                }
                Log.d(TAG, "didRangeBeaconsInRegion: no longer ranging region because it appears there was an exit. state =  ${device.beaconItem?.state}")
                // beaconItem was created earlier in this call, so the notification shows the last
                // averaged distance.
                if (BuildUtils.isDebug) sendDebugNotification(false, device.beaconItem!!.averageDistance, space.name, spaceIdx)

                val activeScene = space.activeScene
                if (space.lightsOn != false && activeScene != null) {
                    KushHelper.getInstance().setScene(space.guid, activeScene.guid, false, object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            Log.d(TAG, "onResponse turning off scene")
                            NoonModelService.getInstance().toggleScene(space.guid, activeScene.guid, false, false)
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {}
                    })
                }
            }
            Log.e(TAG, "didRangeBeaconsInRegion: no beacons found for region $major:$minor")
            if (!isStructureOccupied()) Log.d(TAG, "didExitRegion: No longer occupying structure!!!!!!! ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~")
        }
    }

    private fun startupTasks(): Boolean {
        Log.d(TAG, "startupTasks: ")
        // Runs the three synchronous calls in order and stops at the first one that returns false.
        // createViper runs only when all three succeed, and any RuntimeException counts as
        // failure.
        return try {
            if (!KushHelper.getInstance().retrieveEndpointsSync()) {
                false
            } else if (!KushHelper.getInstance().updateModelSync()) {
                false
            } else if (!KushHelper.getInstance().retrieveOAuthClientsSync()) {
                false
            } else {
                KushHelper.getInstance().createViper()
                true
            }
        } catch (e: RuntimeException) {
            false
        }
    }

    private fun setupStructureRegions(){
        val structure = NoonModelService.getInstance().currentStructure
        structure?.spaces?.forEach { space ->
            space?.devices?.forEach { device ->
                device?.serial?.let {
                    // major and minor come from characters near the end of the device serial
                    val major = device.serial!!.substring(device.serial!!.length - 5, device.serial!!.length - 3).toByteArray()
                    val minor = device.serial!!.substring(device.serial!!.length - 3, device.serial!!.length - 1).toByteArray()

                    // Each two-byte array becomes a two-byte identifier, which the callbacks read
                    // back as the last two of sixteen bytes.
                    val majorIdentifier = Identifier.fromBytes(major, 0, 2, false)
                    val minorIdentifier = Identifier.fromBytes(minor, 0, 2, false)
                    val identifier = Identifier.parse(BEACON_LOWER_UUID)
                    // Each device gets its own region, named by its guid, and that region is both
                    // monitored and ranged.
                    val region = Region(device.guid, identifier, majorIdentifier, minorIdentifier)

                    manager?.startMonitoringBeaconsInRegion(region)
                    manager?.startRangingBeaconsInRegion(region)
                    Log.d(TAG, "setupStructureRegions: region $major:$minor")
                }
            }
        }
    }

    private fun isStructureOccupied(): Boolean {
        val structure = NoonModelService.getInstance().currentStructure
        // Returns true as soon as any device in any space has a positive beacon state, meaning it
        // was matched in its latest ranging result. Devices that were never ranged have no
        // beaconItem and count as absent.
        structure?.spaces?.forEach { space ->
            if (space?.devices != null && !space.devices.isNullOrEmpty()) {
                space.devices.forEach { device ->
                    if (device.beaconItem?.state ?: 0 > 0) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun toggleLine(space: NoonSpace, line: NoonLine, isOn: Boolean) {
        // Sends the request, then updates the local model at once without waiting for the
        // callback.
        KushHelper.getInstance().setLineLightsOn(NoonSetLineLightsOnRequest().apply {
            this.line = line.guid
            this.lightsOn = isOn
            this.tid = 200
        }, SimpleCallback("setLineLightsOn: $isOn"))

        if (isOn) {
            NoonModelService.getInstance().alterViperLineState(line.guid, "on")
            NoonModelService.getInstance().alterLightsOn(space.guid, true)
        } else {
            NoonModelService.getInstance().alterViperLineState(line.guid, "off")
            // The space stays lit while any line is not "off": line states "off" and "on" give
            // lightsOn true. Null lines also leave it true.
            val allOff = space.lines?.none { line -> line.lineState != "off" } ?: false
            NoonModelService.getInstance().alterLightsOn(space.guid, !allOff)
        }
    }

    private fun sendDebugNotification(didEnter: Boolean, distance: Double?, spaceName: String? , idx: Int) {
        // A null distance prints as "null". The entry and exit texts differ only in the verb.
        val message = if (didEnter) "entered $spaceName || ${if (distance == null) null else "distance = ${String.format ("%.2f", distance)}m"}" else "exited $spaceName || ${if (distance == null) null else "distance = ${String.format ("%.2f", distance)}m"}"
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With FLAG_ONE_SHOT, this pending intent can open HomeActivity only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val CHANNEL_ID = getString(R.string.default_notification_channel_id)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("NOON")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O on, and the same channel id is passed on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "beacon channel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // Posting under idx replaces any earlier notification that has the same id.
        notificationManager.notify(idx, notificationBuilder.build())
    }


}
