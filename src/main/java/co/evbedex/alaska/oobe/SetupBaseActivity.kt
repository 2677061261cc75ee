/*
 * Base activity for setup screens that wires a shared toolbar and reacts to pushed NoonChange
 * messages. Header title and colour live in fields, so values set before onPostCreate are applied
 * once the toolbar views are found. subscribeToViperMsg listens on the main thread for two cases:
 * an outgoing transfer invite turning ACCEPTED, and structure entries flagged deleted. Either case
 * raises one modal dialog at a time, and confirming it removes the structure from
 * NoonModelService, may push a GRID_VIEW preference, and restarts GridViewActivity. The
 * subscription is disposed in onPause and onStop, and the coroutine scope is cancelled in
 * onDestroy.
 */
package co.evbedex.alaska.oobe

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import co.evbedex.alaska.R
import co.evbedex.alaska.home.GridViewActivity
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.model.NoonCreatePreference
import co.evbedex.alaska.model.NoonField
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.model.NoonPreferenceRequest
import co.evbedex.alaska.mvp.IBaseToolbarView
import co.evbedex.alaska.ui.LocoBaseActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.NoonFieldConstants
import co.evbedex.alaska.utils.Tag

import com.google.gson.internal.LinkedTreeMap

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Delegating CoroutineScope to MainScope gives the activity a main-dispatcher context whose Job is
 * cancelled by cancel() in onDestroy.
 */
abstract class SetupBaseActivity : LocoBaseActivity(), IBaseToolbarView, CoroutineScope by MainScope() {

    protected var toolbar: ViewGroup? = null

    /**
     * When true, onStop finishes the activity, so leaving the screen removes it from the back
     * stack.
     */
    protected var finishOnStop = false

    /**
     * Both the transfer and the access-removed modal share this one reference, and the isShowing
     * checks use it to keep a second dialog from stacking on the first.
     */
    private var mStructureTransferredDialog: AlertDialog? = null
    /**
     * Assigned in onSubscribe; onNext checks isDisposed on it, so messages arriving after onPause
     * or onStop are ignored.
     */
    private var viperSubscription: Disposable? = null

    /**
     * Created lazily by getCoroutineScope.
     */
    private var mCoroutineScope: CoroutineScope? = null

    /**
     * The setter is renamed for the JVM because its default name would clash with the
     * setHeaderTitle(String?) override below.
     */
    @set:JvmName("storeHeaderTitle")
    private var headerTitle: String? = "Noon"
        private set(value) {
            field = value
        }

    /**
     * Renamed for the same clash with setHeaderTitleColor; it defaults to the medium background
     * colour until a screen sets another.
     */
    @set:JvmName("storeHeaderTitleColor")
    private var headerTitleColor = LocoColor.MEDIUM_BACKGROUND.color
        private set(value) {
            field = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate: " + javaClass.toString())
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        // Disposes without clearing the field, so onNext still sees isDisposed and drops late
        // messages; nothing here subscribes again on resume.
        viperSubscription?.dispose()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onPostCreate() - " + javaClass.toString())
        super.onPostCreate(savedInstanceState)
        // Every lookup uses a safe call, so layouts without these toolbar views skip the wiring
        // instead of crashing.
        toolbar = findViewById<ConstraintLayout>(R.id.toolbarItem)
        findViewById<AppCompatTextView>(R.id.actionbar_title)?.setTextColor(headerTitleColor)
        findViewById<AppCompatTextView>(R.id.actionbar_title)?.text = headerTitle
        findViewById<AppCompatImageButton>(R.id.navigation)?.setOnClickListener { onBackPressed() }
        findViewById<AppCompatImageButton>(R.id.navigation)?.isLongClickable = true
        // Returning true consumes the long press, so a normal click does not also fire after
        // onLongbackPressed.
        findViewById<AppCompatImageButton>(R.id.navigation)?.setOnLongClickListener {
            onLongbackPressed()
            true
        }
    }

    public override fun onStop() {
        Logger.d(TAG, "onStop: " + javaClass.toString())
        super.onStop()
        viperSubscription?.dispose()
        viperSubscription = null
        if (finishOnStop) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope Job, which also stops coroutines launched through
        // getCoroutineScope, since that scope shares the same context.
        cancel()
    }

    /**
     * Stores the title so onPostCreate can apply it if the view is not yet present, then updates
     * the view if it already exists.
     */
    override fun setHeaderTitle(title: String?) {
        headerTitle = title
        findViewById<AppCompatTextView>(R.id.actionbar_title)?.text = headerTitle
    }

