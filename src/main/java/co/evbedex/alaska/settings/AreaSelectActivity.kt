/*
 * Lets the user pick an area inside the setup's current room, or create one, and then opens the
 * bulb selection screen with both IDs. On each resume, the room's existing subspaces are merged
 * with suggested areas whose names are not already present. The merged list goes to the adapter,
 * which sorts it and preselects the first row. The Next button is active only while the adapter
 * has a selection. Picking an area without a guid, or entering a custom name, sends a create
 * request; a successful reply updates SetupModel and the local model before navigating.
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

import kotlinx.android.synthetic.main.activity_settings_area_select.*
import kotlinx.android.synthetic.main.list_item_setup_room_types.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AreaSelectActivity : SetupBaseActivity() {

  /**
   * The uuid of SetupModel's current room, read once in onCreate. It is the parent for any area
   * created here and is passed on as an extra.
   */
  private var spaceGuid: String? = null

  private lateinit var areaListAdapter: AreaListAdapter

  /**
   * The progress dialog shown while a create request is pending. It is dismissed on success, on
   * failure, and when no parent space is found.
   */
  private var mDialog: Dialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings_area_select)

    subscribeToViperMsg()
    setHeaderTitle(getString(R.string.settings_lifx_setup))
    val model = SetupModel.getInstance()
    spaceGuid = model.currentRoom?.uuid
    areaListAdapter = AreaListAdapter(mutableListOf())
    spaceList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    spaceList.adapter = areaListAdapter
  }

  /**
   * Sets only name and type, so a suggestion carries no guid assigned here and stays local until
   * it is created.
   */
  private fun makeNoonArea(area: SubspaceUtils.Area): NoonArea {
    return NoonArea().apply {
      name = getString(area.displayNameId)
      type = area.type
    }
  }

  override fun onResume() {
    super.onResume()
    val space = ModelUtils.findSpace(spaceGuid)
    val existing = space?.subspaces?.toMutableList()
    val suggestions = SubspaceUtils.Area.getAreasForOobe().map { makeNoonArea(it) }.toMutableList()
    // If the space is not found, the adapter is left as it was, so on first resume the list stays
    // empty and Next stays disabled.
    if (existing != null) {
      val merge = addUnique(existing, suggestions)
      areaListAdapter.update(merge)
    }
    updateNextAction()
  }

  /**
   * Existing areas keep their order, and suggestions are appended only when their name matches no
   * existing name, ignoring case. For example, existing [Kitchen] plus suggestions [kitchen,
   * Hallway] gives [Kitchen, Hallway]. Suggestions are not checked against each other.
   */
  private fun addUnique(existing: List<NoonArea>,
                        suggestions: List<NoonArea>): MutableList<NoonArea> {
    val missing = suggestions.filter { !containsByName(existing, it) }.toMutableList()
    return mutableListOf<NoonArea>().apply {
      addAll(existing)
      addAll(missing)
    }
  }

  private fun containsByName(areas: List<NoonArea>,
                             nominee: NoonArea): Boolean {
    return areas.any { it.name.equals(nominee.name, true) }
  }

  /**
   * Also called by the adapter after every selection change, so the button tracks the current
   * selection.
   */
  fun updateNextAction() {
    if (areaListAdapter.selectedRoom != null) {
      nextButton!!.isClickable = true
      nextButton!!.alpha = 1.00f
    } else {
      nextButton!!.isClickable = false
      nextButton!!.alpha = 0.30f
    }
  }

  @Suppress("UNUSED_PARAMETER")
  fun addCustomRoom(view: View) {
    DialogUtils.showTextEntryDialog(this@AreaSelectActivity,
        R.string.add_area,
        R.string.hint_custom_area_name,
        object : DialogUtils.OnTextEntryCompleteListener {
          override fun OnTextEntryComplete(value: String) {
            // Only a zero-length name is rejected; a name of spaces is sent as is.
            if (!value.isEmpty()) {
              val room = Room(value, "custom")
              createAreaAndProceed(room)

            } else {
              Toast.makeText(applicationContext, R.string.invalid_area_name, Toast.LENGTH_SHORT)
                  .show()
            }
          }
        })
  }

  /**
   * Creates the area on the server under the selected room, then mirrors it locally and opens the
   * bulb screen. The progress dialog must be dismissed on every exit path.
   */
  private fun createAreaAndProceed(room: Room?) {
    Log.d(TAG, "Creating space on structure: ${room?.name}")
    mDialog = DialogUtils.showProgressDialog(this, R.string.setup_pick_room_progress)
    val currentStructure = NoonModelService.instance.getCurrentStructure(this)
    // The new area is created under the selected space
    val parentSpace = ModelUtils.findSpace(spaceGuid, NoonModelService.instance.model)
    // An area is made only under a room the local model knows.
    if (parentSpace == null) {
      hideProgressDialog()
      DialogUtils.showMessageDialog(this, R.string.room_add_failed_title,
          R.string.room_add_failed_message)
      return
    }
    val createSpaceRequest = NoonCreateSpaceRequest().apply {
      // Throws if there is no current structure.
      structure = currentStructure?.guid!!
      name = room?.name
      type = room?.type
      // The icon is derived from the area name, not its type.
      icon = RoomIcon.getApiName(this@AreaSelectActivity, room?.name)
      parent = parentSpace?.guid
    }
    KushHelper.getInstance().createSpace(
        createSpaceRequest,
        object : Callback<NoonCreateSpaceResponse> {
          override fun onResponse(call: Call<NoonCreateSpaceResponse>,
                                  response: Response<NoonCreateSpaceResponse>) {

            Log.d(TAG, "Room added to account: ${response.body()!!.name} (${response.body()!!.guid})")
            val subspaceGuid = response.body()!!.guid
            val name = response.body()!!.name
            val type = response.body()!!.type

            // This is stored before navigating, so later setup steps can read the new subspace.
            SetupModel.getInstance().currentSubspace = subspaceGuid
            val area = NoonArea().apply {
              this.name = name
              this.type = type
              this.guid = subspaceGuid
            }
            // Adds the area to the local model, so the next onResume finds it among the room's
            // subspaces instead of offering it as a suggestion again.
            NoonModelService.instance.createSubspace(
                currentStructure?.guid!!,
                parentSpace?.guid!!,
                area)
            // Dismissal and navigation are posted to the main thread whatever thread delivers the
            // callback.
            runOnUiThread {
              mDialog?.dismiss()
              goToBulbActivity(subspaceGuid)
              hideProgressDialog()
            }
          }

          override fun onFailure(call: Call<NoonCreateSpaceResponse>, t: Throwable) {
            hideProgressDialog()
            DialogUtils.showMessageDialog(this@AreaSelectActivity,
                R.string.room_add_failed_title,
                R.string.room_add_failed_message)
          }
        })
  }

  private fun hideProgressDialog() {
    runOnUiThread { mDialog?.dismiss() }
  }

  fun nextClicked(v: View) {
    Log.d(Tag.qaTAG, "Tapped on R.id.nextButton")
    val selectedRoom = areaListAdapter.selectedRoom

    // A row with a guid already exists on the server and is opened directly. A suggestion without
    // one is created first and opened from the create callback.
    if (selectedRoom?.guid == null) {
      val room = Room(selectedRoom?.name, selectedRoom?.type)
      createAreaAndProceed(room)
    } else {
      goToBulbActivity(selectedRoom.guid)
    }
  }

  private fun goToBulbActivity(subspaceGuid: String) {
    // The two extras use different key spellings; the receiving screen reads these exact keys.
    @Suppress("DEPRECATION") val intent = Intent(this, BulbSelectActivity::class.java).apply {
      putExtra("extra_space_guid", spaceGuid)
      putExtra("EXTRA_SUBSPACE_GUID", subspaceGuid)
    }
    startActivity(intent)
  }

  internal inner class AreaListAdapter(private val mRoomList: MutableList<NoonArea>) :
      RecyclerView.Adapter<AreaListAdapter.RoomViewHolder>() {

    /**
     * The selection is an index into mRoomList, where -1 means nothing is chosen. It starts at 0,
     * so the first row is preselected.
     */
    var mSelectedRoomIndex: Int = 0

    var selectedRoom: NoonArea?
      get() {
        // An index outside the list yields null, which disables Next.
        return if (mSelectedRoomIndex >= 0 && mSelectedRoomIndex < mRoomList.size) mRoomList[mSelectedRoomIndex] else null
      }
      set(selected) {
        val length: Int = itemCount
        for (i in 0..length - 1) {
          if (selected === mRoomList[i]) {
            mSelectedRoomIndex = i
            updateNextAction()
            return
          }
        }
      }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RoomViewHolder {
      val view: View = LayoutInflater.from(parent.context).inflate(
          R.layout.list_item_setup_room_types,
          parent,
          false)

      return RoomViewHolder(view)
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: RoomViewHolder,
                                  position: Int) {
      holder.mLabel!!.text = mRoomList[position].name
      holder.mItemView.setOnClickListener {
        // toggle checkbox
        holder.mCheckbox!!.toggle()
        // Unchecking the selected row clears the selection to -1. notifyDataSetChanged rebinds
        // every row, so only the chosen row stays checked.
        mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked) holder.adapterPosition else -1
        notifyDataSetChanged()
        updateNextAction()
      }

      // Only the open plan area shows the info button
      if (mRoomList[position].type.equals("openplan", true)) {
        holder.mEditBtn!!.visibility = View.VISIBLE
        holder.mEditBtn!!.setOnClickListener {
          DialogUtils.showMessageDialog(this@AreaSelectActivity,
              R.string.openplan,
              R.string.openplan_overview,
              R.drawable.room_open_plan_on)
        }
      } else {
        holder.mEditBtn!!.visibility = View.GONE
      }

      // Tapping the checkbox itself does the same as tapping the row.
      holder.mCheckbox!!.setOnClickListener {
        // toggle checkbox
        holder.mCheckbox!!.toggle()
        mSelectedRoomIndex = if (holder.mCheckbox!!.isChecked) holder.adapterPosition else -1
        notifyDataSetChanged()
        updateNextAction()
      }

      // uncheck others
      val checked =
          mSelectedRoomIndex >= 0 && holder.adapterPosition == mSelectedRoomIndex
      holder.mCheckbox!!.isChecked = checked

      // Add bottom margin to last item
      if (holder.adapterPosition + 1 == itemCount) {
        setBottomMargin(holder.itemView, (120 * Resources.getSystem().displayMetrics.density).toInt())
      } else {
        setBottomMargin(holder.itemView, 0)
      }
    }

    private fun setBottomMargin(view: View,
                                bottomMargin: Int) {
      // Views whose layout params carry no margins are left untouched.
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
     * Sorting happens in place on the caller's list, by name in case-sensitive order. Selection
     * then resets to the first row.
     */
    fun update(areas: MutableList<NoonArea>) {
      mRoomList.clear()
      if (areas.size > 1) {
        areas.sortBy { it.name }
      }
      mRoomList.addAll(areas)
      mSelectedRoomIndex = 0
      notifyDataSetChanged()
      updateNextAction()
    }

    /**
     * Caches the row's checkbox, label and info button, looked up once per inflated view.
     */
    internal inner class RoomViewHolder(var mItemView: View) : RecyclerView.ViewHolder(mItemView) {
      var mCheckbox: CheckableImageButton? = mItemView.room_checkbox
      var mLabel: TextView? = mItemView.room_type_label
      var mEditBtn: AppCompatImageView? = mItemView.edit_btn
    }
  }

  companion object {
    internal val TAG = Tag.make(AreaSelectActivity::class.java)
  }
}
