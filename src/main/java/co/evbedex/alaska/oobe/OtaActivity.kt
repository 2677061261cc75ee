/*
 * Drives the OTA update step of room setup for the current room taken from SetupModel, and moves
 * on to ReviewScenesActivity when it is done, skipped or failed. onCreate builds an OtaViewModel,
 * binds it to the layout, and wires its Outputs callbacks before setupOta picks a path. The path
 * depends on the "ota-setup" feature flag and on whether devices need an update or deploy. The
 * view model is registered with OtaHelper.OtaTracker and cleared again in cleanup, and a
 * one-minute fallback may retry the master device's timer. Setup telemetry events are sent along
 * the way through three overloads.
 */
package co.evbedex.alaska.oobe

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.viewpager.widget.ViewPager

import co.evbedex.alaska.R
import co.evbedex.alaska.databinding.ActivityOtaBinding
import co.evbedex.alaska.home.NoonPageIndicator
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.OtaHelper
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.mvvm.BaseViewModelActivity
import co.evbedex.alaska.oobe.ui.OtaPagerAdapter
import co.evbedex.alaska.oobe.viewmodels.OtaViewModel
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.telemetry.TelemetryUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.OtaUtils
import co.evbedex.alaska.utils.Tag

class OtaActivity : BaseViewModelActivity<OtaViewModel>() {
    /**
     * Holds at most the one delayed retry posted by timeout; cleanup clears it when the activity
     * is destroyed.
     */
    private val retryHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        subscribeToViperMsg()

        // The same room uuid feeds both the view model and the later findSpace lookup, so both
        // work on one space.
        val room = SetupModel.getInstance().currentRoom
        viewModel = OtaViewModel(
            applicationContext,
            room.uuid
        )
        val binding = DataBindingUtil.setContentView<ActivityOtaBinding>(this, R.layout.activity_ota)
        binding.viewModel = this@OtaActivity.viewModel
        // Outputs is assigned before setupOta starts any OTA calls, so callbacks from the view
        // model have a target from the start.
        viewModel.outputs = (object : OtaViewModel.Outputs {
            override fun startReviewScenesActivity() {
                startActivity(
                    Intent(
                        applicationContext,
                        ReviewScenesActivity::class.java
                    )
                )
            }

            override fun displayErrorDialogAndGoHome() {
                showErrorDialog()
            }
        })
        setupPagerAdapter()
        // Must run after setupPagerAdapter, because the dot count is read from the pager's adapter
        // and falls back to 1 when there is none.
        setupPageIndicator()
        findViewById<TextView>(R.id.setupNewRoom).setOnClickListener {
            goToHomeActivity()
        }
        // findSpace may return null; setupOta still runs, but with a null room no retry timer is
        // scheduled.
        setupOta(ModelUtils.findSpace(room.uuid))
        enableHomeButton(false)
        this.setHeaderTitle(R.string.ota_activity_title)
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    private fun setupOta(room: NoonSpace?) {
        OtaHelper.OtaTracker.setCallback(viewModel)
        val TAG = Tag.make(OtaActivity::class.java)
        val userAllow = KushHelper.getInstance().hasFeature("ota-setup")
        Log.d(TAG, "Setting up OTA")
        Log.d(TAG, "User feature flag setting is set to: $userAllow")
        // The CollectData argument resolves to the most specific overload, so this event is sent
        // with no device.
        sendSetupEventTelemetry(
            status = SetupEvent.Status.Success(),
            operation = SetupEvent.Operation.CollectData()
        )
        // With the flag off, no OTA work starts and the user goes straight to scene review; this
        // activity is not finished.
        if (!userAllow) {
            startActivity(
                Intent(
                    applicationContext,
                    ReviewScenesActivity::class.java
                )
            )
        } else if (viewModel.sativasRequireUpdateOrDeploy()
            || OtaUtils.spaceIsUpdatingSativas(room)
        ) {
            // Deploy, download and deployment check are started in this order, all on the view
            // model.
            viewModel.initiateOtaDeploy()
            viewModel.initiateOtaDownload()
            viewModel.checkForDeployment()
            // The fallback is armed only when no time-left text has been produced yet and the room
            // is known.
            if (viewModel.timeLeftText.get() == null && room != null) {
                timeout(room)
            }
        } else {
            // This call uses the one-argument overload, so the success event is tagged as a
            // Download operation.
            sendSetupEventTelemetry(SetupEvent.Status.Success())
            // The earlier listener that finished the app is replaced here, so tapping this view no
            // longer leaves setup.
            findViewById<TextView>(R.id.setupNewRoom)
                .setOnClickListener { /* no-op */ }
            viewModel.showNextButton()
        }
    }

