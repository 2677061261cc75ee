/*
 * Decides where the user goes after the splash screen, based on the service status and the account
 * state. onCreate shows the splash, registers a local broadcast receiver, reads an email and token
 * from the launch URI query, and then checks KushHelper's status. handleKushReady is the single
 * gate that every path re-enters: the receiver, onCreate, a delayed retry in onResume, and
 * successful child results in onActivityResult. It applies, in order, the grid check, the service
 * status, the forced upgrade, login, email verification, and finally showGrid. The flags
 * isGridShowing, authenticating, verifying and isForceUpgradeBeingShown make repeated entries
 * return instead of launching screens twice.
 */
package co.evbedex.alaska.home

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.KushStatus
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.AccountActivity
import co.evbedex.alaska.oobe.AccountVerifyGateActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.telemetry.TelemetryUtils
import co.evbedex.alaska.ui.LocoBaseActivity
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.TaskUtils
import co.evbedex.alaska.utils.Tag

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * this is a pseudo-mediator.
 * it checks to see if kush is up and if so decides which "home" to take user to
 */
@Suppress("MemberVisibilityCanBePrivate")
class HomeActivity : LocoBaseActivity(), CoroutineScope by MainScope() {

    /* child view of mediator */
    private var viewId: Int = 0

    /**
     * Set when the upgrade dialog is queued and never cleared here, so handleKushReady returns
     * early for the rest of this activity's life.
     */
    private var isForceUpgradeBeingShown: Boolean = false
    /**
     * True from the moment showGrid starts. onCreate, onResume, onNewIntent, onDestroy and
     * sign-out clear it so handleKushReady can launch the grid again. onBackPressed also uses it
     * to choose between finishing and going to the launcher.
     */
    internal var isGridShowing: Boolean = false
    /**
     * True while AccountActivity is out for a result. onActivityResult clears it for the
     * AUTHENTICATE request.
     */
    private var authenticating: Boolean = false
    private var verifying: Boolean = false
    /**
     * Taken from the "hack-verify" extra of the verify gate's result. When true, handleKushReady
     * goes on to the grid even if the model's email is not marked valid.
     */
    private var hackVerify: Boolean = false

    /**
     * Set in onCreate; sendStartTimeTelemetry reports the milliseconds elapsed since then.
     */
    private var startTime: Long = 0

    private val isGrid: Boolean
        get() = this.isGridShowing

    /**
     * Filled from the launch URI in checkIntentForHomeTransfer and forwarded to AccountActivity
     * and GridViewActivity. showGrid clears it once the grid is launched for existing leases.
     */
    internal var email: String? = null
    internal var token: String? = null

    /**
     * Created in onCreate, so it is bound to the main thread's Looper. It carries the delayed
     * retry and the model and grid work that is posted back from coroutines and callbacks.
     */
    internal var handler: Handler? = null

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy. READY and
     * sign-out work is moved onto the UI thread here, and goToVerifyGate does its own
     * runOnUiThread.
     */
    private val kushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action

            if (BuildUtils.isDebug()) {
                Log.d(TAG, "onReceive kushReceiver: " + intent.action!!)
            }

