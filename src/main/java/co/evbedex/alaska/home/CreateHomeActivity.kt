/*
 * Runs the setup screen where the user names a new home. On start it captures the current
 * structure and fetches the user's leases, so their structure names can be checked for duplicates.
 * Next creates the structure on the server through KushHelper, records it in NoonModelService,
 * makes it current and opens SelectHomeIconActivity. Once mCreatedStructure is set, Next renames
 * that same structure instead of creating another one. Back deletes it locally and on the server,
 * restores the earlier current structure and exits the task.
 */
package co.evbedex.alaska.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.Tag

import java.time.ZoneId

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateHomeActivity : SetupBaseActivity() {

    private lateinit var mNext : Button

    /**
     * Created at the end of onCreate; the create and rename callbacks post their model and
     * navigation work through it, so they rely on onCreate having finished.
     */
    lateinit var mHandler : Handler
    private lateinit var mHomeName : String
    /**
     * Captured in onCreate before anything changes, so onBackPressed can make it current again
     * after a created structure is discarded.
     */
    private var mPreviousStructure : NoonStructure? = null
    /**
     * Stays null until the server confirms a create. After that it makes Next rename instead of
     * create, and makes back delete it.
     */
    var mCreatedStructure : NoonStructure? = null

    /**
     * Stops repeated taps on Next from sending a second create request. Both create callbacks
     * clear it, so a failed attempt can be retried.
     */
    private var mCreateInFlight = false

    lateinit var mNoonModel : NoonModel

    /**
     * Stays empty until queryUserLeases answers. Until then, or if that call fails, validation
     * only rejects blank names.
     */
    private var structures: List<NoonStructure> = ArrayList()

    private lateinit var mErrorText : TextView

    companion object {
        val TAG: String = Tag.make(CreateHomeActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the system is restoring this activity. super.onCreate must still
        // be called before the whole task is closed rather than resuming setup mid-flow.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_home)
        subscribeToViperMsg()

        setHeaderTitle(R.string.setup)

        mNoonModel = NoonModelService.getInstance().model
        mPreviousStructure = NoonModelService.getInstance().getCurrentStructure()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mErrorText = findViewById(R.id.error_text) as TextView

        val editHomeName = findViewById<EditText>(R.id.enter_home)
        // Limits the name to the basic-character filter and at most 18 characters.
        editHomeName.filters = arrayOf(DialogUtils.getBasicCharactersFilter(), InputFilter.LengthFilter(18))

        // Focus and the keyboard are requested 100 ms later, once the field has had a chance to be
        // attached and laid out.
        findViewById<EditText>(R.id.enter_home).postDelayed(
                Runnable {
                    findViewById<EditText>(R.id.enter_home).requestFocus()
                    imm.showSoftInput(findViewById<EditText>(R.id.enter_home), 0)
                },
                100)

        findViewById<EditText>(R.id.enter_home).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // On Done, an invalid name pulses the error text, but the field is trimmed either
                // way. Returning false leaves the IME's default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!validateHomeName()) {
                        animateViewScale(mErrorText)
                    }

                    // Trims characters at or below ' ' from both ends. Example: "  Lake  " (length
                    // 8): start moves to 2 at 'L', end moves from 7 down to 5 at 'e', giving
                    // subSequence(2, 6) = "Lake". Blank or empty input ends with start = end + 1
                    // and gives "".
                    val value = findViewById<EditText>(R.id.enter_home).text.toString()
                    var start = 0
                    var end = value.length - 1
                    var gotContent = false

                    while (start <= end) {
                        val index = if (gotContent) end else start
                        if (value[index] <= ' ') { // leading/trailing whitespace, chop it
                            if (!gotContent) start++ else end--
                        } else {
                            if (!gotContent) {
                                gotContent = true
                            } else {
                                break
                            }
                        }
                    }

                    mHomeName = value.subSequence(start, end + 1).toString()
                    // Writes the trimmed name back so the field shows what will be sent.
                    findViewById<EditText>(R.id.enter_home).setText(mHomeName)
                }

                return false
            }
        })

        // Started before Next is wired, but it answers asynchronously, so an early tap can pass
        // validation without the duplicate check.
        getAvailableLeases()
        mNext = findViewById(R.id.next_button)
        mNext.setOnClickListener {
            // The first valid tap creates the structure. Later taps, after returning from the icon
            // screen, rename the one already created.
            if (validateHomeName()) {
                if (mCreatedStructure == null) {
                    createStructure()
                } else {
                    alterStructureName()
                }
            }
        }

        mHandler = Handler()

    }


    override fun onBackPressed() {
        // Only a structure created during this visit is removed: first from the local model, then
        // the previous structure is made current again (mPreviousStructure must be non-null here),
        // then the server delete is sent.
        if (mCreatedStructure != null) {
            NoonModelService.getInstance().deleteStructure(mCreatedStructure!!.guid)
            updateCurrentStructure(mPreviousStructure!!)
            KushHelper.getInstance().deleteStructure(mCreatedStructure!!.guid, object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>,
                                        response: Response<ResponseBody>) {
                    // A successful delete only logs, and a failed one only logs too; the local
                    // removal above has already happened either way.
                    if (response.isSuccessful()) {
                        mHandler.post(Runnable {
                            Log.d(TAG, "onResponse: Deleting Structure")
                        })
                    }
                }

                override fun onFailure(call: Call<ResponseBody>,
                                       t: Throwable) {
                    Log.e(TAG, "onFailure: unable to delete structure: " + t.message)
                }
            })

        }
        super.onBackPressed()
        // Closes every activity in this task, leaving setup entirely.
        finishAffinity(); // to close the activity and exit
    }

    private fun validateHomeName(): Boolean {
        // An empty or whitespace-only name shows the "name required" error and fades it in over
        // 250 ms.
        if (findViewById<EditText>(R.id.enter_home).text.length == 0 ||
                findViewById<EditText>(R.id.enter_home).text.trim().length == 0) {
            mErrorText.visibility = View.VISIBLE
            mErrorText.text = resources.getString(R.string.edit_scene_name_error_named_required)
            mErrorText.animate().setDuration(250).alpha(1f).start()

            return false
        } else {
            // Compares the trimmed input to each known structure name by exact, case-sensitive
            // equality; the first match shows the "already used" error.
            if (!structures.isEmpty()) {
                for (structure in structures) {
                    if (structure.name == findViewById<EditText>(R.id.enter_home).text.trim().toString()) {
                        mErrorText.visibility = View.VISIBLE
                        mErrorText.text = resources.getString(R.string.edit_scene_name_error_named_already_used)
                        mErrorText.animate().setDuration(250).alpha(1f).start()

                        return false
                    }
                }
            }

            // Alpha is reset to 0 so the next error fades in from transparent.
            mErrorText.setAlpha(0f)
            mErrorText.visibility = View.INVISIBLE
        }

        return true
    }

    /**
     * Grows the view to 120% over 150 ms, then shrinks it back over another 150 ms.
     */
    private fun animateViewScale(v: View) {
        v.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(150)
                .withEndAction {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                }
                .start()
    }

    private fun createStructure() {
        if (mCreateInFlight) {
            return
        }
        mCreateInFlight = true
        var newStructureRequest : NoonCreateNewStructureRequest = NoonCreateNewStructureRequest()
        // The request carries the trimmed name, the default home icon and the device's zone id,
        // e.g. "America/New_York".
        newStructureRequest.setName(findViewById<EditText>(R.id.enter_home).text.trim().toString())
        newStructureRequest.setIcon(HomeType.DEFAULT.type)
        val zoneId: ZoneId = ZoneId.systemDefault()
        newStructureRequest.setTimezone(zoneId.id)

        KushHelper.getInstance().createStructure(newStructureRequest, object : Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                // Cleared before the status is checked, so an unsuccessful response also allows
                // another attempt; nothing else is done in that case.
                mCreateInFlight = false
                if (response.isSuccessful) {
                    val serverCreatedStructure = response.body() as NoonStructure
                    mCreatedStructure = serverCreatedStructure

                    Log.d(TAG, "onResponse: create new structure success.")

                    // The model update, reordering and navigation are posted through mHandler.
                    mHandler.post(Runnable() {
                        updateCurrentStructure(serverCreatedStructure)
                        NoonModelService.getInstance().createStructure(serverCreatedStructure)

                        // The position equals the lease count of the model captured in onCreate,
                        // e.g. 3 leases gives position 3.
                        NoonModelService.getInstance().setStructurePosition(serverCreatedStructure.guid, this@CreateHomeActivity,
                                mNoonModel.leases.size)

                        startHomeIconSelection(serverCreatedStructure.guid)
                    })

                }
            }

            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                mCreateInFlight = false
                Log.e(TAG, "onFailure: Unable to create new structure. " + t.message)
            }
        })
    }

    private fun alterStructureName() {
        val alterStructureRequest = NoonAlterStructureRequest()
        alterStructureRequest.name = findViewById<EditText>(R.id.enter_home).text.trim().toString()
        alterStructureRequest.vacationSpaces = null
        alterStructureRequest.vacationOffCause = null
        alterStructureRequest.nightLightSpaces = null

        // Renames the structure created earlier, keeping its guid. Only the name is filled in; the
        // vacation and night-light fields are set to null.
        KushHelper.getInstance().alterStructure(mCreatedStructure!!.guid, alterStructureRequest, object : Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                // Updates the local name, then re-selects the structure and reopens icon selection
                // for it.
                NoonModelService.getInstance().alterStructureName(mCreatedStructure!!.guid, alterStructureRequest.name as String)
                Log.d(TAG, "onResponse: updated new structure success.")

                mHandler.post(Runnable() {
                    updateCurrentStructure(mCreatedStructure!!)
                    startHomeIconSelection(mCreatedStructure!!.guid)
                })

            }

            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Log.e(TAG, "onFailure: Unable to update structure name.")
            }
        })

    }

    /**
     * Opens icon selection for the given guid with the editing flag false, using a right-to-left
     * slide.
     */
    fun startHomeIconSelection(structureGuid: String) {
        val intent = Intent(this, SelectHomeIconActivity::class.java)
        intent.putExtra("EXTRA_EDITING_STRUCTURE", false)
        intent.putExtra("EXTRA_STRUCTURE_GUID", structureGuid)

        startActivity(intent)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    }

    fun updateCurrentStructure(structure : NoonStructure) {
        // Makes the given structure current in NoonModelService, keyed by its guid.
        NoonModelService.getInstance().setCurrentStructure(structure.guid, this)
    }

    /**
     * Retrieve list of homes
     * */
    private fun getAvailableLeases() {
        // Collects the structure of every returned lease into a new list and swaps it in with one
        // assignment; on failure the old list stays.
        KushHelper.getInstance().queryUserLeases(object : Callback<NoonModel> {
            override fun onResponse(call: Call<NoonModel>, response: Response<NoonModel>) {
                if (response.isSuccessful) {
                    Log.d(TAG, "onResponse: Success getting list of current users leases. ")

                    val noonModel: NoonModel? = response.body()
                    val structures: MutableList<NoonStructure> = ArrayList()
                    for (noonLease in noonModel!!.leases) {
                        structures.add(noonLease.structure)
                    }
                    this@CreateHomeActivity.structures = structures
                }
            }

            override fun onFailure(call: Call<NoonModel>, t: Throwable) {
                Log.e(TAG, "onFailure: unable to get current leases. " + t.message)
            }
        })

    }
}
