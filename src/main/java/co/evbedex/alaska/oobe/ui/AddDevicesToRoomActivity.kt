/*
 * Runs the setup screen that pairs a director or extension switch into the current room and walks
 * the user through pairing stages. onCreate reads the room uuid from SetupModel, finds its space
 * in the current structure, and wires an AddDevicesToRoomViewModel to this activity. Progress is
 * kept in mCurrentStage: setCurrentStage records the stage on the calling thread, then posts a
 * SetCurrentStageRunnable to the UI thread. Scanning starts from onResume once location permission
 * is granted. After a device is created, MatchingGuidsHelper listens until guids match and the
 * stored onLinesGuidsMatchSuccess runnable is posted, or it times out. Failures send setup
 * telemetry through KushHelper and show dialogs; success hands the device and line guids to the
 * multiway or fixture activities.
 */
package co.evbedex.alaska.oobe.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.transition.TransitionManager

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.DirectorBLEHelper
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterSpaceRequest
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonDeviceRequest
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.mvvm.BaseViewModelActivity
import co.evbedex.alaska.oobe.IdentifyFixturesIntroActivity
import co.evbedex.alaska.oobe.MultiwayIntroActivity
import co.evbedex.alaska.oobe.ui.AddDevicesToRoomActivity.AddDeviceStage.*
import co.evbedex.alaska.oobe.viewmodels.AddDevicesToRoomViewModel
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.telemetry.TLSErrorCodeUtils
import co.evbedex.alaska.telemetry.TelemetryUtils
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.MatchingGuidsHelper
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes

import java.util.UUID

import kotlinx.android.synthetic.main.activity_add_devices_to_room.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the MatchingGuidsHelper.Callback, so the helper built in setupMatchingLinesGuidsHelper
 * reports matches, timeouts and listening errors back here.
 */
class AddDevicesToRoomActivity : BaseViewModelActivity<AddDevicesToRoomViewModel>(), MatchingGuidsHelper.Callback {

	/**
	 * Read once in onCreate from SetupModel; setupMatchingLinesGuidsHelper dereferences it with
	 * !!, so a null room uuid fails there.
	 */
	private var mCurrentRoomUuid: String? = null
	/**
	 * Null until the first stage is set. It is compared by identity to drop repeated stages, and
	 * it decides whether back is blocked and whether cancelling shows an error.
	 */
	private var mCurrentStage: AddDeviceStage? = null
	/**
	 * Sent as EXTRA_DEVICE_GUID to the next activity and passed with STAGE_FIVE or STAGE_ELEVEN
	 * once guids match.
	 */
	internal var mDeviceGuid: String? = null
	internal var mLineGuid: String? = null
	/**
	 * Built in onCreate with a DEVICE_TIMEOUT_DURATION timeout. Listening starts before a device
	 * is created or a line is added, and stops in onDestroy.
	 */
	internal var matchingGuidsHelper: MatchingGuidsHelper? = null
	/**
	 * Created in onCreate, where the no-argument Handler binds to the main looper, so runnables
	 * posted here run on the UI thread.
	 */
	internal var mHandler: Handler? = null

	/**
	 * Limits the permission explanation dialog to one showing per activity instance; later resumes
	 * without permission then start nothing.
	 */
	private var mHaveAskedPermission: Boolean = false
	private var mLocationEnableDenied: Boolean = false

	/**
	 * Holds the step to run after guids match; onGuidsMatch posts it and back removes it, so it
	 * must be assigned before listening reports a match.
	 */
	internal var onLinesGuidsMatchSuccess: Runnable? = null

	internal var mCurrentSpace: NoonSpace? = null
	internal var mErrorDialog: Dialog? = null
	/**
	 * When true, the cancel button only clears pairing state and skips the disconnect error
	 * dialog.
	 */
	internal var mSucceededOrErrorAlreadyMessaged: Boolean = false

	private var structure: NoonStructure? = null

	/**
	 * One instance is kept so the same object given to withEndAction can later be removed from
	 * mHandler in clearAllPairingState and onDestroy.
	 */
	internal val mAnimateReadyCircleOutRunnable = AddDevicesToRoomAnimateReadyCircleOutRunnable(this)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
		setContentView(R.layout.activity_add_devices_to_room)

		// Must run before setupMatchingLinesGuidsHelper, which needs this uuid to be non-null.
		mCurrentRoomUuid = SetupModel.getInstance().currentRoom.uuid
		structure = NoonModelService.getInstance().getCurrentStructure(applicationContext)
		mCurrentSpace = ModelUtils.findSpaceInStructure(structure, mCurrentRoomUuid)

		// Replaces SetupModel's current room with one rebuilt from the found space but keeping the
		// same uuid; if no space matches, name and type are null.
		val room = Room(mCurrentSpace?.name, mCurrentSpace?.type)
		room.uuid = mCurrentRoomUuid
		SetupModel.getInstance().currentRoom = room

		// Inputs and outputs are both assigned before setup() runs, so setup can read the room and
		// report back to this activity.
		viewModel = AddDevicesToRoomViewModel(applicationContext).apply {
			inputs = AddDevicesToRoomRoomInputs(room)
			outputs = AddDevicesToRoomOutputs(this@AddDevicesToRoomActivity)
		}
		viewModel.setup()

		setHeaderTitle(R.string.device_add_activity_title)