    /**
     * Initiates a timer that retries the master device's update timer on timeout.
     */
    private fun timeout(room: NoonSpace) {
        // retryHandler runs on the main thread; cleanup removes what it still holds.
        val master = ModelUtils.findMaster(room)
        val guid = master?.guid
        val runnable = Runnable {
            // Conditions are checked again when the runnable fires; if text appeared meanwhile or
            // no master guid was found, nothing happens.
            if (viewModel.timeLeftText.get() == null && room != null && guid != null) {
                viewModel.onRetryUpdateTimer(guid)
            }
        }
        if (room != null) {
            // 1000 × 60 = 60000 ms, a single one-minute shot that is not reposted.
            retryHandler.postDelayed(runnable, (1000 * 60).toLong())
        }
    }

    private fun setupPagerAdapter() {
        findViewById<ViewPager>(R.id.pager).adapter =
            OtaPagerAdapter(this, viewModel)
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                findViewById<NoonPageIndicator>(R.id.indicator).setCurrentItem(position)
            }
        })
    }

    private fun setupPageIndicator() {
        findViewById<NoonPageIndicator>(R.id.indicator)
            .orientation = LinearLayout.HORIZONTAL
        findViewById<NoonPageIndicator>(R.id.indicator)
            .setFillColor(LocoColor.PRIMARY.color)
        findViewById<NoonPageIndicator>(R.id.indicator)
            .setCount(findViewById<ViewPager>(R.id.pager).adapter?.count ?: 1)
        findViewById<NoonPageIndicator>(R.id.indicator)
            .setCurrentItem(0)
    }

    private fun showErrorDialog() {
        // Sends a Failure event and then shows the dialog; its confirm action continues to scene
        // review instead of aborting.
        Log.d(Tag.make(OtaActivity::class.java), "DEVICE Update Failed - Now moving on to scene review activity")
        sendSetupEventTelemetry(
            status = SetupEvent.Status.Failure()
        )
        DialogUtils.showOtaErrorDialog(
            this,
            R.string.ota_dialog_error_title,
            R.string.ota_dialog_error_message,
            R.drawable.dialog_warning
        ) { startActivity(Intent(applicationContext, ReviewScenesActivity::class.java)) }
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanup()
    }

    private fun cleanup() {
        // A null token removes every pending runnable and message of this handler, including the
        // retry.
        retryHandler.removeCallbacksAndMessages(null)
        // Unregisters the view model so the shared tracker no longer reports to a destroyed
        // screen.
        OtaHelper.OtaTracker.setCallback(null)
        viewModel.stopTimer()
    }

    private fun sendSetupEventTelemetry(status: SetupEvent.Status) {
        val model = SetupModel.getInstance()
        val room = ModelUtils.findSpace(model.currentRoom.uuid)

        // Reports the first device of type "sativa" in the current room, or null when the room or
        // device is missing.
        val sativa = room?.devices?.firstOrNull { it.type == "sativa" }

        // The operation is always Download here; callers choose only the status.
        val event = TelemetryUtils.createSetupEventRequest(
            transactionId = SetupModel.getInstance().transactionId,
            device = sativa,
            operation = SetupEvent.Operation.Download(),
            status = status,
            SetupEvent.EventType.Pairing(),
            null
        )
        KushHelper.getInstance().sendTelemetryData(event)
    }

    /**
     * Same lookup as the one-argument form, but with the caller's operation; a CollectData
     * argument is routed to the next overload instead.
     */
    private fun sendSetupEventTelemetry(status: SetupEvent.Status, operation: SetupEvent.Operation) {
        val model = SetupModel.getInstance()
        val room = ModelUtils.findSpace(model.currentRoom.uuid)

        val sativa = room?.devices?.firstOrNull { it.type == "sativa" }

        val event = TelemetryUtils.createSetupEventRequest(
            transactionId = SetupModel.getInstance().transactionId,
            device = sativa,
            operation = operation,
            status = status,
            SetupEvent.EventType.Pairing(),
            null
        )
        KushHelper.getInstance().sendTelemetryData(event)
    }

    /**
     * No room lookup is done here, so these events always carry a null device.
     */
    private fun sendSetupEventTelemetry(status: SetupEvent.Status, operation: SetupEvent.Operation.CollectData) {
        val event = TelemetryUtils.createSetupEventRequest(
            transactionId = SetupModel.getInstance().transactionId,
            device = null,
            operation = operation,
            status = status,
            SetupEvent.EventType.Pairing(),
            null
        )
        KushHelper.getInstance().sendTelemetryData(event)
    }

    private fun goToHomeActivity() {
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity.
        finishAffinity()
    }
}
