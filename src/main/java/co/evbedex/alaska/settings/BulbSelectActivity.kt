/*
 * Lets the user pick LIFX bulbs reported by the service and create lighting lines for them in a
 * space or in one of its subspaces. onCreate finds the target space from the intent extras and
 * installs an empty list. Each onResume fetches the bulbs, wraps them in BulbPlus and runs
 * LifxCrawler over the cached model, which marks bulbs that already belong to a line with their
 * room and area. The adapter and the activity share selectedBulbs, and that set decides whether
 * the next button responds. nextClicked sends one create request per selected bulb, adds the
 * returned lines to the cached model and closes the task once the user confirms.
 */
package co.evbedex.alaska.settings

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import kotlinx.android.synthetic.main.activity_settings_bulb_select.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The screen cannot work without a resolved space, and it keeps its selection only in memory for
 * as long as the activity instance lives.
 */
class BulbSelectActivity : SetupBaseActivity() {

    /**
     * Resolved from "extra_space_guid" in onCreate. It is also the space that new lines are
     * matched against in the cached model after creation.
     */
    private var space: NoonSpace? = null
    private var subspaceGuid: String? = null
    /**
     * Set only when "EXTRA_SUBSPACE_GUID" is present. A non-null value here makes nextClicked aim
     * requests at the subspace instead of the space.
     */
    private var subspace: NoonArea? = null
    private var bulbListAdapter: BulbListAdapter? = null
    /**
     * Holds the progress dialog currently shown, so that a later load or a callback can dismiss it
     * before or after showing another.
     */
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null saved state means the activity is being recreated rather than started fresh.
        // Instead of restoring, it still calls super.onCreate and then closes every activity in
        // the task.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_bulb_select)
        subscribeToViperMsg()
        setHeaderTitle(getString(R.string.settings_lifx_setup))
        // The space is looked up first in the current structure and then anywhere in the model. A
        // GUID found in neither leaves space null.
        if (intent.getStringExtra("extra_space_guid") != null) {
            space = ModelUtils.findSpaceInCurrentStructure(intent.getStringExtra("extra_space_guid"))
            if (space == null) {
                space = ModelUtils.findSpace(intent.getStringExtra("extra_space_guid"))
            }
        }
        if (intent.getStringExtra("EXTRA_SUBSPACE_GUID") != null) {
            subspaceGuid = intent.getStringExtra("EXTRA_SUBSPACE_GUID")
        }

        // The title is formatted with the subspace name when a subspace GUID was passed, and with
        // the space name otherwise. Both branches dereference with !!, so an unresolved target
        // throws here.
        if (subspaceGuid != null) {
            subspace = ModelUtils.findSubspace(space, subspaceGuid)
            val format = getString(R.string.settings_select_bulb_title_lifx)
                    .format(subspace!!.name)
            explain.text = format
        } else {
            val format = getString(R.string.settings_select_bulb_title_lifx)
                    .format(space!!.name)
            explain.text = format
        }