    override fun setHeaderTitle(stringResId: Int) {
        setHeaderTitle(getString(stringResId))
    }

    override fun setHeaderTitleColor(color: Int) {
        headerTitleColor = color
        findViewById<AppCompatTextView>(R.id.actionbar_title)?.setTextColor(headerTitleColor)
    }

    /**
     * Replaces the back listener set in onPostCreate; when disabled, clicks do nothing and
     * INVISIBLE keeps the button's layout space.
     */
    protected fun enableHomeButton(enable: Boolean) {
        findViewById<AppCompatImageButton>(R.id.navigation).setOnClickListener {
            if (enable) onBackPressed()
        }
        findViewById<AppCompatImageButton>(R.id.navigation).visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    fun setNavigationToExitIcon() {
        // Screens without a navigation button leave the icon untouched.
        if (findViewById<View>(R.id.navigation) == null) {
            return
        }
        val exitIcon = findViewById<ImageButton>(R.id.navigation)
        exitIcon.setImageResource(R.drawable.exit_icon)
    }

    /**
     * The scope is built from this activity's coroutineContext, so its lifetime ends with the
     * cancel() in onDestroy.
     */
    fun getCoroutineScope() : CoroutineScope {
        if (mCoroutineScope == null) {
            mCoroutineScope = CoroutineScope(coroutineContext)
        }
        return mCoroutineScope!!
    }

    open fun subscribeToViperMsg() {
        KushHelper.getInstance().viperObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonChange> {
                    override fun onSubscribe(d: Disposable) {
                        viperSubscription = d
                    }

                    override fun onNext(noonChange: NoonChange) {
                        // Drops messages once the subscription is disposed or the activity is
                        // finishing, so no dialog is raised on a dying screen.
                        if (viperSubscription?.isDisposed() ?: false || isFinishing()) {
                            return
                        }
                        noonChange?.let {
                            if (it.fields == null) {
                                return
                            }

                            val guid: String? = it.guid
                            for (field: NoonField in it.fields) {
                                when (field.name) {
                                    NoonFieldConstants.STATE -> {
                                        // We have a state change update, check if it pertains to an invite we
                                        // are concerned about
                                        val transferInvitation = ModelUtils.findOutgoingInvite(guid)
                                        if (transferInvitation != null && transferInvitation.type == NoonFieldConstants.TRANSFER) {
                                            // Fires only on a real transition: a stored state such
                                            // as PENDING plus an incoming ACCEPTED shows the
                                            // modal, while an ACCEPTED repeated for an invite
                                            // already ACCEPTED does nothing.
                                            if (!field.value.equals(transferInvitation.state) && field.value == NoonFieldConstants.ACCEPTED) {
                                                showStructureTransferedModal(transferInvitation.getStructure().guid)
                                            }
                                        }
                                    }
                                    NoonFieldConstants.STRUCTURES -> {
                                        // The JSON arrives as untyped Gson LinkedTreeMaps, so any
                                        // failed cast lands in the catch and the remaining entries
                                        // of that field are skipped.
                                        try {
                                            val structures: ArrayList<LinkedTreeMap<String, Any?>> = field.value as ArrayList<LinkedTreeMap<String, Any?>>
                                            for (structureMap : LinkedTreeMap<String, Any?> in structures) {
                                                // Entries without a deleted key are ignored; a
                                                // deleted entry whose reason is "transfer" gets the
                                                // transfer modal, and any other reason gets the
                                                // access-removed modal.
                                                if (structureMap.get("deleted") != null) {
                                                    val isDeleted = structureMap.get("deleted") as Boolean
                                                    if (isDeleted == true) {
                                                        val guid = structureMap.get("guid") as String?
                                                        val reason : String? = structureMap.get("reason") as String?
                                                        if (reason != null && reason == "transfer") {
                                                            showStructureTransferedModal(guid)
                                                        } else {
                                                            showStructureAccessRemoveModal(guid)
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            Logger.e(TAG, "onNext: Unable to parse viper message about the structure.")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // After onError the stream ends and this observer gets no further messages.
                    override fun onError(e: Throwable) {
                        Logger.e(TAG, "onError: error listening to viper. " + e?.message)
                    }

                    override fun onComplete() {
                        Logger.d(TAG, "onComplete: subscribeViperObserver.")
                    }
                })
    }

    /**
     * A null guid does nothing, so a dialog for an unparsed structure just closes without
     * navigating.
     */
    private fun handleViperUpdate(structGuidToDelete: String?) {
        if (structGuidToDelete == null) {
            return
        }

        val modelService = NoonModelService.getInstance()
        modelService.deleteStructureAndUpdateCurrentStructure(structGuidToDelete)

        // Reads the current structure again after the deletion and sets it again with the
        // application context.
        val structGuid = modelService.getCurrentStructure()?.guid
        if (structGuid != null) {
            modelService.setCurrentStructure(structGuid, applicationContext)
        }
        deletePreference()
        mStructureTransferredDialog?.dismiss()
        returnGridView()
    }

    /**
     * Raises this modal only if the structure is still in the local model, so an entry already
     * removed is ignored.
     */
    private  fun showStructureAccessRemoveModal(structGuidToDelete: String?) {
        val structToDelete = ModelUtils.findStructure(structGuidToDelete, NoonModelService.getInstance().model)
        structToDelete ?: return

        val message = resources.getString(R.string.no_longer_have_access)
        // If a dialog is already showing, this message is dropped, and its guid is never passed to
        // handleViperUpdate.
        if (mStructureTransferredDialog?.isShowing() ?: false) {
            return
        }
        mStructureTransferredDialog = DialogUtils.showMessageDialog(this, R.string.access_removed,
                message, R.drawable.dialog_warning, R.string.ok) {
            handleViperUpdate(structGuidToDelete)
        }
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing) {
            mStructureTransferredDialog?.show()
        }
    }

    private  fun showStructureTransferedModal(structGuidToDelete: String?) {
        val message = resources.getString(R.string.transfer_message_home_transferred)
        if (mStructureTransferredDialog?.isShowing() ?: false) {
            return
        }
        mStructureTransferredDialog = DialogUtils.showMessageDialog(this, R.string.home_transferred,
                message, R.drawable.dialog_warning, R.string.ok) {
            handleViperUpdate(structGuidToDelete)
        }
        if (!isFinishing) {
            mStructureTransferredDialog?.show()
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing GridViewActivity, and finishAffinity then
     * closes this activity and those below it that share its affinity.
     */
    private fun returnGridView() {
        val i = Intent(this, GridViewActivity::class.java)
        i.putExtra("EXTRA_INTRO", "EXTRA_ACCESS_REMOVED")
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(i)
        finishAffinity()
    }

    /**
     * Builds a GRID_VIEW value with the structure removed and sends it only when it differs from
     * the cached preference.
     */
    private fun deletePreference() {
        val createPreference = NoonCreatePreference()
        createPreference.preferences = ArrayList()
        val newPreference = NoonPreferenceRequest()
        newPreference.key = "GRID_VIEW"
        newPreference.value = ModelUtils.deleteStructureGridViewPreference("")

        val noonPreferences = NoonModelService.getInstance().model.preferences
        val gridViewPreference = if (noonPreferences != null) {
            noonPreferences.find { it?.key == "GRID_VIEW" }
        } else {
            null
        }

        // Skips the network call when the cached value already matches, for example when the
        // structure was never in the grid preference.
        if (newPreference.value == gridViewPreference?.value) {
            Logger.d(TAG, "cleanupPreferences: No need to update preference.")
            return
        }

        // An empty value is never sent, so a cleared preference is left as it is on the server.
        if (newPreference.value.length > 0) {
            createPreference.preferences.add(newPreference)
            KushHelper.getInstance().setPreferences(createPreference, object : Callback<NoonCreatePreference> {
                override fun onResponse(call: Call<NoonCreatePreference>, response: Response<NoonCreatePreference>) {
                    if (!response.isSuccessful) {
                        Logger.e(TAG, "onResponse: Unable to remove old preference.")
                        return
                    }
                    val updatedPreference = NoonPreference()
                    updatedPreference.key = "GRID_VIEW"
                    updatedPreference.value = newPreference.value
                    // The local model is updated only after a successful response, so on failure
                    // the cache keeps the old value.
                    NoonModelService.getInstance().alterPreference(updatedPreference)
                }

                override fun onFailure(call: Call<NoonCreatePreference>, t: Throwable) {
                    Logger.e(TAG, "onFailure: Unable to remove old preference.")
                }
            })
        }
    }

    companion object{

        /**
         * Log tag shared by every Logger call in this class.
         */
        internal val TAG = Tag.make(SetupBaseActivity::class.java)
    }
}
