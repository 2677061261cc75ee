/*
 * Lets the user switch night-light mode on or off for one space and edit and save that space's
 * night-light scene levels. onCreate resolves the space from the intent extra and picks the scene
 * whose icon is "scene_night_light"; it finishes at once if there is none. Otherwise it subscribes
 * to model updates, wires the switch, and builds the level list, which activates that scene on the
 * server when it is not already on. Saving sends the adapter's line levels as an alter-scene
 * request. Going back restores the scene and lights-on state recorded at creation, and each model
 * emission swaps in a fresh copy of space.
 */
package co.evbedex.alaska.settings.homeControl

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.LinesFragment.LineLevelAdapter
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterSceneRequest
import co.evbedex.alaska.model.NoonAlterSceneResponse
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonLightLevelRequest
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.BulbType
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.MatchingGuidsHelper
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.loge

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * As the MatchingGuidsHelper callback, the activity closes the progress dialog when the helper
 * reports a match, a timeout or an error, and shows the error dialog on the last two.
 */
class NightLightSceneActivity : SetupBaseActivity(), MatchingGuidsHelper.Callback {

    var space: NoonSpace? = null
    var mNightLightScene: NoonScene? = null
    val TAG: String = Tag.make(NightLightSceneActivity::class.java)
    /**
     * Runs the one-second delayed close after a successful save; onDestroy clears its pending
     * callbacks so that close cannot fire after the activity is gone.
     */
    val mHanlder = Handler()
    var progressDialog: Dialog? = null
    private var errorDialog: Dialog? = null
    /**
     * 30 * 1000 gives 30000 ms, passed to MatchingGuidsHelper as its timeout.
     */
    private val timeoutDuration = 30 * 1000.toLong()
    private var scenesGuidHelper: MatchingGuidsHelper? = null
    private var modelSubscription: Disposable? = null
    private var adapter: LineLevelAdapter? = null
    /**
     * Both values are captured in onCreate, before the level list switches the space to the
     * night-light scene, so applyLastKnownScene can put the previous state back.
     */
    private var lastKnownSpaceLightsOn = false
    private var lastKnownSceneGuid: String? = null
    var structure: NoonStructure? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_night_light_scene)

        subscribeToViperMsg()

        val spaceGuid = intent.getStringExtra("extra_space")
        // The !! throws if no space matches the extra, and the rest of the activity relies on
        // space being non-null.
        space = ModelUtils.findSpace(spaceGuid)!!

        lastKnownSceneGuid = space?.activeScene?.guid
        lastKnownSpaceLightsOn = space?.lightsOn?:false

        val model = NoonModelService.getInstance().model
        structure = ModelUtils.getCurrentStructure(this, model)

        // The scene is chosen by its icon, not by name or guid, and only the first match is used.
        mNightLightScene = space?.scenes?.firstOrNull {it.icon == "scene_night_light"}
        if (mNightLightScene == null) {
            Log.e(TAG, "No Night Light scene exists!")
            // Returning here skips the subscription and helper setup, so onDestroy finds
            // modelSubscription and scenesGuidHelper still null.
            finish()
            return
        }

        subscribeToModelMessages()

        setHeaderTitle(space!!.name)

        setupEnabledSwitch()

        // The adapter must exist before setupNightLightLevelList attaches it to the RecyclerView.
        adapter = LineLevelAdapter(space!!, ModelUtils.getLightLines(space), this, null, 1, false)

        setupNightLightLevelList(mNightLightScene!!)

        // Switch to selected room
        SetupModel.initInstance()
        val setupModel = SetupModel.getInstance()
        setupModel.setCurrentRoomById(spaceGuid)

        // The helper starts listening at creation, and saveNightLightScene starts it again before
        // each save request.
        scenesGuidHelper = MatchingGuidsHelper(this, spaceGuid, timeoutDuration)
        scenesGuidHelper?.startListening()

    }

    override fun onDestroy() {
        super.onDestroy()

        // stopListening is called only while the helper reports it is listening.
        if (scenesGuidHelper?.isListening == true)
            scenesGuidHelper?.stopListening()

        modelSubscription?.dispose()
        mHanlder.removeCallbacksAndMessages(null)

        progressDialog?.dismiss()
        errorDialog?.dismiss()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs on every back press, including the one after a save and the one from the error
        // dialog, so the scene active at creation is re-applied.
        applyLastKnownScene()
        finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    fun saveNightLightScene(view: View) {

        // Save is disabled to block repeat taps and enabled again when the line check fails or
        // when the progress dialog is dismissed.
        val saveButton: Button = findViewById(R.id.saveButton)
        saveButton.isEnabled = false

        // Saving needs at least one line of the space to be "on"; otherwise verifyLineIsOn shows a
        // warning.
        if (!verifyLineIsOn()) {
            val saveButton: Button = findViewById(R.id.saveButton)
            saveButton.isEnabled = true
            return
        }

        val alterRequest = NoonAlterSceneRequest()
        alterRequest.name = mNightLightScene!!.name
        alterRequest.icon = mNightLightScene!!.icon

        val lightLevelList = findViewById<RecyclerView>(R.id.lightLevelList)
        val lineLevelAdapter = lightLevelList.adapter as LineLevelAdapter
        val lines = lineLevelAdapter.getLines()
        lines?.forEachIndexed { index, line ->

            val bulbType = BulbType.findBulbType(line.bulbType)
            val isDimmable = bulbType.isDimmable

            // The == true check treats a null lineState as off.
            val isOn = line.lineState?.equals("on") == true

            val lightLevelData = NoonLightLevelRequest()
            lightLevelData.line = line.guid
            // A dimmable line sends its dimming level, so a level of 40 sends 40 whatever its
            // state; a non-dimmable line sends 100 when "on" and 0 otherwise.
            lightLevelData.value = if (isDimmable) line.dimmingLevel else if (isOn) 100.toLong() else 0.toLong()
            lightLevelData.lineState = line.lineState

            alterRequest.lightLevels.add(lightLevelData)
        }

        showProgressDialog(mNightLightScene!!.name)

        scenesGuidHelper?.startListening()

        KushHelper.getInstance().alterScene(mNightLightScene!!.guid, alterRequest, SimpleCallback<NoonAlterSceneResponse>(KushHelper::alterScene) { isSuccessful, body ->
            runOnUiThread {
                if (!isSuccessful) {
                    showSceneErrorDialog()
                } else {

                    val model = NoonModelService.getInstance()!!
                    // The server's response body is applied to the local model, which may trigger
                    // a new emission to onNext.
                    model.alterScene(space!!.guid, mNightLightScene!!.guid, body)

                    // After 1000 ms the dialog closes and onBackPressed runs, which also
                    // re-applies the last known scene.
                    mHanlder.postDelayed({
                        progressDialog?.dismiss()
                        onBackPressed()
                    }, 1000)
                }
            }
        })
    }

    // #region Enabled Switch

    private fun setupEnabledSwitch() {

        val nightLightEnabledItem = findViewById<SettingsItemView>(R.id.enabledItem)
        val enabledSwitch = nightLightEnabledItem.findViewById<SwitchCompat>(R.id.item_switch)
        // These are the guids of the spaces in night-light mode; a null structure or mode makes
        // the switch start off.
        val spaceGuids = structure?.nightLightMode?.spaces?.toMutableList()?.map {it.guid}
        val spaceIsNightLightEnabled = spaceGuids?.contains(space!!.guid)?:false
        updateSwitch(spaceIsNightLightEnabled)

        // The checked state is set before the listener is attached, so the initial value does not
        // send an alterStructure request.
        enabledSwitch.isChecked = spaceIsNightLightEnabled
        showLevelListAndSaveButton(spaceIsNightLightEnabled)

        enabledSwitch.setOnCheckedChangeListener( object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compound: CompoundButton?, isChecked: Boolean) {
                showLevelListAndSaveButton(isChecked)
                enableNightLightForRoom(isChecked)
            }
        })

        val enabledItem = findViewById<SettingsItemView>(R.id.enabledItem)
        // Tapping anywhere on the row flips the switch, which fires the listener above.
        enabledItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                enabledSwitch.isChecked = !enabledSwitch.isChecked
            }
        })
    }

    private fun showLevelListAndSaveButton(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        // Animates the visibility changes under the root view.
        TransitionManager.beginDelayedTransition(findViewById(R.id.root))

        val levelList = findViewById<RecyclerView>(R.id.lightLevelList)
        levelList.visibility = visibility

        val saveButton = findViewById<Button>(R.id.saveButton)
        saveButton.visibility = visibility

        val levelTitle = findViewById<AppCompatTextView>(R.id.lightLevelTitle)
        levelTitle.visibility = visibility
    }

    /**
     * Builds the new night-light space list from the structure and sends it with alterStructure.
     * nightLightOn is copied unchanged, so only the space list changes.
     */
    private fun enableNightLightForRoom(enabled: Boolean) {

        // get current night light spaces
        val nightLightSpaces: MutableList<String?>? = structure?.nightLightMode?.spaces?.toMutableList()?.map {it.guid}?.toMutableList()

        // With no structure or night-light mode, nothing is sent and a toast reports the error.
        if (nightLightSpaces == null) {
            Log.e(TAG, "Null value encountered when trying to obtain Night Light space guids from structure!")
            Toast.makeText(this, R.string.home_control_settings_night_light_scene_save_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Add/Remove the current space
        if (enabled) {
            nightLightSpaces.add(space!!.guid)
        } else {
            nightLightSpaces.remove(space!!.guid)
        }

        // Update the on/off switch state
        updateSwitch(enabled)

        // Get Spaces for model update
        val spaces = nightLightSpaces.mapNotNull {
            ModelUtils.findSpace(it)
        }

        // Fire kush alterStructure action
        var alterRequest = NoonAlterStructureRequest()
        alterRequest.nightLightOn = structure?.nightLightMode?.enabled
        alterRequest.nightLightSpaces = nightLightSpaces
        KushHelper.getInstance().alterStructure(structure?.guid, alterRequest, SimpleCallback<NoonStructure>(KushHelper::alterScene) { isSuccessful, body ->
            runOnUiThread {
                if (!isSuccessful) {
                    showSceneErrorDialog()
                } else {
                    // The local model is updated only after the server reports success.
                    NoonModelService.getInstance().alterNightLight(structure!!.guid, enabled, ArrayList(spaces))
                }
            }
        })
    }

    /**
     * Only the row text changes here; the switch state is set by its callers.
     */
    private fun updateSwitch(spaceIsNightLightEnabled: Boolean) {
        if (spaceIsNightLightEnabled) {
            val nightLightEnabledItem = findViewById<SettingsItemView>(R.id.enabledItem)
            nightLightEnabledItem.setText(R.string.home_control_settings_night_light_on)
        } else {
            val nightLightEnabledItem = findViewById<SettingsItemView>(R.id.enabledItem)
            nightLightEnabledItem.setText(R.string.home_control_settings_night_light_off)
        }
    }

    // #endregion

    // #region Set a Scene

    private fun setupNightLightLevelList(nightLightScene: NoonScene) {

        // Marks the scene active in the local model before the list is shown.
        updateCurrentLineLevelsWithNightLightScene(space, nightLightScene)

        val lightLevelList = findViewById<RecyclerView>(R.id.lightLevelList)
        lightLevelList.adapter = adapter

        // With reverseLayout true, items are laid out from the bottom of the list upwards.
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        lightLevelList.layoutManager = llm

        // The server is asked to set the scene only when the space shows another active scene or
        // its lights off.
        if (space?.activeScene?.guid != nightLightScene.guid
            || space!!.lightsOn == false) {

            KushHelper.getInstance().setScene(space!!.guid, nightLightScene.guid, true, SimpleCallback<ResponseBody>(KushHelper::setScene) { isSuccessful, errorMessage ->

                runOnUiThread {
                    if (!isSuccessful) {
                        showSceneErrorDialog()
                    } else {

                        val model = NoonModelService.getInstance()!!

                        // On success, the local model records the lights as on and the night-light
                        // scene as active.
                        model.alterLightsOn(space?.guid!!, true)
                        model.alterSpaceActiveScene(space!!.guid, nightLightScene.guid)
                    }
                }
            })
        }
    }

    private fun updateCurrentLineLevelsWithNightLightScene(space: NoonSpace?, scene: NoonScene) {

        val model = NoonModelService.getInstance()!!
        model.alterSpaceActiveScene(space!!.guid, scene.guid)
    }

    private fun verifyLineIsOn(): Boolean {
        // Returns true as soon as any line is "on"; null lines or no "on" line fall through to the
        // dialog and false.
        if (space?.lines?.any { it.lineState == "on" } == true)
            return true

        DialogUtils.showMessageDialog(this,
            R.string.home_control_settings_night_light_scene_error_dialog_title,
            R.string.home_control_settings_night_light_scene_error_dialog_msg,
            R.drawable.dialog_warning
        )

        return false
    }

    // #endregion

    private fun applyLastKnownScene() {
        // If the space had no active scene at creation, nothing is restored.
        if (lastKnownSceneGuid != null) {
            KushHelper.getInstance().setScene(space?.guid, lastKnownSceneGuid, lastKnownSpaceLightsOn, object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // On failure the error is only logged and the local model stays as it is.
                    loge("unable to apple last known scene.")
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Retrofit calls onResponse for any HTTP status, and the model is updated only
                    // if the scene is still found in the space.
                    val scene = ModelUtils.findScene(lastKnownSceneGuid, space)
                    if (scene != null) {
                        val model = NoonModelService.getInstance()!!
                        model.alterLightsOn(space?.guid!!, lastKnownSpaceLightsOn)
                        model.alterSpaceActiveScene(space!!.guid, scene.guid)
                    }
                }
            })
        }
    }

    // #region Progress and Error Dialogs

    private fun showProgressDialog(sceneName: String) {

        val description = getString(R.string.modify_scene_dialog_save, sceneName)
        progressDialog = DialogUtils.showProgressDialog(this, description)

        if (progressDialog != null) {
            // Every path that ends a save dismisses this dialog, whether success, error, timeout
            // or match, so this listener re-enables Save in all of them.
            progressDialog!!.setOnDismissListener({
                val saveButton: Button = findViewById(R.id.saveButton)
                saveButton.isEnabled = true
            })
        }
    }

    fun showSceneErrorDialog() {
        progressDialog?.dismiss()
        // The dialog's action calls onBackPressed, which restores the earlier scene and leaves the
        // screen.
        errorDialog = DialogUtils.showMessageDialog(this,
            R.string.modify_scene_failure_dialog_title,
            R.string.modify_scene_failure_dialog_msg,
            R.drawable.dialog_warning,
            Runnable { onBackPressed() })
    }

    // #endregion

    // #region MatchingGuids

    override fun onGuidsMatch() {
        // A match only closes the dialog; the success callback of alterScene still schedules the
        // exit.
        progressDialog?.dismiss()
    }

    override fun onGuidsMatchTimeout() {
        progressDialog?.dismiss()
        showSceneErrorDialog()
    }

    override fun onListeningToGuidsError() {
        progressDialog?.dismiss()
        showSceneErrorDialog()
    }

    // #endregion

    // #region Model Subscription

    private fun subscribeToModelMessages() {

        // Emissions are observed on the main thread because onNext updates the adapter.
        NoonModelService.getInstance().noonModelObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<NoonModel> {

                override fun onSubscribe(d: Disposable) {
                    modelSubscription = d
                }

                override fun onNext(model: NoonModel) {
                    // Each emission replaces space with the fresh copy when the model still has it.
                    // It relies on space having been set in onCreate.
                    ModelUtils.findSpace(space!!.guid, model)?.let { space = it }
                    // The scene is looked up again from the refreshed space, and the list
                    // refreshes only if one is found.
                    mNightLightScene = ModelUtils.findNightLightScene(space)

                    if (mNightLightScene != null) {
                        updateLineLevels()
                    }
                }

                // Errors and completion are ignored, so after either one the screen stops
                // receiving model updates.
                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
    }

    private fun updateLineLevels() {

        // Replaces the adapter's lines with the refreshed space's light lines and redraws the
        // whole list.
        adapter?.mLines = ModelUtils.getLightLines(space)
        adapter?.notifyDataSetChanged()
    }

    // #endregion
}
