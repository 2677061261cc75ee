/*
 * Lets the user pick Hue bulbs to add as lines to a space, or to one of its subspaces. onCreate
 * resolves the target from the intent and sets up an empty list. Each onResume fetches the bulbs
 * through KushHelper, marks those already used by a hue line in the current structure via
 * HueCrawler, and hands the result to BulbListAdapter. Taps on free rows fill selectedBulbs, which
 * enables the next button through updateNextAction. nextClicked sends one create request per
 * selected bulb, copies the created lines into the locally held structure, and ends the flow with
 * finishAffinity once the result dialog is dismissed.
 */
package co.evbedex.alaska.settings

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonArea
import co.evbedex.alaska.model.NoonCreateLineRequest
import co.evbedex.alaska.model.NoonCreateLineResponse
import co.evbedex.alaska.model.NoonExternalDevice
import co.evbedex.alaska.model.NoonLifxBulb
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.isOpenPlan
import com.google.android.material.internal.CheckableImageButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HueBulbSelectActivity : SetupBaseActivity() {
    /**
     * Row source for the bulb list; its update also clears selectedBulbs, so the rows and the
     * selection are always reset together.
     */
    internal var bulbListAdapter: BulbListAdapter? = null
    /**
     * The progress dialog currently shown, kept so a later load or callback can dismiss it before
     * showing another.
     */
    internal var dialog: Dialog? = null
    /**
     * Target space from the extra_space_guid extra; onCreate dereferences it with !! when no
     * subspace guid is given, so that extra is required in that case.
     */
    internal var space: NoonSpace? = null
    private var subspace: NoonArea? = null

    /**
     * Selected rows. BulbPlus does not override equals, so membership is by object identity. Every
     * fetch builds new BulbPlus objects, which is why update empties this set.
     */
    private var selectedBulbs = HashSet<BulbPlus>()
    /**
     * Set only from EXTRA_SUBSPACE_GUID; when present, the title and the new lines target that
     * subspace instead of the whole space.
     */
    private var subspaceGuid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_hue_bulb_select)
        setHeaderTitle(getString(R.string.settings_hue_setup))

        val spaceGuid = intent.getStringExtra("extra_space_guid")
        if (spaceGuid != null) {
            // Looks in the current structure first and falls back to ModelUtils.findSpace only
            // when that lookup returns null.
            space = ModelUtils.findSpaceInCurrentStructure(intent.getStringExtra("extra_space_guid"))
            if (space == null) space = ModelUtils.findSpace(intent.getStringExtra("extra_space_guid"))
        }

        if (intent.getStringExtra("EXTRA_SUBSPACE_GUID") != null) {
            subspaceGuid = intent.getStringExtra("EXTRA_SUBSPACE_GUID")
        }

        // Both branches fill the same settings_select_bulb_title_hue format and differ only in the
        // name: the subspace's name when a subspace guid was given, otherwise the space's name.
        val instructionText: String?
        if (subspaceGuid != null) {
            subspace = ModelUtils.findSubspace(space, subspaceGuid!!)
            instructionText = String.format(getString(R.string.settings_select_bulb_title_hue), subspace!!.name)
            val explainView = findViewById<AppCompatTextView>(R.id.explain)
            explainView.text = instructionText
        } else {
            instructionText = String.format(getString(R.string.settings_select_bulb_title_hue), space!!.name)
            val explainView = findViewById<AppCompatTextView>(R.id.explain)
            explainView.text = instructionText
        }

        // Starts empty; rows arrive only when the fetch in onResume completes.
        val roomList = ArrayList<BulbPlus>()
        bulbListAdapter = BulbListAdapter(roomList)

        val roomListView = findViewById<RecyclerView>(R.id.bulbList)
        roomListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        roomListView.adapter = bulbListAdapter
    }

    override fun onResume() {
        super.onResume()

        // Runs before the fetch so the next button starts dimmed, because the selection is empty
        // until bulbs are loaded.
        updateNextAction()

        // Any dialog left from an earlier resume is dismissed before a new progress dialog
        // replaces the reference.
        dialog?.dismiss()
        dialog = DialogUtils.showProgressDialog(this, R.string.settings_smart_hue_bulb_loading_msg)

        // The fetch runs on every resume, so returning to this screen reloads the rows and,
        // through update, discards any earlier selection.
        KushHelper.getInstance().getHueBulbs(object : Callback<List<NoonLifxBulb>> {
            override fun onResponse(call: Call<List<NoonLifxBulb>>?, response: Response<List<NoonLifxBulb>>?) {

                Log.d(TAG, "got something")
                runOnUiThread {
                    dialog?.dismiss()
                    val body = response?.body()
                    // A null body becomes a null list, which update treats as empty and so clears
                    // the rows; an empty list skips the structure walk.
                    var bulbs: List<BulbPlus>? = if (body != null) convert(body) else null
                    if (bulbs != null && bulbs.size > 0) {
                        // mark the bulbs that are already assigned to a room or area
                        bulbs = markBulbs(bulbs)
                    }
                    bulbListAdapter?.update(bulbs)
                }
            }

            override fun onFailure(call: Call<List<NoonLifxBulb>>?, t: Throwable?) {
                // On failure the dialog gives way to an error; the rows already shown stay as
                // they are.
                runOnUiThread {
                    dialog?.dismiss()
                    DialogUtils.showServiceErrorDialog(this@HueBulbSelectActivity, Runnable { })
                }
                Log.e(TAG, "could not fetch bulbs")
            }
        })
    }

    /**
     * Wraps each fetched bulb in a BulbPlus with no room or area yet, keeping the order of the
     * response.
     */
    fun convert(original: List<NoonLifxBulb>): List<BulbPlus> {
        val newList = ArrayList<BulbPlus>()
        original.forEach { newList.add(BulbPlus(it)) }

        return newList

    }

    /**
     * The button stays in the layout but is made unclickable and drawn at 30% opacity until at
     * least one bulb is selected; selecting one bulb restores alpha 1 and clicks.
     */
    private fun updateNextAction() {
        if (selectedBulbs.size > 0) {
            findViewById<Button>(R.id.nextButton).isClickable = true
            findViewById<Button>(R.id.nextButton).alpha = 1f
        } else {
            findViewById<Button>(R.id.nextButton).isClickable = false
            findViewById<Button>(R.id.nextButton).alpha = 0.3f
        }
    }

    /**
     * Walks the current structure with HueCrawler, which writes connected, room and area into the
     * given BulbPlus objects in place, and returns that same list.
     */
    fun markBulbs(bulbs: List<BulbPlus>): List<BulbPlus>? {
        val structure = NoonModelService.getInstance().getCurrentStructure(this)
        val crawler = HueCrawler(bulbs)
        ModelUtils.crawlStructure(structure, crawler)
        return crawler.bulbs
    }

    /**
     * Matches fetched bulbs to the external device ids of lines whose bulbType is exactly hue. The
     * comparison is case-sensitive, and a bulb found on several lines keeps the room and area of
     * the last match.
     */
    private class HueCrawler(bulbs: List<BulbPlus>) : ModelUtils.SpaceCrawler {
        var bulbs: List<BulbPlus>? = bulbs

        override fun processSpace(space: NoonSpace?) {
            // go through all of the lines and hunt for hue bulbs
            Log.d(TAG, "process space: ${space?.guid}")

            // Open-plan spaces are checked only through their subspaces; the space's own lines
            // list is not read in this branch.
            if ((space != null && space.isOpenPlan)) {
                // this is an open plan home, so we have to process each of the subspaces separately
                for (area in space.subspaces) {
                    processArea(space, area, bulbs)
                }
            } else if (space != null && space.lines != null) {
                for (line in space.lines) {

                    val bulbType = line.bulbType
                    if (bulbType != null && bulbType == "hue") {
                        for (device in line.externalDevices) {
                            for (bulbPlus in bulbs!!) {
                                val mac = bulbPlus.bulb.id
                                if (mac.equals(device.externalId, ignoreCase = false)) {
                                    // Example: a bulb with id A and a line in space Kitchen
                                    // holding externalId A ends up connected, with room Kitchen
                                    // and area null, so its row shows just Kitchen.
                                    bulbPlus.bulb.connected = true
                                    bulbPlus.room = space.name
                                    bulbPlus.area = null
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Same matching as the closed-space case, but records the subspace name as area and the
         * parent space name as room, so the row shows both through room_area_format.
         */
        private fun processArea(space: NoonSpace, area: NoonArea, bulbs: List<BulbPlus>?) {
            if (area.lines != null) {
                for (line in area.lines) {
                    val bulbType = line.bulbType
                    if (bulbType != null && bulbType == "hue") {
                        for (device in line.externalDevices) {
                            for (bulbPlus in bulbs!!) {
                                val mac = bulbPlus.bulb.id
                                if (mac == device.externalId) {
                                    bulbPlus.bulb.connected = true
                                    bulbPlus.area = area.name
                                    bulbPlus.room = space.name
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds one create request per selected bulb, each naming a single external device and the
     * bulb's name; two selected bulbs give a list of two requests sent in one createSmartBulbLines
     * call.
     */
    fun nextClicked(v: View) {

        Log.d(Tag.qaTAG, "Tapped on R.id.nextButton")
        dialog = DialogUtils.showProgressDialog(this, R.string.settings_smart_bulb_adding_msg)
        val createRequests = ArrayList<NoonCreateLineRequest>()
        for (bulbPlus in selectedBulbs) {
            val request = NoonCreateLineRequest()
            request.externalDevices.add(bulbPlus.bulb.id)
            request.displayName = bulbPlus.bulb.name
            request.bulbType = "hue"
            // New lines go to subspaceGuid only when a subspace was found in onCreate; otherwise
            // they go to the whole space's guid.
            if (subspace != null) {
                request.space = subspaceGuid
            } else {
                request.space = space?.guid
            }
            createRequests.add(request)
        }
        KushHelper.getInstance().createSmartBulbLines(createRequests, object : Callback<List<NoonCreateLineResponse>> {
            override fun onResponse(call: Call<List<NoonCreateLineResponse>>?, response: Response<List<NoonCreateLineResponse>>?) {

                Log.d(TAG, "success creating lines")
                // Only a successful response changes the local model and shows the confirmation;
                // the created lines are copied into the structure held by NoonModelService so the
                // in-memory model lists them.
                if (response!!.isSuccessful) {
                    Log.d(TAG, "onResponse: success")
                    val responseBody = response.body()!!
                    for (createdLine in responseBody) {
                        // A fresh NoonLine is built for each created line, filled from the reply
                        // rather than from the request.
                        val line = NoonLine()

                        val structure = NoonModelService.getInstance().getCurrentStructure(this@HueBulbSelectActivity)
                        if (structure != null && structure.spaces != null) {
                            for (oldSpace in structure.spaces) {
                                // New lines are appended to the top-level space whose guid equals
                                // space's guid, or to the targeted subspace of an open-plan space.
                                if (oldSpace != null && oldSpace.guid != null && oldSpace.guid == space!!.guid) {
                                    val devices = ArrayList<NoonExternalDevice>()
                                    // The reply lists the external ids the request sent.
                                    for (id in createdLine.externalDevices) {
                                        val bulb = NoonExternalDevice()
                                        // A non-String id becomes a null externalId instead of
                                        // failing the cast.
                                        bulb.externalId = id as? String
                                        devices.add(bulb)
                                    }
                                    line.externalDevices = devices
                                    line.displayName = createdLine.displayName
                                    line.bulbType = "hue"
                                    line.guid = createdLine.guid
                                    // Placement follows the same rule as the requests: into the
                                    // matching subspace when one was targeted in an open-plan
                                    // space, otherwise into the space's own lines; if findSubspace
                                    // returns null, nothing is added.
                                    if (subspaceGuid != null && oldSpace.isOpenPlan) {
                                        ModelUtils.findSubspace(oldSpace, subspaceGuid!!)?.lines?.add(line)
                                    } else {
                                        oldSpace.lines.add(line)
                                    }
                                }
                            }
                        }
                    }
                    runOnUiThread {
                        dialog?.dismiss()
                        DialogUtils.showMessageDialog(this@HueBulbSelectActivity, R.string.scenes_updated,
                                R.string.scenes_updated_bulbs_msg,
                                R.drawable.scene_living_room_on) {
                            Log.d(TAG, "finish")
                            // finishAffinity closes this activity together with the activities
                            // below it in the task that share its affinity, ending the setup flow.
                            finishAffinity()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<List<NoonCreateLineResponse>>?, t: Throwable?) {
                Log.e(TAG, "createLines problem")
                runOnUiThread {
                    dialog?.dismiss()
                    // On failure the flow also ends once the error dialog's action runs, and no
                    // local change has been made.
                    DialogUtils.showServiceErrorDialog(this@HueBulbSelectActivity, Runnable {
                        finishAffinity()
                    })
                }
            }
        })
    }

    /**
     * Pairs a fetched bulb with the room and area names found by HueCrawler; connected is written
     * on the wrapped bulb itself.
     */
    class BulbPlus(item: NoonLifxBulb) {
        val bulb: NoonLifxBulb = item
        var room: String? = null
        var area: String? = null
    }

    /**
     * Binds BulbPlus rows and writes taps into the activity's selectedBulbs, calling
     * updateNextAction after every change.
     */
    inner class BulbListAdapter(private val mRoomList: MutableList<BulbPlus>) : RecyclerView.Adapter<BulbListAdapter.RoomViewHolder>() {

        inner class RoomViewHolder(var mItemView: View) : RecyclerView.ViewHolder(mItemView) {
            var mCheckbox: CheckableImageButton? = mItemView.findViewById(R.id.room_checkbox)
            var mLabel: TextView? = mItemView.findViewById<AppCompatTextView>(R.id.room_type_label)
            var mAreaLabel: TextView? = mItemView.findViewById<AppCompatTextView>(R.id.area_type_label)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BulbListAdapter.RoomViewHolder {
            Log.d(TAG, "oncreate")
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_checkmark, parent, false)
            return RoomViewHolder(v)
        }

        /**
         * Connected bulbs are drawn greyed with their location shown, and any tap on them opens
         * the moving explanation instead of selecting them; free bulbs toggle selection. The
         * checked state is reset from selectedBulbs on every bind because holders are reused
         * across rows.
         */
        @SuppressLint("RestrictedApi")
        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            Log.d(TAG, "onBindviewHolder {position}")
            val bulb = mRoomList[position]

            holder.mLabel!!.text = bulb.bulb.name
            if (bulb.bulb.connected == true) {
                holder.mLabel?.setTextColor(LocoColor.INACTIVE.getColor())
                holder.mAreaLabel?.setTextColor(LocoColor.INACTIVE.getColor())
                holder.mAreaLabel?.visibility = View.VISIBLE
                if (bulb.area == null) {
                    holder.mAreaLabel?.text = bulb.room
                } else {
                    // With room Living and area Nook, this fills room_area_format with Living and
                    // Nook, in that order.
                    val areaText = getString(R.string.room_area_format, bulb.room, bulb.area)
                    holder.mAreaLabel?.text = areaText
                }
                holder.mCheckbox?.setBackgroundResource(R.drawable.radio_button_blank)

                holder.mItemView.setOnClickListener {
                    showMovingDialog()
                }

                holder.mCheckbox!!.setOnClickListener {
                    showMovingDialog()
                }
            } else {
                holder.mLabel?.setTextColor(LocoColor.PRIMARY_FONT.getColor())
                holder.mAreaLabel?.setTextColor(LocoColor.INACTIVE.getColor())
                holder.mAreaLabel?.visibility = View.GONE

                holder.mCheckbox?.setBackgroundResource(R.drawable.list_checkmark)
                holder.mItemView.setOnClickListener {
                    bulbClicked(holder, position)
                }
                holder.mCheckbox!!.setOnClickListener {
                    bulbClicked(holder, position)
                }
            }
            holder.mCheckbox!!.isChecked = selectedBulbs.contains(bulb)
        }

        /**
         * The checkbox is toggled first, and its new state decides whether the row is added to or
         * removed from selectedBulbs; position is the one captured at bind time.
         */
        @SuppressLint("RestrictedApi")
        fun bulbClicked(holder: RoomViewHolder, position: Int) {
            Log.d(TAG, "click listener")
            holder.mCheckbox!!.toggle()
            if (holder.mCheckbox?.isChecked!!) {
                selectedBulbs.add(mRoomList[position])
            } else {
                selectedBulbs.remove(mRoomList[position])
            }
            updateNextAction()
        }

        fun showMovingDialog() {
            Log.d(TAG, "bzzzt")
            DialogUtils.showMessageDialog(this@HueBulbSelectActivity, R.string.smart_bulb_moving_title,
                    R.string.smart_bulb_moving_explain, R.drawable.smart_lamps_and_bulbs)
        }

        override fun getItemCount(): Int {
            return mRoomList.size
        }

        /**
         * Replaces all rows, empties the selection and redraws, leaving the next button disabled
         * until a new pick.
         */
        fun update(bulbs: List<BulbPlus>?) {
            mRoomList.clear()
            selectedBulbs.clear()
            if (bulbs != null) {
                mRoomList.addAll(bulbs)
            }
            notifyDataSetChanged()
            updateNextAction()
        }


        /**
         * Appends one row without touching the selection.
         */
        fun add(additionalRoom: BulbPlus) {
            mRoomList.add(additionalRoom)
            notifyDataSetChanged()
            updateNextAction()
        }
    }

    companion object {
        internal val TAG = Tag.make(HueBulbSelectActivity::class.java)
    }

}