            if (action == KushStatus.READY.status) {
                runOnUiThread(Runnable { handleKushReady() })
            } else if (action == KushStatus.FAIL.status) {
                handleKushFail()
            } else if (action == "KUSH_SIGN_OUT") {
                // Sign-out recreates the model service (cleanup before init) and returns to the
                // splash. It clears the grid flag so handleKushReady is not cut short. Because the
                // user is now logged out, handleKushReady starts AccountActivity unless one is
                // already out.
                runOnUiThread {
                    // force a new noon model to get created
                    NoonModelService.cleanup()
                    NoonModelService.init()

                    setContentView(R.layout.activity_splash)
                    isGridShowing = false
                    /* off we go to authenticate again */
                    val splash = findViewById<AppCompatImageView>(R.id.logo)
                    splash?.animate()
                            ?.alpha(1.0f)
                            ?.setDuration(500)
                            ?.start()
                    TaskUtils.excludeOthers(this@HomeActivity, HomeActivity::class.java)
                    handleKushReady()
                }

            } else if (action == "AUTHENTICATE") {
                // nothing to do here
            } else if (action == "VERIFY_GATE") {
                goToVerifyGate()
            }
        }
    }

    /**
     * Kept so handleKushFail can skip showing a second error dialog while one is visible.
     */
    private var mServiceUnavailable: AlertDialog? = null

    /**
     * Records the layout id in viewId before delegating.
     */
    override fun setContentView(layoutResID: Int) {
        this.viewId = layoutResID
        super.setContentView(viewId)
    }

    /**
     * Returns early while the service-error dialog is showing. showKushServiceUnavailable also
     * skips if the network dialog is up.
     */
    fun handleKushFail() {
        if (mServiceUnavailable != null && mServiceUnavailable!!.isShowing) {
            return
        }

        Log.e(TAG, "could not start Kush")
        showKushServiceUnavailable()
    }

    /**
     * Each guard returns early, so calling this repeatedly from broadcasts, lifecycle callbacks
     * and results launches at most one screen. A NOT_READY status simply waits for the READY
     * broadcast.
     */
    fun handleKushReady() {
        if (isGrid) {
            Log.d(TAG, "handleKushReady - grid started")
            return
        }

        if (KushHelper.getInstance().kushStatus === KushStatus.FAIL) {
            Log.d(TAG, "handleKushReady - kush Fail")
            handleKushFail()
            return
        }
        if (KushHelper.getInstance().kushStatus === KushStatus.NOT_READY) {
            Log.d(TAG, "handleKushReady - kush NOT ready")
            return
        }

        if (this@HomeActivity.isForceUpgradeBeingShown) {
            return
        }

        if (KushHelper.getInstance().requiredVersion > 1) {
            // the installed version is too old: force the user to upgrade from the store
            Log.e(TAG, "version is bad")
            isForceUpgradeBeingShown = true
            runOnUiThread {
                Log.d(TAG, "upgrade!")
                // The button opens this package's store listing through a market URI. If no app
                // handles it, the exception is swallowed and the activity still finishes.
                DialogUtils.showMessageDialog(this, R.string.force_upgrade_title, R.string.force_upgrade_text, R.drawable.dialog_warning, R.string.force_upgrade_button, Runnable {
                    val uri = Uri.parse("market://details?id=$packageName")
                    val i = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        startActivity(i)
                    } catch (anfe: ActivityNotFoundException) {
                    }

                    TaskUtils.excludeOthers(this, null)
                    finish()
                })
            }
            return
        }

        if (KushHelper.getInstance().isLoggedIn) {
            val model = NoonModelService.instance.model
            // A null model, a null user or a null emailValid all count as unverified, because only
            // a literal true passes the test below.
            val isValidEmail = model?.user?.emailValid

            if (isValidEmail != true && !hackVerify) {
                goToVerifyGate()
            } else {
                runOnUiThread {
                    Log.d(TAG, "ready for home")

                    // showGrid suspends, so it runs in a coroutine on this activity's MainScope
                    // context; cancel() in onDestroy stops it.
                    CoroutineScope(coroutineContext).launch {
                        showGrid()
                    }
                }
            }
        } else if (!authenticating) {
            val i = Intent(this, AccountActivity::class.java)
            i.putExtra("EXTRA_TOKEN", token)
            i.putExtra("EXTRA_EMAIL", email)
            // The flag is set after launching, so later calls log "already authenticating" until
            // onActivityResult clears it.
            startActivityForResult(i, AUTHENTICATE)
            authenticating = true
        } else {
            Log.d(TAG, "already authenticating")
        }
    }

    /**
     * Runs on the UI thread. The verifying flag ensures only one verify gate is started until its
     * result comes back.
     */
    fun goToVerifyGate() {
        runOnUiThread {
            if (!verifying) {
                verifying = true

                val i = Intent(applicationContext, AccountVerifyGateActivity::class.java)
                startActivityForResult(i, VERIFY_GATE)
            } else {
                Log.d(TAG, "already verifying")
            }
        }
    }

    /**
     * The receiver is registered before the status check, so a status change that follows the
     * check is still delivered. The URI is parsed before handleKushReady so that email and token
     * are ready when AccountActivity starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // get start time
        startTime = System.currentTimeMillis()
        handler = Handler()

        setContentView(SPLASH_LAYOUT)
        isGridShowing = false

        val i = IntentFilter(KushStatus.READY.status)
        i.addAction(KushStatus.FAIL.status)
        i.addAction("KUSH_SIGN_OUT")
        i.addAction("AUTHENTICATE")
        i.addAction("VERIFY_GATE")
        i.addAction("KUSH_SIGN_OUT")

        LocalBroadcastManager.getInstance(this).registerReceiver(kushReceiver, i)

        checkIntentForHomeTransfer()

        when (KushHelper.getInstance().kushStatus) {
            KushStatus.READY -> {
                Log.d(TAG, "onCreate: Kush already ready")
                handleKushReady()
            }
            KushStatus.FAIL -> {
                Log.d(TAG, "onCreate: Kush already ready")
                handleKushFail()
            }

            else -> Log.d(TAG, "onCreate: Kush not ready")
        }
    }

    /**
     * cancel() stops this activity's MainScope coroutines, including an in-flight showGrid.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel()
        isGridShowing = false

        LocalBroadcastManager.getInstance(this).unregisterReceiver(kushReceiver)
    }

    /**
     * onResume also runs right after onCreate, so the first launch gets an immediate check and
     * another one 2500 ms later. Because this resets the splash and clears the grid flag, coming
     * back to this activity re-runs the whole check after 2.5 s. For a logged-in, verified user
     * that launches the grid again.
     */
    override fun onResume() {
        super.onResume()
        setContentView(SPLASH_LAYOUT)
        checkIntentForHomeTransfer()
        isGridShowing = false

        handler?.postDelayed({
            handleKushReady()
        }, 2500L)

    }

    override fun shouldClear(): Boolean {
        Log.d(TAG, "don't clear")
        return false
    }

    /**
     * The flag is set before the suspending fetch, so a second call returns at once. If the model
     * is null or has no leases, a default structure is created. Otherwise the invitations are
     * fetched first, and the model updates and grid launch are posted to the main handler.
     */
    internal suspend fun showGrid() {
        if (isGrid) {
            return
        }

        isGridShowing = true
        val model: NoonModel? = KushHelper.getInstance().getNoonModelAsync()
        val leases = model?.leases

        if (model == null || leases == null || leases.size == 0) {
            createNewStructure()
        } else {
            getAllStructureOutgoingInvitations()

            handler?.post {
                sendStartTimeTelemetry()

                NoonModelService.instance.alterUser(model.user, null, null, null, null, null)
                NoonModelService.instance.alterLeases(model.leases as ArrayList<NoonLease>)
                NoonModelService.instance.orderLeases(this)

                /* if the current structure is not set, set it to the 1st one */
                val currentStructureStoredGuid = NoonModelService.instance.getCurrentStructureStoredGuid(this)
                // Example: the leases hold structures A and B and the stored guid is C. find
                // returns null, so the current structure is reset to A, the first lease. An empty
                // or null stored guid is reset the same way.
                val lease = model.leases?.find { noonLease -> noonLease.structure.guid == currentStructureStoredGuid }

                if (currentStructureStoredGuid == null || currentStructureStoredGuid.isEmpty() || lease == null) {
                    /* set or fix the stored structure to the 1st */
                    NoonModelService.instance.setCurrentStructure(model.leases[0].structure.guid, this)
                }

                NoonModelService.instance.alterLinesInStructure(model)

                val i = Intent(this@HomeActivity, GridViewActivity::class.java)
                i.putExtra("EXTRA_TOKEN", token)
                i.putExtra("EXTRA_EMAIL", email)
                // With SINGLE_TOP plus CLEAR_TOP, an existing GridViewActivity in the task has the
                // activities above it cleared and gets this intent through onNewIntent.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)

                // Clearing these means a later pass, such as the onResume retry, does not forward
                // the same email and token again.
                this@HomeActivity.intent.removeExtra("EXTRA_TOKEN")
                this@HomeActivity.intent.removeExtra("EXTRA_EMAIL")
                this@HomeActivity.token = null
                this@HomeActivity.email = null
            }
        }
    }

    private val currentStructure: String?
        get() {
            val settings = getSharedPreferences("ALASKA_PREFS", 0)
            return settings.getString("CurrentStructure", "")
        }

    /**
     * A null structure passes a null guid through to the model service.
     */
    internal fun setCurrentStructure(structure: NoonStructure?) {
        NoonModelService.instance.setCurrentStructure(structure?.guid, this)
    }

    /**
     * While the grid is showing, Back sends the user to the launcher and leaves this task in the
     * background instead of finishing it.
     */
    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed")

        if (!isGrid) {
            super.onBackPressed()
            this.finish()
        } else {
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_HOME)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
        }
    }

    /**
     * A cancel from either child finishes this activity, and a cancel is not RESULT_OK, so
     * handleKushReady is not re-entered. hackVerify is read from the verify gate's data whatever
     * the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult ")
        if (requestCode == AUTHENTICATE) {
            authenticating = false
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            }
        } else if (requestCode == VERIFY_GATE) {
            verifying = false

            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            }

            hackVerify = data?.getBooleanExtra("hack-verify", false) ?: false
        }

        if (resultCode == Activity.RESULT_OK) {
            handleKushReady()
        }
    }

    /**
     * Replacing the intent lets the onResume that follows parse the new URI. Clearing the flag
     * lets handleKushReady launch the grid again.
     */
    override fun onNewIntent(newIntent: Intent) {
        Log.d(TAG, "onNewIntent")

        super.onNewIntent(newIntent)
        intent = newIntent

        isGridShowing = false
    }

    /**
     * Fetches the model again only when the service is READY and the user is logged in.
     */
    override fun networkConnectionEstablished(status: Int) {
        if (KushHelper.getInstance().kushStatus == KushStatus.READY && KushHelper.getInstance().isLoggedIn) {
            KushHelper.getInstance().fetchModel(null)
        }
    }

    override fun finish() {
        Log.d(TAG, "finish")
        super.finish()
    }

    /**
     * The new structure gets the default home name and the DEFAULT icon. On success the grid is
     * started even if the body is null. On failure the error is only logged and isGridShowing
     * stays true, so handleKushReady will not retry until onResume or onNewIntent clears it.
     */
    private fun createNewStructure() {
        val body = NoonCreateNewStructureRequest()
        body.name = resources.getString(R.string.default_home_name)
        body.icon = HomeType.DEFAULT.type

        KushHelper.getInstance().createStructure(body, object : Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                if (response.isSuccessful) {

                    handler?.post {
                        response.body()?.let {
                            setCurrentStructure(it)

                            /* copy to the new model */
                            NoonModelService.instance.createStructure(it)

                            /* update positions */
                            NoonModelService.instance.updateStructurePositions(this@HomeActivity)
                        }

                        val i = Intent(this@HomeActivity, GridViewActivity::class.java)
                        i.putExtra("EXTRA_TOKEN", token)
                        i.putExtra("EXTRA_EMAIL", email)
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                    }
                }
            }

            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Log.e(TAG, "onFailure: unable to create default structure.")
            }
        })
    }

    private fun checkIntentForHomeTransfer() {
        intent?.data?.let {
            val split = it.query.toString().split("&", limit = 2)
            var validEmailFound = false

            if (split.isNotEmpty() && split[0] != "null") {
                email = split[0].split("=", limit = 2).getOrNull(1)
                token = split.getOrNull(1)?.split("=", limit = 2)?.getOrNull(1)

                // an email is recognised by containing '@' or '.'
                val looksLikeEmail = email?.any { c -> c == '@' || c == '.' } ?: false

                // the email and token may arrive in either order; correct the order here
                if (!looksLikeEmail && email != null && token != null) {
                    val tempEmail = email
                    email = token
                    token = tempEmail
                }

                // looksLikeEmail was computed before any swap, so a swapped pair is accepted by
                // the second test on the new email.
                if (looksLikeEmail || (email != null && email!!.any { c -> c == '@' || c == '.' })) {
                    validEmailFound = true
                }

                if (!validEmailFound) {
                    if (BuildUtils.isDebug()) {
                        Log.e(TAG, "onCreate: Could not find suitable email in query URI")
                    }
                }
            }
        }

        // The data and extras are cleared so the next onResume does not parse them again. The
        // email and token fields keep their values.
        intent?.data = null
        intent?.replaceExtras(Bundle())
    }

    /**
     * Reports the milliseconds from onCreate to the grid launch, with a fresh random UUID for each
     * event.
     */
    internal fun sendStartTimeTelemetry() {
        val time = System.currentTimeMillis() - startTime
        val systemEvent = TelemetryUtils.createSystemEventRequest(this,
                UUID.randomUUID(), time)
        KushHelper.getInstance().sendTelemetryData(systemEvent)
    }

    private fun showKushServiceUnavailable() {
        if (isNetworkDialogShowing()) {
            return
        }

        mServiceUnavailable = DialogUtils.showServiceErrorDialog(this)
        mServiceUnavailable?.let { if (!it.isShowing) it.show() }
    }

    /**
     * Uses the current structure as stored at this moment, which is before showGrid corrects a
     * missing one, and the guid may be null. A null result leaves the model untouched. Otherwise
     * each invitation is copied, with a stub structure holding only the guid.
     */
    internal suspend fun getAllStructureOutgoingInvitations() {
        val list = arrayListOf<NoonOutgoingInvitation>()
        val currentStructure = NoonModelService.instance.getCurrentStructure()

        val outgoingInvitations = withContext(coroutineContext) {
            KushHelper.getInstance().queryStructureOutgoingInvitationsAsync(currentStructure?.guid)
        }

        if (outgoingInvitations != null) {
            outgoingInvitations.forEach {
                val struct = NoonStructure()
                struct.guid = currentStructure?.guid

                val outgoing = NoonOutgoingInvitation()
                outgoing.state = it.state
                outgoing.type = it.type
                outgoing.guid = it.guid
                outgoing.structure = struct
                list.add(outgoing)
            }

            NoonModelService.instance.setStructureOutgoingInvitations(list)
        }
    }


    companion object {

        private val GRID_LAYOUT = R.layout.home_wrapper
        private val SPLASH_LAYOUT = R.layout.activity_splash


        internal val TAG = Tag.make(HomeActivity::class.java)
        /**
         * Request codes 13174 and 23174 (VERIFY_GATE adds 10000) tell the two child results apart
         * in onActivityResult.
         */
        private val AUTHENTICATE = 13174
        private val AUTH_PREFS = "ALASKA_AUTH_PREFS"
        private val EMAIL = "Email"
        private val VERIFY_GATE = AUTHENTICATE + 10000
    }
}
