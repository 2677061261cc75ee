/*
 * Lets the user pick an area inside the current setup room, or create one, and then opens bulb
 * selection for that area. onCreate stores the room's guid and attaches an empty AreaListAdapter.
 * onResume fills the adapter with the room's existing subspaces plus built-in suggestions whose
 * names are not already taken. The adapter's single selected index drives whether the Next button
 * is enabled. On Next, an area that already has a guid goes straight to HueBulbSelectActivity; any
 * other area is first created on the server, then recorded in SetupModel and the local model.
 */
package co.evbedex.alaska.settings

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonArea
import co.evbedex.alaska.model.NoonCreateSpaceRequest
import co.evbedex.alaska.model.NoonCreateSpaceResponse
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.RoomIcon
import co.evbedex.alaska.utils.SubspaceUtils
import co.evbedex.alaska.utils.Tag
import com.google.android.material.internal.CheckableImageButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HueAreaSelectActivity : SetupBaseActivity() {
    private lateinit var areaListAdapter: AreaListAdapter
    private var spaceGuid: String? = null
    internal var mDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A saved state means the process came back after a permission change, so setup is
        // abandoned. super.onCreate is still called before finishAffinity, as every Activity must
        // call it.
        if (savedInstanceState != null) {
            // Permissions were changed and our app is about to restart. Bail out.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_hue_area_select)
        setHeaderTitle(getString(R.string.settings_hue_setup))

        // The room guid is read once here and reused by onResume, createAreaAndProceed and
        // goToBulbActivity.
        val space = SetupModel.getInstance().currentRoom
        spaceGuid = space?.uuid

        // The adapter starts empty and is refilled on every onResume, so areas created elsewhere
        // show up when the user returns.
        val areas = mutableListOf<NoonArea>()
        areaListAdapter = AreaListAdapter(areas)
        val mRecyclerView = findViewById<RecyclerView>(R.id.spaceList)
        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.adapter = areaListAdapter
    }

    /**
     * No guid is set on the result, so nextClicked treats a chosen suggestion as an area that
     * still has to be created.
     */
    private fun makeNoonArea(area: SubspaceUtils.Area) : NoonArea {
        val nArea = NoonArea()
        nArea.name = getString(area.displayNameId)
        nArea.type = area.type
        return nArea
    }

    override fun onResume() {
        super.onResume()
        val selectedSpace = ModelUtils.findSpace(spaceGuid)
        // If the room or its subspace list cannot be found, the adapter is not updated and keeps
        // its previous contents.
        val subspaces = selectedSpace?.subspaces?.toMutableList()
        val suggestions = SubspaceUtils.Area.getAreasForOobe().map { area ->
            makeNoonArea(area)
        }.toMutableList()
        // add unique, non-existent subspaces
        if (subspaces != null) {
            // Example: existing ["Kitchen"] and suggestions ["kitchen", "Hall"] give ["Kitchen",
            // "Hall"], which update then sorts by name.
            val updatedSpaces = addUnique(subspaces, suggestions)
            areaListAdapter.update(updatedSpaces)
        }
        updateNextAction()
    }

    /**
     * Existing areas come first and are never filtered, even if two share a name; only suggestions
     * are dropped, and duplicates among the suggestions themselves are kept.
     */
    private fun addUnique(existing: MutableList<NoonArea>, suggestions: MutableList<NoonArea>) : MutableList<NoonArea> {
        val unique = suggestions.filter { suggestion ->
            !existing.containsByName(suggestion)
        }
        return mutableListOf<NoonArea>().also {
            it.addAll(existing)
            it.addAll(unique)
        }
    }

    /**
     * Does this list contain an area whose [NoonArea.name] is the same (case insensitive equality) as that of nominee?
     */
    private fun List<NoonArea>.containsByName(nominee: NoonArea) : Boolean {
        for (candidate in this) {
            if (candidate.name.equals(nominee.name, ignoreCase = true)) return true
        }
        return false
    }

    /**
     * The button stays visible; when nothing is selected it is only dimmed to 0.3 alpha and made
     * unclickable. This runs after every selection change and list refresh.
     */
    internal fun updateNextAction() {
        if (areaListAdapter.selectedRoom != null) {
            findViewById<Button>(R.id.nextButton).isClickable = true
            findViewById<Button>(R.id.nextButton).alpha = 1.0f
        } else {
            findViewById<Button>(R.id.nextButton).isClickable = false
            findViewById<Button>(R.id.nextButton).alpha = 0.3f
        }
    }

    /**
     * An empty name is rejected with a toast. Any other name is created at once as a "custom"
     * area, without going through the list selection.
     */
    fun addCustomRoom(view: View) {
        DialogUtils.showTextEntryDialog(this, R.string.add_area, R.string.hint_custom_area_name, object : DialogUtils.OnTextEntryCompleteListener {
            override fun OnTextEntryComplete(name: String) {
                if (name.isEmpty())
                    Toast.makeText(applicationContext, R.string.invalid_area_name, Toast.LENGTH_SHORT).show()
                else {
                    val room = Room(name, "custom")
                    createAreaAndProceed(room)
                }
            }
        })
    }

    /**
     * The progress dialog is shown first, and each exit path below dismisses it again. The parent
     * room is looked up in NoonModelService's model, not in SetupModel.
     */
    private fun createAreaAndProceed(room: Room?) {
        Log.d(TAG, "Creating space on structure: " + room?.name)
        mDialog = DialogUtils.showProgressDialog(this, R.string.setup_pick_room_progress)
        val model = NoonModelService.getInstance()
        val structure = model.getCurrentStructure(this)
        val parent = ModelUtils.findSpace(spaceGuid, NoonModelService.getInstance().model)
        // An area is made only under a room the local model knows.
        if (parent == null) {
            hideProgressDialog()
            DialogUtils.showMessageDialog(this@HueAreaSelectActivity,
                    R.string.room_add_failed_title, R.string.room_add_failed_message)
            return
        }
        // The icon is chosen from the area's name, and the new space is attached both to the
        // current structure and to the parent room.
        val request = NoonCreateSpaceRequest().apply {
            this.structure = structure?.guid!!
            this.name = room?.name
            this.type = room?.type
            this.icon = RoomIcon.getApiName(this@HueAreaSelectActivity, room?.name)
            this.parent = parent?.guid
        }
        // A transport failure hides the progress dialog and shows the same failure message as a
        // missing parent room.
        KushHelper.getInstance().createSpace(request, object : Callback<NoonCreateSpaceResponse> {
            override fun onFailure(call: Call<NoonCreateSpaceResponse>, t: Throwable) {
                hideProgressDialog()
                DialogUtils.showMessageDialog(this@HueAreaSelectActivity,
                        R.string.room_add_failed_title, R.string.room_add_failed_message)
            }

            override fun onResponse(call: Call<NoonCreateSpaceResponse>, response: Response<NoonCreateSpaceResponse>) {
                val responseData = response.body()!!
                Log.d(TAG, "Room added to account: " + responseData.name + " (" + responseData.guid + ")")
                val areaGuid = responseData.guid
                val areaName = responseData.name
                val areaType = responseData.type

                // Setting currentSubspace lets later setup steps find the new area. The area is
                // also mirrored into the local model under the parent room, so later lookups of
                // that room can include it.
                val model = SetupModel.getInstance()
                model.currentSubspace = areaGuid

                val localArea = NoonArea().apply {
                    this.name = areaName
                    this.type = areaType
                    this.guid = areaGuid
                }
                NoonModelService.getInstance().createSubspace(structure?.guid!!, parent!!.guid, localArea)
                // Dialog dismissal and navigation are posted to the UI thread, so they do not
                // depend on which thread runs the callback.
                runOnUiThread {
                    mDialog?.dismiss()
                    goToBulbActivity(areaGuid)
                    hideProgressDialog()
                }
            }
        })
    }

    /**
     * This can be called from any thread, and it does nothing if no dialog was ever shown.
     */
    internal fun hideProgressDialog() {
        runOnUiThread {
            mDialog?.dismiss()
        }
    }

    /**
     * A selected area without a guid is a suggestion, so it is created on the server before moving
     * on.
     */
    fun nextClicked(v: View) {
        // if a room was selected, use its guid, otherwise we must create the room.
        Log.d(Tag.qaTAG, "Tapped on R.id.nextButton")
        val selectedRoom = areaListAdapter.selectedRoom
        if (selectedRoom?.guid != null) {
            goToBulbActivity(selectedRoom.guid)
        } else {
            createAreaAndProceed(Room(selectedRoom?.name, selectedRoom?.type))
        }
    }

    /**
     * Both the parent room guid and the chosen area guid are passed on; the two extra keys differ
     * in letter case.
     */
    internal fun goToBulbActivity(areaGuid: String) {
        val i = Intent(this, HueBulbSelectActivity::class.java)
        i.putExtra("extra_space_guid", spaceGuid)
        i.putExtra("EXTRA_SUBSPACE_GUID", areaGuid)
        startActivity(i)
    }

    /**
     * A single-selection list where mSelectedRoomIndex of -1 means nothing is selected. It starts
     * at 0, so the first row is preselected.
     */
    inner class AreaListAdapter(private val mRoomList: MutableList<NoonArea>) : RecyclerView.Adapter<AreaListAdapter.RoomViewHolder>() {
        private var mSelectedRoomIndex: Int = 0

        /**
         * The getter returns null for -1 or for an index left past the end of a shorter list. The
         * setter matches by identity (===), so only the exact instance in the list is selected;
         * anything else leaves the selection unchanged.
         */
        var selectedRoom: NoonArea?
            get() = if (mSelectedRoomIndex >= 0 && mSelectedRoomIndex < mRoomList.size) mRoomList[mSelectedRoomIndex] else null
            set(space) {
                for (i in 0..itemCount-1) {
                    if (space === mRoomList[i]) {
                        mSelectedRoomIndex = i
                        updateNextAction()
                        break
                    }
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_setup_room_types, parent, false)
            return RoomViewHolder(view)
        }

        @SuppressLint("RestrictedApi")
        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {

            holder.mLabel!!.text = mRoomList[position].name
            // adjustments for last item list scroll
            val paramsAdjust = 120

            // click on an item just checks it
            holder.mItemView.setOnClickListener { view ->
                holder.mCheckbox!!.toggle()
                // The position is read when the click happens, so it stays correct after rows
                // move. Example: row 2 is selected and is tapped again, so it unchecks, the index
                // becomes -1 and Next is disabled. notifyDataSetChanged rebinds every row so other
                // checkboxes clear.
                mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked) holder.adapterPosition else -1
                notifyDataSetChanged()
                updateNextAction()
            }

            // just for OpenPlan show an edit button that brings up an explanation
            if (mRoomList[position].type.equals("openplan", ignoreCase = true)) {
                holder.mEditBtn!!.visibility = View.VISIBLE
                holder.mEditBtn!!.setOnClickListener { view ->
                    DialogUtils.showMessageDialog(this@HueAreaSelectActivity,
                            R.string.openplan, R.string.openplan_overview, R.drawable.room_open_plan_on)
                }
            } else {
                holder.mEditBtn!!.visibility = View.GONE
            }

            // click on the checkbox should toggle its state (OS does it do this by default?)
            holder.mCheckbox!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    holder.mCheckbox!!.toggle()
                    mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked) holder.adapterPosition else -1
                    notifyDataSetChanged()
                    updateNextAction()
                }
            })

            // The checked state is set on every bind because recycled holders may still show an
            // earlier row's state.
            holder.mCheckbox!!.isChecked = mSelectedRoomIndex >= 0 && holder.adapterPosition == mSelectedRoomIndex

            // last item needs some more spacing at the end of the list, all others need to be reset
            if ((holder.adapterPosition + 1) == itemCount)
                setBottomMargin(holder.itemView, (paramsAdjust * Resources.getSystem().displayMetrics.density).toInt())
            else
                setBottomMargin(holder.itemView, 0)
        }

        private fun setBottomMargin(view: View, bottomMargin: Int) {
            // Margins are changed only when the parent's layout params support them; otherwise the
            // view is left as is.
            if (view.layoutParams is ViewGroup.MarginLayoutParams) {
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin)
                view.requestLayout()
            }
        }

        override fun getItemCount(): Int {
            return mRoomList.size
        }

        /**
         * Sorting happens on the caller's list before it is copied in. The selection resets to the
         * first sorted row; with an empty list the getter returns null, so Next ends up disabled.
         */
        fun update(areas: MutableList<NoonArea>) {
            mRoomList.clear()
            if (areas.size > 1) {
                areas.sortBy { area -> area.name }
            }
            mRoomList.addAll(areas)
            mSelectedRoomIndex = 0
            notifyDataSetChanged()
            updateNextAction()
        }

        /**
         * Child views are looked up once per holder and reused on every bind.
         */
        inner class RoomViewHolder(var mItemView: View) : RecyclerView.ViewHolder(mItemView) {
            var mCheckbox: CheckableImageButton? = null
            var mLabel: TextView? = null
            var mEditBtn: AppCompatImageView? = null

            init {
                mCheckbox = mItemView.findViewById(R.id.room_checkbox)
                mLabel = mItemView.findViewById(R.id.room_type_label)
                mEditBtn = mItemView.findViewById(R.id.edit_btn)
            }
        }
    }

    companion object {
        /**
         * This is the log tag used by the activity and its adapter.
         */
        internal val TAG = Tag.make(HueAreaSelectActivity::class.java)
    }
}
