/*
 * Lets the user pick one room from the current spaces, sorted by name, and then moves to the next
 * setup screen based on that room's type. The inner adapter owns the single selected index, and
 * every selection change calls back into updateNextAction, which enables or dims the next button.
 * nextClicked stores the chosen room in the SetupModel singleton. It then opens area selection for
 * open plan rooms or bulb selection for the rest. Pressing back clears the model's current room
 * instead.
 */
package co.evbedex.alaska.settings

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.isOpenPlan
import com.google.android.material.internal.CheckableImageButton

class HueRoomSelectActivity : SetupBaseActivity() {

    private var roomListAdapter: RoomTypeListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // A non-null saved state means the activity is being recreated, so it closes the whole
        // task rather than rebuilding; super.onCreate must still run first because Android
        // requires it.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        } else {
            super.onCreate(savedInstanceState)
        }
        setContentView(R.layout.activity_settings_hue_room_select)
        setHeaderTitle(getString(R.string.settings_hue_setup))

        val spaceList = ModelUtils.getCurrentSpaces()
        // sortBy sorts the returned list in place, so the adapter receives the rows already in
        // name order.
        if (spaceList.size > 1) {
            spaceList.sortBy { it.name }
        }
        roomListAdapter = RoomTypeListAdapter(spaceList)
        findViewById<RecyclerView>(R.id.spaceList)!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.spaceList)!!.adapter = roomListAdapter
    }

    /**
     * Depends on roomListAdapter, so it can only run after onCreate has set it. The button stays
     * visible but becomes unclickable and 30% opaque whenever no room is selected.
     */
    internal fun updateNextAction() {
        if (roomListAdapter!!.selectedRoom != null) {
            findViewById<Button>(R.id.nextButton)!!.isClickable = true
            findViewById<Button>(R.id.nextButton)!!.setAlpha(1f)
        } else {
            findViewById<Button>(R.id.nextButton)!!.isClickable = false
            findViewById<Button>(R.id.nextButton)!!.setAlpha(0.30f)
        }
    }

    /**
     * The adapter starts with index 0, so a non-empty list opens with the first room selected and
     * the button enabled; an empty list gives a null selection and a dimmed button.
     */
    override fun onResume() {
        super.onResume()
        updateNextAction()
    }

    override fun onBackPressed() {
        val model = SetupModel.getInstance()
        // Leaves the model with no current room, so backing out does not keep this screen's
        // choice.
        model.currentRoom = null
        super.onBackPressed()
    }

    fun nextClicked(v: View) {
        Log.d(TAG, "Tapped on R.id.nextButton")
        val model = SetupModel.getInstance()
        model.setCurrentRoomById(roomListAdapter?.selectedRoom?.guid)
        // Open plan rooms go to area selection, relying on the model set above; any other room
        // passes its guid as "extra_space_guid" to bulb selection.
        if (roomListAdapter?.selectedRoom!!.isOpenPlan) {
            startActivity(Intent(this, HueAreaSelectActivity::class.java))
        } else {
            val intent = Intent(this, HueBulbSelectActivity::class.java)
            intent.putExtra("extra_space_guid", roomListAdapter?.selectedRoom?.guid)
            startActivity(intent)
        }
    }

    inner class RoomTypeListAdapter(private val mRoomList: MutableList<NoonSpace>) : RecyclerView.Adapter<RoomTypeListAdapter.RoomViewHolder>() {

        /**
         * -1 means nothing is selected; any index outside the list also reads as no selection.
         */
        private var mSelectedRoomIndex: Int = 0 // First room is selected by default

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.list_item_setup_room_types, parent, false)
            return RoomViewHolder(v)
        }

        @SuppressLint("RestrictedApi")
        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            holder.mLabel!!.text = mRoomList[position].name

            // The toggle decides the result: a checked row becomes the selection and an unchecked
            // one clears it to -1. notifyDataSetChanged rebinds every row, so if row 2 was
            // selected and row 0 is tapped, the index becomes 0 and row 2's checkbox is cleared by
            // the check at the end of this method.
            holder.mItemView.setOnClickListener {
                holder.mCheckbox!!.toggle()
                mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked) holder.adapterPosition else -1
                notifyDataSetChanged()
                updateNextAction()
            }
            // The type is matched ignoring case, and only open plan rows show the info button.
            if (mRoomList[position].type.equals("openplan", true)) {
                holder.mEditBtn!!.visibility = View.VISIBLE

                holder.mEditBtn!!.setOnClickListener {
                    // Explain what an open plan room is
                    DialogUtils.showMessageDialog(this@HueRoomSelectActivity, R.string.openplan, R.string.openplan_overview, R.drawable.room_open_plan_on)
                }
            }  else {
                // Holders are recycled, so the button must be hidden again in case this holder
                // last showed an open plan row.
                holder.mEditBtn!!.visibility = View.GONE
            }

            // Tapping the checkbox toggles the selection the same way as tapping the row.
            holder.mCheckbox!!.setOnClickListener {
                holder.mCheckbox!!.toggle()
                mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked) holder.adapterPosition else -1
                notifyDataSetChanged()
                updateNextAction()
            }
            // The checked state is rebuilt from the index on every bind, so a recycled holder
            // never keeps a stale tick.
            holder.mCheckbox!!.isChecked = mSelectedRoomIndex >= 0 && holder.adapterPosition == mSelectedRoomIndex
        }

        override fun getItemCount(): Int {
            return mRoomList.size
        }

        fun add(additionalRoom: NoonSpace) {
            mRoomList.add(additionalRoom)
            // A newly added room becomes the selection, at the last index.
            mSelectedRoomIndex = itemCount - 1
            notifyDataSetChanged()
            updateNextAction()
        }

        fun clearSelectedRoom() {
            val originalPosition = mSelectedRoomIndex
            mSelectedRoomIndex = -1
            // Rebinds only the row that was selected before.
            notifyItemChanged(originalPosition)

            updateNextAction()
        }

        var selectedRoom: NoonSpace?
            get() {
                // Returns null for -1 or any index outside the list.
                return if (mSelectedRoomIndex >= 0 && mSelectedRoomIndex < mRoomList.size) mRoomList[mSelectedRoomIndex] else null
            }
            set(room) {
                // Matches by reference (===), not equality; a room that is not in the list leaves
                // the selection unchanged. It refreshes only the button and does not notify the
                // adapter.
                for (i in 0 until itemCount) {
                    if (room === mRoomList[i]) {
                        mSelectedRoomIndex = i
                        updateNextAction()
                        break
                    }
                }
            }

        /**
         * Looks up the row's views once, so each bind can reuse them.
         */
        inner class RoomViewHolder(var mItemView: View) : RecyclerView.ViewHolder(mItemView) {
            var mCheckbox: CheckableImageButton? = mItemView.findViewById(R.id.room_checkbox)
            var mLabel: TextView? = mItemView.findViewById<AppCompatTextView>(R.id.room_type_label)
            var mEditBtn: AppCompatImageView? = mItemView.findViewById(R.id.edit_btn)
        }
    }

    companion object {
        internal val TAG = Tag.make(HueRoomSelectActivity::class.java)
    }
}
