/*
 * Shows the current spaces in a single-choice list and lets the user pick the one to set up next.
 * RoomTypeListAdapter holds the selection as an index into the room list, and every selection
 * change calls back into updateNextAction, so the next button is enabled only while a room is
 * selected. nextClicked stores the chosen room's guid in the shared SetupModel. It then opens
 * AreaSelectActivity for open plan rooms or BulbSelectActivity otherwise, while going back clears
 * the model's current room. A restored instance is not rebuilt: the activity finishes its task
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
import kotlinx.android.synthetic.main.activity_settings_room_select.*

/**
 * Let the user choose the room type to manage
 *
 * Requires: None.
 */
class RoomSelectActivity : SetupBaseActivity() {

    // Created in onCreate; updateNextAction dereferences it with !!, so that method must not run
    // before the adapter exists.
    private var roomListAdapter: RoomTypeListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Check if permissions were revoked and we're restarting the app.
        // Since our context may have changed, we should restart the app
        // so it can properly check for permissions and set context.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            // super.onCreate must still be called before finishing, since Android throws if an
            // activity's onCreate returns without calling it.
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)

        // Setup layout
        setContentView(R.layout.activity_settings_room_select)

        subscribeToViperMsg()

        setHeaderTitle(getString(R.string.settings_lifx_setup))

        // Setup adapter which will let the user access the room list
        val rooms: MutableList<NoonSpace> = ModelUtils.getCurrentSpaces()

        // The adapter's selection index starts at 0, so with a non-empty list the first room is
        // preselected and next is enabled on the first resume.
        roomListAdapter = RoomTypeListAdapter(rooms)
        spaceList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        spaceList.adapter = roomListAdapter
    }

    // Dims the next button to 30% opacity and makes it unclickable while no room is selected;
    // nextClicked relies on this, since it dereferences the selection with !!.
    internal fun updateNextAction() {
        // Check if user has selected anything or not
        if (roomListAdapter!!.selectedRoom != null) {
            nextButton.isClickable = true
            nextButton.alpha = 1.0f
        } else {
            nextButton.isClickable = false
            nextButton.alpha = 0.3f
        }
    }

    override fun onResume() {
        super.onResume()
        updateNextAction()
    }

    override fun onBackPressed() {
        // Reset model data setup since we're going back a step
        val setupModel = SetupModel.getInstance()
        // Clears the room picked on this screen from the shared SetupModel singleton before
        // returning to the previous step.
        setupModel.currentRoom = null
        super.onBackPressed()
    }

    /**
     * Go to individual lights on user clicking next
     */
    fun nextClicked(v: View) {
        Log.d(TAG, "Tapped on R.id.nextButton")

        SetupModel.getInstance().setCurrentRoomById(roomListAdapter?.selectedRoom?.guid)

        if (roomListAdapter?.selectedRoom!!.isOpenPlan) {
            startActivity(Intent(this, AreaSelectActivity::class.java))
        } else {
            val intent = Intent(this, BulbSelectActivity::class.java)
            // The bulb screen receives the chosen guid both through SetupModel and through this
            // extra.
            intent.putExtra("extra_space_guid", roomListAdapter?.selectedRoom?.guid)
            startActivity(intent)
        }
    }

    /**
     * Provide info about all the rooms
     */
    inner class RoomTypeListAdapter(private val mRoomList: MutableList<NoonSpace>) : RecyclerView.Adapter<RoomTypeListAdapter.RoomViewHolder>() {
        /**
         * Position of the selected room in mRoomList, or -1 for none; any value outside the list's
         * range reads as no selection.
         */
        internal var mSelectedRoomIndex: Int = 0

        var selectedRoom: NoonSpace?
            get() = if (mSelectedRoomIndex >= 0 && mSelectedRoomIndex < mRoomList.size) {
                mRoomList[mSelectedRoomIndex]
            } else {
                null
            }
            set(additionalRoom) {
                // Matches by reference, not equality; a room not in the list leaves both the
                // selection and the next button unchanged.
                for (i in 0 until itemCount) {
                    if (additionalRoom === mRoomList[i]) {
                        mSelectedRoomIndex = i
                        updateNextAction()
                        return
                    }
                }
            }

        override fun getItemCount(): Int {
            return mRoomList.size
        }

        inner class RoomViewHolder(var mItemView: View) : RecyclerView.ViewHolder(mItemView) {

            var mCheckbox: CheckableImageButton? = null
            var mLabel: TextView? = null
            var mEditBtn: AppCompatImageView? = null

            init {
                mCheckbox = mItemView.findViewById(R.id.room_checkbox)
                mLabel = mItemView.findViewById<AppCompatTextView>(R.id.room_type_label)
                mEditBtn = mItemView.findViewById(R.id.edit_btn)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_setup_room_types, parent, false)
            return RoomViewHolder(v)
        }

        /**
         * Suppresses the lint error for calling toggle and setChecked on CheckableImageButton, a
         * restricted Material internal class.
         */
        @SuppressLint("RestrictedApi")
        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            holder.mLabel!!.text = mRoomList[position].name

            // Handle clicks on the entire thing first
            holder.mItemView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {
                    holder.mCheckbox!!.toggle()
                    // Toggling first means tapping the already selected row unchecks it and sets
                    // -1. Tapping another row moves the selection, say from 0 to 2, and
                    // notifyDataSetChanged rebinds every row so row 0's checkbox is cleared.
                    mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked()) holder.adapterPosition else -1
                    notifyDataSetChanged()
                    updateNextAction()
                }
            })

            // Case-insensitive, so a type of "OpenPlan" or "OPENPLAN" also shows the info button.
            val isOpenPlan = mRoomList[position].type.equals("openplan", ignoreCase = true)

            // Only open plan rooms show the info button
            if (isOpenPlan) {
                holder.mEditBtn!!.visibility = View.VISIBLE
                holder.mEditBtn!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        DialogUtils.showMessageDialog(this@RoomSelectActivity, R.string.openplan, R.string.openplan_overview,
                                R.drawable.room_open_plan_on)
                    }
                })
            } else {
                // Set in both branches because holders are recycled and would otherwise keep a
                // previous row's visibility.
                holder.mEditBtn!!.visibility = View.GONE
            }

            // Same selection logic as the row click, so tapping the checkbox itself behaves like
            // tapping the row.
            holder.mCheckbox!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    holder.mCheckbox!!.toggle()
                    mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked()) holder.adapterPosition else -1
                    notifyDataSetChanged()
                    updateNextAction()
                }

            })
            // Checked state is recomputed on every bind from the selection index, so a recycled
            // holder never shows a stale check.
            val isChecked = mSelectedRoomIndex >= 0 && holder.adapterPosition == mSelectedRoomIndex
            holder.mCheckbox!!.setChecked(isChecked)
        }

        fun add(additionalRoom: NoonSpace) {
            mRoomList.add(additionalRoom)
            // The new room becomes the selection: with three rooms already listed it is appended
            // at position 3 and the index becomes 3.
            mSelectedRoomIndex = itemCount - 1
            notifyDataSetChanged()
            updateNextAction()
        }

        fun clearSelectedRoom() {
            val oldIndex = mSelectedRoomIndex
            mSelectedRoomIndex = -1
            // Only the previously selected row is rebound to clear its checkbox.
            notifyItemChanged(oldIndex)
            updateNextAction()
        }
    }

    companion object {

        internal val TAG = Tag.make(RoomSelectActivity::class.java!!)
    }
}