		subscribeToViperMsg()

		mHandler = Handler()
		setupMatchingLinesGuidsHelper()

		setupTypePickerTextAndImageViews()

		prepareTypePickerViewForPairing()

		// showCancelButton later replaces this listener with one that clears pairing state
		// instead.
		type_picker_exit_pairing.setOnClickListener {
			exitPairing()
		}
	}

	override fun onResume() {
		super.onResume()

		// The Bluetooth dialog does not stop the stage logic below; its OK action leaves through
		// onBackPressed.
		if (!DirectorBLEHelper.getInstance().isEnabled()) {
			DialogUtils.showMessageDialog(this, R.string.ble_permissions_denied_title,
					R.string.ble_permissions_denied_msg,
					Runnable {
						onBackPressed()
					})
		}
		// A stored scanning stage is cleared and set again so its scan restarts. Any other stored
		// stage hits the same-stage guard in setCurrentStage, which returns there, so only a null
		// stage leads on to the permission check and the first stage.
		if (mCurrentStage == STAGE_ONE || mCurrentStage == STAGE_EIGHT) {
			val stage = mCurrentStage
			mCurrentStage = null
			setCurrentStage(stage)
		} else if (mCurrentStage != null) {
			setCurrentStage(mCurrentStage)
		} else {
			askPermissionsIfNeededOrStartScan()
		}

		// Debug builds only: a third finger down while scanning skips ahead and creates a
		// simulated device, e.g. STAGE_ONE goes to STAGE_FOUR and creates a "sativa" device. The
		// listener returns false, so touches still reach the picker.
		type_picker.setOnTouchListener { paramView, event ->
			val maskedAction = event.action and MotionEvent.ACTION_MASK
			if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
				if (BuildUtils.isDebug && event.pointerCount == 3) {
					Toast.makeText(applicationContext, "Adding simulated device", Toast.LENGTH_SHORT).show()

					if (mCurrentStage == STAGE_ONE) {
						setCurrentStage(STAGE_FOUR)
						createSimulatedDevice("sativa", null)
					} else if (mCurrentStage == STAGE_EIGHT) {
						setCurrentStage(STAGE_TEN)
						createSimulatedDevice("elvis", null)
					}
				}
			}
			false
		}
	}


	override fun onPause() {
		super.onPause()
		// Scanning stops whenever the screen leaves the foreground; onResume restarts it for
		// STAGE_ONE and STAGE_EIGHT.
		DirectorBLEHelper.getInstance().stopBluetoothScan()
	}

	/**
	 * Stops guid listening, drops any pending circle animation callback and releases the BLE
	 * helper, so none of them outlive the activity.
	 */
	override fun onDestroy() {
		super.onDestroy()
		if (matchingGuidsHelper != null) {
			matchingGuidsHelper?.stopListening()
		}
		mHandler?.removeCallbacks(mAnimateReadyCircleOutRunnable)
		DirectorBLEHelper.cleanup()
	}

	override fun onBackPressed() {
		// Several dialogs route to onBackPressed, so this guard stops a second call from acting on
		// an activity that is already finishing.
		if (isFinishing) {
			return
		}
		// Back is refused in the connecting and success stages of both paths (4, 5, 9, 10, 11);
		// every other stage stops scanning, drops the pending match step and returns
		// RESULT_CANCELED.
		val disabledBackButtonStates = setOf(
				AddDeviceStage.STAGE_FOUR,
				AddDeviceStage.STAGE_FIVE,
				AddDeviceStage.STAGE_NINE,
				AddDeviceStage.STAGE_TEN,
				AddDeviceStage.STAGE_ELEVEN)
		if (mCurrentStage in disabledBackButtonStates) {
			Toast.makeText(this, R.string.cannot_back_during_pairing_toast, Toast.LENGTH_SHORT).show()
			return
		}
		clearAllPairingState()
		removeCallbacksFromHandler()

		setResult(Activity.RESULT_CANCELED)
		super.onBackPressed()
		overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)

	}

	private fun removeCallbacksFromHandler() {
		// mHandler is set in onCreate, so this must not run before it.
		mHandler!!.removeCallbacks(onLinesGuidsMatchSuccess)
	}


	/**
	 * The switchers call these factories to inflate their child views from the two layouts, with
	 * no parent given.
	 */
	private fun setupTypePickerTextAndImageViews() {
		val addTextView = {
			layoutInflater.inflate(R.layout.add_device_header_textview, null)
		}
		val addImageView = {
			layoutInflater.inflate(R.layout.add_device_imageview, null)
		}

		type_picker_header_text.setFactory(addTextView)
		type_picker_director_image.setFactory(addImageView)
	}

	private fun prepareTypePickerViewForPairing() {
		// Resets every circle to its start state before the picker is shown, so the reveal never
		// shows a half-finished animation.
		setupViewsForAnimations()
		revealTypePicker()
	}

	internal fun showCancelButton(show: Boolean) {
		// INVISIBLE rather than GONE keeps the button's layout space, so the picker does not shift
		// when it toggles.
		type_picker_exit_pairing.visibility = if (show) View.VISIBLE else View.INVISIBLE
		type_picker_exit_pairing.isEnabled = show
		// In STAGE_SIX the button has no action; in other stages a tap stops pairing and, unless a
		// result was already shown, shows the disconnect error and moves to STAGE_SIX.
		if (mCurrentStage == AddDeviceStage.STAGE_SIX) {
			type_picker_exit_pairing.setOnClickListener(null)
		} else {
			type_picker_exit_pairing.setOnClickListener {
				clearAllPairingState()
				if (!mSucceededOrErrorAlreadyMessaged && mCurrentStage != AddDeviceStage.STAGE_SIX) {
					showErrorDialog(R.string.switch_error_disconnect_title, R.string.switch_error_disconnect_msg, R.drawable.add_device_error_connect)
					setCurrentStage(AddDeviceStage.STAGE_SIX)
				}
			}
		}
	}

	private fun setupMatchingLinesGuidsHelper() {
		// Gives the helper the room uuid and a 120000 ms (two minute) timeout, after which
		// onGuidsMatchTimeout runs.
		matchingGuidsHelper = MatchingGuidsHelper(this, mCurrentRoomUuid!!, DEVICE_TIMEOUT_DURATION)
		matchingGuidsHelper!!.guidType = MatchingGuidsHelper.GuidType.LINES_GUID
	}

	private fun askPermissionsIfNeededOrStartScan() {
		// From Android M, coarse and fine location must both be granted before scanning. Below M
		// they are granted at install, so the stage is chosen at once: STAGE_ONE when adding a
		// director, STAGE_EIGHT otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!mHaveAskedPermission) {
					mHaveAskedPermission = true
					// OK requests both permissions with code 2222; Cancel or dismissing the dialog
					// leaves the screen. A grant starts nothing here: the next onResume, with no
					// stage set yet, calls this method again and finds the permissions granted.
					val dialog = DialogUtils.showConfirmationDialog(this, R.string.location_permission_title, R.string.location_permission_msg, 0, R.string.ok, R.string.cancel,
							Runnable {
								val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
								requestPermissions(permissions, 2222)
							},
							Runnable {
								onBackPressed()
							})
					dialog.setOnCancelListener { onBackPressed() }
				}
			} else {
				if(SetupModel.getInstance().isAddingDirector) setCurrentStage(STAGE_ONE) else setCurrentStage(STAGE_EIGHT)
			}
		} else {
			if(SetupModel.getInstance().isAddingDirector) setCurrentStage(STAGE_ONE) else setCurrentStage(STAGE_EIGHT)
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// The first denied entry shows one denial dialog and returns, so two denials give one
		// dialog. An empty result array shows nothing.
		for (grantResult in grantResults)
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				DialogUtils.showMessageDialog(this, R.string.ble_permissions_denied_title,
						R.string.ble_permissions_denied_msg,
						Runnable {
							onBackPressed()
						})
				return
			}
	}

	/**
	 * Calls the base onBackPressed directly, which skips this class's stage check and cleanup. If
	 * the base call throws IllegalStateException, the activity finishes instead.
	 */
	private fun goBack() {
		Logger.d(TAG, "goBack()")
		if (!isFinishing) {
			setResult(Activity.RESULT_CANCELED)
			try {
				super.onBackPressed()
			} catch (e: IllegalStateException) {
				Logger.e(TAG, e.toString())
				finish()
			}

		}
	}

	/**
	 * A provider check may throw; each failed check counts as disabled. The result is true if
	 * either GPS or network location is on.
	 */
	private fun locationServiceEnabled(): Boolean {
		val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
		var gps_enabled = false
		var network_enabled = false
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
		} catch (ex: Exception) {
			Logger.d(TAG, "Not important, ignore GPS_PROVIDER exception and treat as false.")
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
		} catch (ex: Exception) {
			Logger.d(TAG, "Not important, ignore NETWORK_PROVIDER exception and treat as false.")
		}

		return gps_enabled || network_enabled
	}

	private fun displayLocationSettingsRequest(context: Context) {
		val googleApiClient = GoogleApiClient.Builder(context)
				.addApi(LocationServices.API).build()
		googleApiClient.connect()

		// Asks for high accuracy every 10000 ms, fastest 10000 / 2 = 5000 ms. setAlwaysShow(true)
		// makes the resolution dialog appear even if the user declined it before.
		val locationRequest = LocationRequest.create()
		locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
		locationRequest.interval = 10000
		locationRequest.fastestInterval = (10000 / 2).toLong()

		val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
		builder.setAlwaysShow(true)

		val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
		result.setResultCallback { result ->
			val status = result.status
			when (status.statusCode) {
				LocationSettingsStatusCodes.SUCCESS -> Logger.i(TAG, "All location settings are satisfied.")
				LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
					Logger.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ")
					try {
						// Starts the system dialog to turn location on; the answer comes back in
						// onActivityResult under REQUEST_ENABLE_LOCATION.
						status.startResolutionForResult(this@AddDevicesToRoomActivity, REQUEST_ENABLE_LOCATION)
					} catch (e: IntentSender.SendIntentException) {
						Logger.i(TAG, "PendingIntent unable to execute request.")
					}
				}
				LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Logger.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
			}
		}
	}

	internal fun setCurrentStage(stage: AddDeviceStage?, deviceUuid: String? = null) {
		// stage!! throws on null, so callers must pass a real stage even though the parameter type
		// allows null.
		Logger.d(TAG, "setCurrentStage: ${stage!!}")

		// The stage is stored before the UI runnable runs, so a second call with the same stage is
		// dropped even while the first is still queued.
		if (mCurrentStage === stage) {
			Logger.d(TAG, "Stage already set!")
			return
		}
		mCurrentStage = stage
		runOnUiThread(SetCurrentStageRunnable(this, stage, deviceUuid))
	}

	internal fun clearAllPairingState() {
		// Only the pending circle animation and the BLE scan are stopped; guid listening continues
		// until onDestroy.
		if (mHandler != null) {
			mHandler!!.removeCallbacks(mAnimateReadyCircleOutRunnable)
		}
		DirectorBLEHelper.getInstance().stopBluetoothScan()
	}

	internal fun animateReadyCirclesAndHidePlusViews(circleFadeIn: View) {
		// The delayed transition animates hiding the extension text while the circle grows to full
		// size and opacity over 1000 ms. The circle-out runnable then runs at the end.
		TransitionManager.beginDelayedTransition(type_picker_container)
		switch_extension_text.visibility = View.INVISIBLE
		circleFadeIn.clearAnimation()
		circleFadeIn.animate()
				.setDuration(1000)
				.scaleX(1f).scaleY(1f)
				.alpha(1f)
				.withEndAction(mAnimateReadyCircleOutRunnable)
				.start()
	}

	internal fun hideReadyCircles(circleFadeIn: View, circleFadeOut: View?) {
		// Returns early when both circles are already hidden so no empty transition starts.
		// circleFadeOut is dereferenced with !!, so callers must pass a view.
		if (circleFadeIn.visibility == View.INVISIBLE && circleFadeOut!!.visibility == View.INVISIBLE) {
			return
		}
		TransitionManager.beginDelayedTransition(type_picker_container)
		circleFadeIn.visibility = View.INVISIBLE
		circleFadeOut!!.visibility = View.INVISIBLE
	}

	private fun setupViewsForAnimations() {
		type_picker_progress.visibility = View.INVISIBLE
		type_picker_director_image.visibility = View.INVISIBLE

		add_type_director.visibility = View.VISIBLE
		add_type_extension.visibility = View.VISIBLE

		add_type_director.isClickable = true
		add_type_extension.isClickable = true

		switch_director_circle_in.visibility = View.VISIBLE
		switch_director_circle_out.visibility = View.VISIBLE

		// A zero duration applies the start state at once: the inner circles are transparent at
		// 1.8x scale, the outer ones transparent at 1x.
		switch_director_circle_in.animate()
				.setDuration(0)
				.alpha(0.0f)
				.scaleX(1.8f)
				.scaleY(1.8f)
				.start()

		switch_director_circle_out.animate()
				.setDuration(0)
				.alpha(0f)
				.scaleX(1f)
				.scaleY(1f)
				.start()

		switch_extension_circle_in.visibility = View.VISIBLE
		switch_extension_circle_out.visibility = View.VISIBLE

		switch_extension_circle_in.animate()
				.setDuration(0)
				.alpha(0.0f)
				.scaleX(1.8f)
				.scaleY(1.8f)
				.start()
		switch_extension_circle_out.animate()
				.setDuration(0)
				.alpha(0f)
				.scaleX(1f)
				.scaleY(1f)
				.start()

		switch_extension_text.visibility = View.VISIBLE
	}

	/**
	 * Shows only one add-type button. The director path also starts a fresh telemetry transaction;
	 * the extension path reuses the id already in SetupModel.
	 */
	private fun revealTypePicker() {
		type_picker.visibility = View.VISIBLE
		if (SetupModel.getInstance().isAddingDirector) {
			add_type_extension.visibility = View.GONE
			sendSystemEventTelemetryData()
		} else {
			add_type_director.visibility = View.GONE
		}
	}

	private fun sendSystemEventTelemetryData() {
		// Every later setup event from this screen carries this transactionId, so it must be set
		// before they are sent.
		SetupModel.getInstance().transactionId = UUID.randomUUID()
		val request = TelemetryUtils.createSystemEventRequest(applicationContext, SetupModel.getInstance().transactionId, null)
		KushHelper.getInstance().sendTelemetryData(request)
	}

	private fun sendPairingSetupEventTelemetryData(deviceType: String?, deviceGuid: String?, operation: SetupEvent.Operation?, status: SetupEvent.Status?, errorCode: String?, errorMessage: String?) {
		val request = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().transactionId, deviceType, deviceGuid,
				operation, status, SetupEvent.EventType.Pairing(), errorCode, errorMessage)
		KushHelper.getInstance().sendTelemetryData(request)
	}


	internal fun sendSuccessPairingSetupEventTelemetryData(deviceType: String?, deviceGuid: String?, operation: SetupEvent.Operation?) {
		sendPairingSetupEventTelemetryData(deviceType, deviceGuid, operation, SetupEvent.Status.Success(), null, null)
	}

	internal fun sendFailedElvisPairingSetupEventTelemetryData(reason: String?) {

		Logger.d(TAG, "sendFailedElvisPairingSetupEvent > checking for the reason: $reason")

		// The failure event records the master's guid, or "" if there is none. The reason is then
		// mapped to a dialog, e.g. "bondingFailedTooMany6" gives exceedingValue 6 for the limit
		// dialog. Reasons not listed, such as "appCancel" and "appTimeout", send telemetry without
		// a dialog.
		val request = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().transactionId, "sativa",
				master?.guid ?: "", SetupEvent.Operation.AddExtension(), SetupEvent.Status.Failure(),
				SetupEvent.EventType.Pairing(), null, reason)

		when (reason) {
			"bondingFailedTooMany5",
			"bondingFailedTooMany6",
			"bondingFailedTooMany7",
			"bondingFailedTooMany8" -> {
				// The last character of the reason is the exceeded switch count
				val exceedingValue = reason?.takeLast(1)?.toInt()
				Logger.d(TAG, "sendFailedElvisPairingSetupEvent > checking for exceedingValue $exceedingValue")
				showMultiwayLimitExceeded(exceedingValue)
			}
			"bondingFailedOver11"       -> showBondingFailedOver()
			"bondingNotFound"           -> showCannotConnectToExtension()
			"bondingFailed"             -> showCannotConnectToExtension()
			"bondingFailedGeneric"      -> showCannotConnectToExtension()
		}

		KushHelper.getInstance().sendTelemetryData(request)
	}

	private fun sendLineSetupEventTelemetryData(status: SetupEvent.Status?, deviceType: String?, deviceGuid: String?, lineGuid: String?) {
		// The line guid is passed as the last argument, the slot the other helpers use for an
		// error message.
		val request = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().transactionId, deviceType, deviceGuid,
				SetupEvent.Operation.Download(), status, SetupEvent.EventType.Lines(), null, lineGuid)
		KushHelper.getInstance().sendTelemetryData(request)
	}

	internal fun sendProvisioningSuccessSetupEventTelemetryData(operation: SetupEvent.Operation, deviceGuid: String?) {
		val request = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().transactionId, "sativa",
				deviceGuid, operation, SetupEvent.Status.Success(), SetupEvent.EventType.Pairing(), null, null)
		KushHelper.getInstance().sendTelemetryData(request)
	}

	private fun sendProvisioningWifiFailedSetupEventTelemetryData(deviceGuid: String?, errorCode: String?, errorMessage: String?) {
		// A null error message is sent as an empty string.
		val request = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().transactionId, "sativa",
				deviceGuid, SetupEvent.Operation.ProvisioningWifi(), SetupEvent.Status.Failure(),
				SetupEvent.EventType.Pairing(), errorCode, errorMessage ?: "")
		KushHelper.getInstance().sendTelemetryData(request)
	}

	private fun sendProvisioningCloudFailedSetupEventTelemetryData(deviceGuid: String?, errorCode: String?, errorMessage: String?) {
		val request = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().transactionId, "sativa",
				deviceGuid, SetupEvent.Operation.ProvisioningCloud(), SetupEvent.Status.Failure(),
				SetupEvent.EventType.Pairing(), errorCode, errorMessage ?: "")
		KushHelper.getInstance().sendTelemetryData(request)
	}


	private fun exitPairing() {
		// If a master exists and an extension scan is running, pairing is cancelled again,
		// "appCancel" is reported and the master's mode is set to "appCancel". onBackPressed still
		// applies its stage check, so in blocked stages the screen stays open.
		DirectorBLEHelper.getInstance().cancelPairing()
		val master = this.master
		if (master != null) {
			if (DirectorBLEHelper.getInstance().isScanningForElvis) {
				DirectorBLEHelper.getInstance().cancelPairing()
				sendFailedElvisPairingSetupEventTelemetryData("appCancel")
			}
			KushHelper.getInstance().setDeviceMode(master?.guid!!, "appCancel", AddDevicesToRoomExitPairingCallback())
		}
		onBackPressed()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		Logger.d(TAG, "onActivityResult - requestCode: $requestCode  resultCode: $resultCode")
		// Turning down Bluetooth or location moves to STAGE_SIX, and leaves the screen only when
		// the room has no master. The return skips the base handler; all other results reach it.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_CANCELED) {
				setCurrentStage(AddDeviceStage.STAGE_SIX)
				if (!roomHasMaster()) {
					goBack()
				}
				return
			}
		} else if (requestCode == REQUEST_ENABLE_LOCATION) {
			if (resultCode == Activity.RESULT_CANCELED) {
				mLocationEnableDenied = true
				setCurrentStage(AddDeviceStage.STAGE_SIX)
				if (!roomHasMaster()) {
					goBack()
				}
				return
			}
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	internal fun showWifiError(tStatusError: String?, eStatusError: String?, deviceUUid: String?) {
		// The cancel button is hidden before the STAGE_SIX check, so it is hidden even when no
		// error is shown.
		runOnUiThread { showCancelButton(false) }

		Logger.d(TAG, "showWifiError: tStatusError-$tStatusError  eStatusError-$eStatusError")
		if (mCurrentStage === AddDeviceStage.STAGE_SIX) {
			return
		}

		// tStatusError selects the dialog and the telemetry kind. "1" and "2" report a wifi
		// failure, while "3" to "5" and any other value report a cloud failure. A null
		// tStatusError matches no code and takes the final branch.
		if (tStatusError.equals("1", ignoreCase = true)) {
			showErrorDialog(R.string.switch_error_communication_title, R.string.switch_error_encryption_failed, R.drawable.add_device_error_connect)
			sendProvisioningWifiFailedSetupEventTelemetryData(deviceUUid, eStatusError, null)
		} else if (tStatusError.equals("2", ignoreCase = true)) {
			// For "2", eStatusError "1066" or "1024" shows the wifi password message. Any other
			// value shows the general wifi message, but only if no error dialog is already held.
			if (eStatusError.equals("1066", ignoreCase = true) || eStatusError.equals("1024", ignoreCase = true)) {
				runOnUiThread { showErrorDialog(R.string.switch_error_communication_title, R.string.wifi_password_failed, R.drawable.add_device_error_connect) }
			} else if (mErrorDialog == null) runOnUiThread { showErrorDialog(R.string.switch_error_communication_title, R.string.switch_status_failed_wifi, R.drawable.add_device_error_connect) }
			sendProvisioningWifiFailedSetupEventTelemetryData(deviceUUid, eStatusError, null)
		} else if (tStatusError.equals("3", ignoreCase = true)) {
			showErrorDialog(R.string.switch_error_communication_title, R.string.switch_status_failed_service_connection, R.drawable.add_device_error_connect)
			sendProvisioningCloudFailedSetupEventTelemetryData(deviceUUid, eStatusError, null)
		} else if (tStatusError.equals("4", ignoreCase = true)) {
			showErrorDialog(R.string.switch_error_communication_title, R.string.switch_status_failed_service_connection, R.drawable.add_device_error_connect)
			sendProvisioningCloudFailedSetupEventTelemetryData(deviceUUid, eStatusError, null)
		} else if (tStatusError.equals("5", ignoreCase = true)) {
			showErrorDialog(R.string.switch_error_communication_title, R.string.switch_status_failed_service_connection, R.drawable.add_device_error_connect)

			try {
				// The decimal code becomes hex for the TLS lookup, e.g. "20" becomes "0x14". A
				// null or non-numeric code throws NumberFormatException here, and then no
				// telemetry is sent.
				val hexEStatusError = "0x" + Integer.toHexString(Integer.valueOf(eStatusError))
				sendProvisioningCloudFailedSetupEventTelemetryData(deviceUUid, eStatusError,
						TLSErrorCodeUtils.getErrorMessage(hexEStatusError))
			} catch (e: NumberFormatException) {
				e.printStackTrace()
			}
		} else {
			showErrorDialog(R.string.switch_error_communication_title, R.string.switch_status_failed_wifi, R.drawable.add_device_error_connect)
			sendProvisioningCloudFailedSetupEventTelemetryData(deviceUUid, eStatusError, null)
		}
	}

	internal fun showErrorDialog(titleId: Int, messageId: Int, iconId: Int) {
		// Safe to call from background callbacks: the dialog is built on the UI thread, and
		// nothing happens once the activity is finishing.
		if (isFinishing) {
			return
		}
		runOnUiThread(ShowErrorDialogRunnable(this, titleId, messageId, iconId))
	}

	/**
	 * Returns the first device in the current space whose type is "sativa", skipping null entries.
	 * mCurrentSpace!! throws if onCreate found no space for the room.
	 */
	internal val master: NoonDevice?
		get() {
			for (device in mCurrentSpace!!.devices) {
				if (device?.type != null) {
					if (device.type == "sativa") {
						return device
					}
				}
			}
			return null
		}

	private fun roomHasMaster(): Boolean {
		return this.master != null
	}

	internal fun showUnableToAddSwitchError() {
		DialogUtils.showMessageDialog(this, R.string.switch_error_communication_title, R.string.switch_status_failed_service_connection,
				Runnable { onBackPressed() })
	}

	internal fun cacheDeviceGuidAndProceedToMultiway(deviceGuid: String?) {
		clearAllPairingState()
		val multiwaySwitchesList = SetupModel.getInstance().devicesInMultiway

		// RESULT_OK is set before the next screen is chosen. On a multiway line, more than 4
		// switches gives the setup error; otherwise the detected dialog gets size - 1, e.g. 3
		// switches gives 2 extensions. Off multiway, exactly one switch opens the intro and any
		// other count opens the summary.
		setResult(Activity.RESULT_OK)
		val multiwayMutex = SetupModel.getInstance().isMultiwayLine
		if (multiwayMutex) {
			if (multiwaySwitchesList.size > 4) {
				showMultiwaySetupUserErrorModal()
			} else {
				showMultiwayDetectedModal(multiwaySwitchesList.size - 1)
			}
		} else if (multiwaySwitchesList.size == 1) {
			startMultiwayIntroActivity()
		} else {
			startMultiwaySummaryActivity()
		}
	}

	private fun createSimulatedDevice(deviceType: String, deviceUuid: String?) {
		clearAllPairingState()
		// Simulated requests are filled by type; any type other than "ernie" or "sativa" is built
		// as "elvis". Only the extension types get a token and a serial.
		val request = NoonDeviceRequest()
		request.guid = deviceUuid
		request.isSimulated = true

		val master = ModelUtils.findMaster(mCurrentSpace)
		Logger.d(TAG, "createDevice: found master ? = ${master == null}")

		val masterId = master?.let { it.guid }
		when (deviceType) {
			"ernie" -> {
				request.name = "Ernie"
				request.type = "ernie"
				request.displayName = "${getString(R.string.switch_extension_without_dimmer)} ${ModelUtils.getNextExtensionCount(mCurrentSpace!!.devices)}"
				request.space = mCurrentRoomUuid
				request.token = "11"
				request.master = masterId
			}
			"sativa" -> {
				request.name = "Sativa"
				request.type = "sativa"
				request.displayName = getString(R.string.switch_director)
				request.space = mCurrentRoomUuid
				request.master = masterId
			}
			else -> {
				request.name = "Elvis"
				request.type = "elvis"
				request.displayName = getString(R.string.switch_extension) + " " + ModelUtils.getNextExtensionCount(mCurrentSpace!!.devices)
				request.space = mCurrentRoomUuid
				request.token = "11"
				request.master = masterId
			}
		}

		if (deviceType.equals("elvis", ignoreCase = true)) {
			request.serial = "EX"
		} else if (deviceType.equals("ernie", ignoreCase = true)) {
			request.serial = "E3"
		}

		// "sativa" finishes at STAGE_FIVE and every other type at STAGE_ELEVEN, both in the create
		// callback and in the match runnable.
		val stageNext = if (deviceType == "sativa") STAGE_FIVE else STAGE_ELEVEN

		onLinesGuidsMatchSuccess = Runnable {
			if (deviceType == "sativa") {
				setCurrentStage(STAGE_FIVE, mDeviceGuid)
			} else {
				setCurrentStage(STAGE_ELEVEN, mDeviceGuid)
			}
		}
		// Listening starts before the create request, so a match that arrives quickly still
		// reaches onGuidsMatch.
		matchingGuidsHelper!!.startListening()

		KushHelper.getInstance().createDevice(request, AddDevicesToRoomCreateSimulatedDeviceCallback(this, deviceType, stageNext))
	}

	/*
	* If subspace exists in setup model, add line guid to subspace lines
	* through the service and in the local model.
	* */
	internal fun addLineToSubspaceIfSubspaceExists(line: NoonLine) {
		// Listening starts even when no subspace is set, so the line's guid match is still
		// awaited.
		matchingGuidsHelper!!.startListening()
		//Add line guid to subspace lines if current subspace exists
		val subspaceGuid = SetupModel.getInstance().currentSubspace
		if (subspaceGuid != null) {
			val space = ModelUtils.findSpaceInCurrentStructure(mCurrentRoomUuid)
			val subspace = ModelUtils.findSubspace(space, subspaceGuid)
			if (subspace != null) {
				if (subspace.lines == null) {
					subspace.lines = ArrayList()
				}
				// The request holds the subspace's existing line guids plus the new one. Only
				// after the service accepts it is the line added to the local model; on failure
				// the local model is left unchanged.
				val subspaceRequest = NoonAlterSpaceRequest()
				val subspaceLines = subspace.lines.map { it.guid }
				subspaceRequest.lines = subspaceLines
				subspaceRequest.lines.add(line.guid)

				KushHelper.getInstance().alterSpace(subspaceGuid, subspaceRequest, object : Callback<NoonSpace> {
					override fun onResponse(call: Call<NoonSpace>, response: Response<NoonSpace>) {
						val struct = NoonModelService.getInstance().getCurrentStructure(this@AddDevicesToRoomActivity)
						NoonModelService.getInstance().alterSubspaceAddLine(struct!!.guid, mCurrentSpace!!.guid, subspaceGuid, line)
					}

					override fun onFailure(call: Call<NoonSpace>, t: Throwable) {
						Logger.e(TAG, "onFailure: Unable to alter subspace lines.")
					}
				})
			}
		}
	}

	internal fun noExtensionFound() {
		// "elvisSyncIssue" is always reported. When a master exists and an extension scan is
		// running, the scan also stops, "appTimeout" is reported (no dialog for that reason) and
		// the master's mode is set. The cannot-connect dialog then shows in every case.
		sendPairingSetupEventTelemetryData("elvis", mDeviceGuid
				?: "", SetupEvent.Operation.AddExtension(), SetupEvent.Status.Failure(), null, "elvisSyncIssue")

		val master = this.master
		if (master != null) {
			val directorBleHelper = DirectorBLEHelper.getInstance()
			if (directorBleHelper.isScanningForElvis) {
				directorBleHelper.stopBluetoothScan()
				sendFailedElvisPairingSetupEventTelemetryData("appTimeout")
				KushHelper.getInstance().setDeviceMode(master?.guid!!, "appTimeout", AddDevicesToRoomNoExtensionFoundCallback())
			}
		}
		showCannotConnectToExtension()
	}

	override fun onGuidsMatch() {
		if (mHandler != null) {
			// Posting to the main-looper handler moves the success step onto the UI thread,
			// whichever thread the helper calls from.
			mHandler!!.post(onLinesGuidsMatchSuccess)
		}
	}

	override fun onGuidsMatchTimeout() {
		// A timeout moves to STAGE_SIX first, so repeated stage calls are dropped, then shows an
		// error whose OK leaves the screen.
		setCurrentStage(AddDeviceStage.STAGE_SIX)
		showUnableToAddSwitchError()
	}

	override fun onListeningToGuidsError() {
		DialogUtils.showServiceErrorDialog(this)
	}

	internal fun startMultiwayIntroActivity() {
		// Passes the device and line guids to the next screen, then finishes so back does not
		// return here.
		val intent = Intent(this, MultiwayIntroActivity::class.java)
		Logger.d(TAG, "EXTRA_LINE_GUID $mLineGuid")
		intent.putExtra("EXTRA_DEVICE_GUID", mDeviceGuid)
		intent.putExtra("EXTRA_LINE_GUID", mLineGuid)
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
		startActivity(intent)
		finish()
	}

	internal fun startMultiwaySummaryActivity() {
		val intent = Intent(this, MultiwaySummaryActivity::class.java)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		Logger.d(TAG, "EXTRA_LINE_GUID $mLineGuid")
		intent.putExtra("EXTRA_LINE_GUID", mLineGuid)
		intent.putExtra("EXTRA_DEVICE_GUID", mDeviceGuid)
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		startActivity(intent)
		finish()
	}

	private fun startFixtureIntroActivity() {
		val intent = Intent(this, IdentifyFixturesIntroActivity::class.java)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		Logger.d(TAG, "EXTRA_LINE_GUID $mLineGuid")
		intent.putExtra("EXTRA_LINE_GUID", mLineGuid)
		intent.putExtra("EXTRA_DEVICE_GUID", mDeviceGuid)
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		startActivity(intent)
		finish()
	}

	internal fun showMultiwayDetectedModal(numOfExtensions: Int) {
		val message = getString(R.string.multiway_detected_message)
		val multiwayMsg: String
		// Counts above 1 use the formatted message with the count; 0 or 1 use the plain message.
		// Either way, OK continues to determineNextActivity.
		if (numOfExtensions > 1) {
			multiwayMsg = applicationContext.getString(R.string.large_multiway_detected_message, numOfExtensions)
		} else {
			multiwayMsg = message
		}
		DialogUtils.showMessageDialog(this, R.string.mulitway_detected, multiwayMsg, R.drawable.multiway_modal, R.string.ok, Runnable { determineNextActivity() })
	}

	private fun determineNextActivity() {
		when {
			// Editing an existing line while adding an extension goes to the summary; every other
			// case goes to fixture identification.
			SetupModel.getInstance().isEditingExistingLine && !SetupModel.getInstance().isAddingDirector -> startMultiwaySummaryActivity()
			else -> startFixtureIntroActivity()
		}
	}

	private fun showMultiwayLimitExceeded(exceedingValue: Int?) {
		val deviceCount = SetupModel.getInstance().devicesInMultiway.size
		val deviceCountFinal = if (deviceCount > 0) deviceCount else 1
		// Example: exceedingValue 6 with 4 switches in multiway gives maxNumber 2. An empty list
		// counts as 1 switch, so it never divides or formats with 0.
		val maxNumber = exceedingValue?.let { it - deviceCountFinal }
		val title = R.string.mulitway_exceeded_error
		val msg = String.format(getApplicationContext().getString(R.string.multiway_exceeded_message_large), maxNumber, deviceCountFinal)
		val errorMessageIcon = R.drawable.dialog_warning
		// OK finishes without setting a result here.
		DialogUtils.showMessageDialog(this, title, msg, errorMessageIcon, R.string.ok, Runnable { finish() })
	}

	private fun showMultiwaySetupUserErrorModal() {
		val title = R.string.mulitway_detected
		val msg = "Please repair your switches, the setup configuration you have used is incorrect."
		val errorMessageIcon = R.drawable.dialog_warning
		// After this error the flow still continues to the next screen through
		// determineNextActivity.
		DialogUtils.showMessageDialog(this, title, msg, errorMessageIcon, R.string.ok, Runnable { determineNextActivity() })
	}

	private fun showCannotConnectToExtension() {
		DialogUtils.showMessageDialog(this,
				R.string.switch_status_extension_not_found_title,
				R.string.switch_status_extension_not_found_msg,
				R.drawable.add_device_error_connect,
				Runnable { onBackPressed() })
	}

	private fun showBondingFailedOver() {
		DialogUtils.showMessageDialog(this, R.string.limit_reached, R.string.extension_max, R.drawable.dialog_warning, Runnable { onBackPressed() })
	}

	/**
	 * Each stage carries the string resource for its header. Director scanning starts at STAGE_ONE
	 * and extension scanning at STAGE_EIGHT; cancels, refusals and timeouts land on STAGE_SIX.
	 */
	enum class AddDeviceStage(@StringRes internal val headerText: Int) {
		STAGE_ONE(R.string.first_connecting_master_msg),
		STAGE_TWO(R.string.second_connecting_master_msg),
		STAGE_THREE(R.string.switch_status_connecting_wifi),
		STAGE_FOUR(R.string.switch_status_connecting_service),
		STAGE_FIVE(R.string.switch_status_connecting_success),
		STAGE_SIX(R.string.switch_status_add_another),
		STAGE_SEVEN(R.string.switch_status_add_pick_type),
		STAGE_EIGHT(R.string.first_connecting_extension_msg),
		STAGE_NINE(R.string.second_connecting_extension_msg),
		STAGE_TEN(R.string.switch_status_connecting_service),
		STAGE_ELEVEN(R.string.extension_switch_status_connecting_success),
		STAGE_TWELVE(R.string.switch_error_unexpected_state)
	}

	companion object {
		private const val REQUEST_ENABLE_BT = 1
		private const val REQUEST_ENABLE_LOCATION = 2
		/**
		 * Milliseconds given to MatchingGuidsHelper; 120000 ms is two minutes.
		 */
		private const val DEVICE_TIMEOUT_DURATION = 120000L
		internal const val CIRCLE_ANIM_DURATION = 2000L
		internal val TAG = Tag.make(AddDevicesToRoomActivity::class.java)
	}

}