        // The adapter starts empty and is filled only when the fetch in onResume completes.
        val roomList = mutableListOf<BulbPlus>()
        bulbListAdapter = BulbListAdapter(roomList)
        bulbList!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bulbList!!.adapter = bulbListAdapter
    }

    override fun onResume() {
        super.onResume()
        // Runs before the fetch, so the button matches whatever selection survives from an earlier
        // visit while the list reloads.
        updateNextAction()

        // Dismissing first keeps a second progress dialog from stacking on one left over from an
        // earlier resume.
        dialog?.dismiss()
        dialog = DialogUtils.showProgressDialog(this, R.string.settings_smart_bulb_loading_msg)
        KushHelper.getInstance().getLifxBulbs(object : Callback<List<NoonLifxBulb>> {
            override fun onResponse(
                call: Call<List<NoonLifxBulb>>?,
                response: Response<List<NoonLifxBulb>>?
            ) {
                Log.d(TAG, "got something")

                runOnUiThread {
                    dialog?.dismiss()
                    var list: List<BulbPlus>? = convert(response?.body()?.toMutableList()!!)
                    // Elvis binds tighter than the comparison, so this reads (size or 0) > 0. An
                    // empty list skips the model crawl.
                    if (list?.size ?: 0 > 0) {
                      list = markBulbs(list!!)
                    }
                    // update also rebuilds the selection against the new BulbPlus objects.
                    bulbListAdapter?.update(list)
                }
            }

            override fun onFailure(call: Call<List<NoonLifxBulb>>?, t: Throwable?) {
                runOnUiThread {
                    dialog?.dismiss()
                    // The empty Runnable leaves the user on this screen after the error, with
                    // whatever list was already shown.
                    DialogUtils.showServiceErrorDialog(this@BulbSelectActivity, Runnable { })
                }

                Log.e(TAG, "could not fetch bulbs")
            }
        })
    }

    /**
     * Produces one BulbPlus per bulb in the same order, each with room and area still null until
     * markBulbs fills them.
     */
    fun convert(original: List<NoonLifxBulb>): List<BulbPlus> {
        var retval = mutableListOf<BulbPlus>()
        for (bulb in original) {
            retval.add(BulbPlus(bulb))
        }
        return retval
    }

    /**
     * BulbPlus does not override equals or hashCode, so this set matches entries by object
     * identity. That is why update carries the selection over by bulb id.
     */
    private var selectedBulbs = hashSetOf<BulbPlus>()

    /**
     * An empty selection makes the button unclickable and dims it to 0.3 alpha. One or more
     * selected bulbs restores full opacity.
     */
    private fun updateNextAction() {
        if (selectedBulbs.size > 0) {
            nextButton!!.isClickable = true
            nextButton!!.alpha = 1.0f
        } else {
            nextButton!!.isClickable = false
            nextButton!!.alpha = 0.3f
        }
    }

    /**
     * The crawler changes the given BulbPlus objects in place and hands back the same list, so the
     * return value and the argument hold the same objects.
     */
    fun markBulbs(bulbs: List<BulbPlus>): List<BulbPlus>? {
        val model = NoonModelService.getInstance().model
        var crawler = LifxCrawler(bulbs)

        ModelUtils.crawlModel(model, crawler)

        return crawler.bulbs
    }

    fun nextClicked(v: View) {
        Log.d(Tag.qaTAG, "Tapped on R.id.nextButton")
        dialog = DialogUtils.showProgressDialog(this, R.string.settings_smart_bulb_adding_msg)

        // Each request carries exactly one external device id, so three selected bulbs become
        // three lines in one batch call.
        var createRequests = mutableListOf<NoonCreateLineRequest>()
        for (plus in selectedBulbs) {
            var request = NoonCreateLineRequest()
            request.externalDevices.add(plus.bulb.id)
            request.displayName = plus.bulb.name
            request.bulbType = "lifx"

            // The choice rests on whether the subspace was resolved, not only on whether a GUID
            // was passed.
            if (subspace != null) {
                request.space = subspaceGuid
            } else {
                request.space = space?.guid
            }


            createRequests.add(request)
        }

        KushHelper.getInstance().createSmartBulbLines(createRequests,
            object : Callback<List<NoonCreateLineResponse>> {
                override fun onResponse(
                    call: Call<List<NoonCreateLineResponse>>?,
                    response: Response<List<NoonCreateLineResponse>>?
                ) {
                    Log.d(TAG, "success creating lines")
                    // The model update and the confirmation happen only for a successful HTTP
                    // status.
                    if (response!!.isSuccessful) {
                        Log.d(TAG, "onResponse: success")

                        var lines = response.body()!!

                        // Each created line is also added to the locally cached model. The match
                        // is on this activity's space GUID; a line made for a subspace goes to
                        // that area's lines.
                        for (response in lines) {
                            var line = NoonLine()
                            // The current structure is fetched again for each returned line. Every
                            // line is matched against it separately.
                            var currentStructure =
                                NoonModelService.getInstance().getCurrentStructure(this@BulbSelectActivity)

                            // This *should* not fail ...
                            if (currentStructure?.spaces != null) {
                                for (space in currentStructure.spaces) {
                                    if (space != null && space.guid != null && space.guid == this@BulbSelectActivity.space!!.guid) {
                                        // The reply lists the external ids the request sent.
                                        for (bulb in response.externalDevices) {
                                            var device = NoonExternalDevice()
                                            // The safe cast stores null as the external id for any
                                            // entry that is not a String.
                                            device.externalId = bulb as? String
                                            line.externalDevices.add(device)
                                        }
                                        line.displayName = response.displayName
                                        line.bulbType = "lifx"

                                        line.guid = response.guid


                                        // A subspace GUID that no area under the matched space
                                        // carries sends the line to the space's own list instead.
                                        val area = if (subspaceGuid != null) ModelUtils.findSubspace(space, subspaceGuid) else null
                                        if (area != null) {
                                            area.lines.add(line)
                                        } else {
                                            space.lines.add(line)
                                        }
                                    }
                                }
                            }
                        }

                        runOnUiThread {
                            dialog?.dismiss()


                            // Confirming the message closes the whole task, not just this screen.
                            DialogUtils.showMessageDialog(this@BulbSelectActivity,
                                R.string.scenes_updated,
                                R.string.scenes_updated_bulbs_msg,
                                R.drawable.scene_living_room_on,
                                Runnable {
                                    Log.d(TAG, "finish")
                                    finishAffinity()
                                })
                        }
                    }
                }

                override fun onFailure(call: Call<List<NoonCreateLineResponse>>?, t: Throwable?) {
                    Log.e(TAG, "createLines problem")

                    runOnUiThread {
                        dialog?.dismiss()
                        // After a failed batch the task closes once the error dialog is dismissed,
                        // and no local model change is made.
                        DialogUtils.showServiceErrorDialog(this@BulbSelectActivity, Runnable {
                            finishAffinity()
                        })
                    }
                }
            })
    }

    /**
     * processSpace is called for each space the model crawl hands it. It sets connected, room and
     * area on every wrapped bulb whose id appears as an external id in a "lifx" line.
     */
    private class LifxCrawler(bulbs: List<BulbPlus>) : ModelUtils.SpaceCrawler {
        var bulbs: List<BulbPlus>? = bulbs

        override fun processSpace(space: NoonSpace?) {
            Log.d(TAG, "process space: ${space?.guid}")
            // Spaces that are not open plan, and a null space, take their lines from the space
            // itself. Open-plan spaces take them from each subspace, and the area name is recorded
            // too.
            if (space == null || !space.isOpenPlan) {
                if (space?.lines != null) {
                    for (line in space.lines) {
                        if (line.bulbType != null && line.bulbType == "lifx") {
                            for (device in line.externalDevices) {
                                for (bulb in bulbs!!) {
                                    // For example, bulb id "a" listed in a lifx line of room
                                    // "Kitchen" becomes connected with room "Kitchen" and area
                                    // null, so the list shows just "Kitchen".
                                    if (bulb.bulb.id == device.externalId) {
                                        bulb.bulb.connected = true
                                        bulb.room = space.name
                                        bulb.area = null
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                for (area in space.subspaces) {
                    processArea(space, area, bulbs)
                }
            }
        }

        /**
         * Same matching as for plain spaces. Here a hit records both the area name and its parent
         * space's name, which the adapter joins with room_area_format.
         */
        private fun processArea(space: NoonSpace, area: NoonArea, bulbs: List<BulbPlus>?) {
            if (area.lines != null) {
                for (line in area.lines) {
                    if (line.bulbType != null && line.bulbType == "lifx") {
                        for (device in line.externalDevices) {
                            for (bulb in bulbs!!) {
                                if (bulb.bulb.id == device.externalId) {
                                    bulb.bulb.connected = true
                                    bulb.area = area.name
                                    bulb.room = space.name
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs a fetched bulb with the room and area the crawl found it in. Both stay null for bulbs
     * that are in no line.
     */
    class BulbPlus(val bulb: NoonLifxBulb) {
        var room: String? = null
        var area: String? = null
    }

    /**
     * Declared inner so that it can reach the activity's selectedBulbs, getString and
     * updateNextAction.
     */
    inner class BulbListAdapter(roomList: MutableList<BulbPlus>) :
        RecyclerView.Adapter<BulbListAdapter.RoomViewHolder>() {
        private val mRoomList: MutableList<BulbPlus> = roomList

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
            Log.d(TAG, "oncreate")
            val inflater = LayoutInflater.from(parent.context)
            val view: View =
                inflater.inflate(R.layout.list_item_checkmark, parent, false)
            return RoomViewHolder(view)
        }

        @SuppressLint("RestrictedApi")
        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            Log.d(TAG, "onBindviewHolder {position}")
            val bulb: BulbPlus = mRoomList[position]
            holder.mLabel!!.text = bulb.bulb.name

            if (bulb.bulb.connected == true) {
                holder.mLabel?.setTextColor(LocoColor.INACTIVE.color)
                holder.mAreaLabel?.setTextColor(LocoColor.INACTIVE.color)
                holder.mAreaLabel?.visibility = View.VISIBLE
                if (bulb.area == null) {
                    holder.mAreaLabel?.setText(bulb.room)
                } else {
                    val text = getString(R.string.room_area_format, bulb.room, bulb.area)
                    holder.mAreaLabel?.text = text
                }

                holder.mCheckbox?.setBackgroundResource(R.drawable.radio_button_blank)
                holder.mItemView.setOnClickListener {
                    showMovingDialog()
                }

                holder.mCheckbox!!.setOnClickListener {
                    showMovingDialog()
                }
            } else {
                holder.mLabel?.setTextColor(LocoColor.PRIMARY_FONT.color)
                holder.mAreaLabel?.setTextColor(LocoColor.INACTIVE.color)
                // The label text is still set for free bulbs but stays hidden. Both branches also
                // reset visibility and listeners, so recycled holders carry no state from a
                // previous row.
                holder.mAreaLabel?.visibility = View.GONE
                holder.mCheckbox?.setBackgroundResource(R.drawable.list_checkmark)

                if (bulb.area == null) {
                    holder.mAreaLabel?.setText(bulb.room)
                } else {
                    val text = getString(R.string.room_area_format, bulb.room, bulb.area)
                    holder.mAreaLabel?.text = text
                }

                holder.mItemView.setOnClickListener {
                    bulbClicked(holder, position)
                }

                holder.mCheckbox!!.setOnClickListener {
                    bulbClicked(holder, position)
                }
            }

            // Recycled holders may still show an earlier row's check state, so it is restored from
            // the shared set on every bind.
            holder.mCheckbox!!.isChecked = selectedBulbs.contains(bulb)

        }

        @SuppressLint("RestrictedApi")
        fun bulbClicked(holder: RoomViewHolder, position: Int) {
            Log.d(TAG, "click listener")
            holder.mCheckbox!!.toggle()
            if (holder.mCheckbox!!.isChecked) {
                // add to selected bulbs
                selectedBulbs.add(mRoomList[position])
            } else {
                // remove from selected bulbs
                selectedBulbs.remove(mRoomList[position])
            }
            this@BulbSelectActivity.updateNextAction()
        }

        /**
         * Only informs the user; it changes no selection or model state.
         */
        fun showMovingDialog() {
            Log.d(TAG, "bzzzt")
            DialogUtils.showMessageDialog(this@BulbSelectActivity,
                R.string.smart_bulb_moving_title,
                R.string.smart_bulb_moving_explain,
                R.drawable.smart_lamps_and_bulbs)
        }

        override fun getItemCount(): Int {
            return mRoomList.size
        }

        /**
         * Replaces the rows, then keeps only selected ids that are still present and not
         * connected. For example, with selected {A, B}, a new list where B is connected leaves the
         * new A object as the only selection.
         */
        fun update(bulbs: List<BulbPlus>?) {
            mRoomList.clear()
            if (bulbs != null) {
                mRoomList.addAll(bulbs)
            }
            val selectedIds = selectedBulbs.map { it.bulb.id }
            selectedBulbs.clear()
            selectedBulbs.addAll(mRoomList.filter { it.bulb.id in selectedIds && it.bulb.connected != true })
            notifyDataSetChanged()
            updateNextAction()
        }

        /**
         * Appends one row without touching the selection, then refreshes the button state.
         */
        fun add(additionalRoom: BulbPlus) {
            mRoomList.add(additionalRoom)
            notifyDataSetChanged()
            updateNextAction()
        }

        /**
         * Views are looked up once per holder. Each field is null if the inflated layout lacks
         * that id.
         */
        inner class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var mItemView: View = itemView
            var mCheckbox: CheckableImageButton? = mItemView.findViewById(R.id.room_checkbox)
            var mLabel: TextView? = mItemView.findViewById<AppCompatTextView>(R.id.room_type_label)
            var mAreaLabel: TextView? = mItemView.findViewById<AppCompatTextView>(R.id.area_type_label)
        }
    }

    companion object {
        /**
         * The tag is shared by the activity, the crawler and the adapter for their log lines.
         */
        internal val TAG = Tag.make(BulbSelectActivity::class.java)
    }
}
