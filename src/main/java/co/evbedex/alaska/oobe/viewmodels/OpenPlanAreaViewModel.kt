/*
 * Backs the screen where the user picks or creates a named area (a subspace) inside the space
 * found by spaceGuid. setupAreaListAdapter puts the space's existing subspace names in front of
 * the room list supplied by Inputs and builds a RecyclerView adapter with single-choice selection,
 * which onClickNextButton reads. createSubspaceIfNotExist reuses a subspace with the same name or
 * asks the server to create one. It then stores the guid in SetupModel.currentSubspace and adds
 * the area to the local model before calling onComplete. Inputs must be set before roomList is
 * first read, because the lazy list is fixed at that moment.
 */
package co.evbedex.alaska.oobe.viewmodels

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonArea
import co.evbedex.alaska.model.NoonCreateSpaceRequest
import co.evbedex.alaska.model.NoonCreateSpaceResponse
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.mvvm.ActivityViewModel
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.ModelUtils

import com.google.android.material.internal.CheckableImageButton

import kotlin.jvm.JvmField

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class OpenPlanAreaViewModel(
    val spaceGuid: String,
    val isAddingDirector: Boolean
) : ActivityViewModel() {

    /**
     * findSpace runs once, when the view model is built, and this field keeps that result.
     */
    private val space: NoonSpace? = ModelUtils.findSpace(spaceGuid)

    @JvmField
    var inputs: Inputs? = null
    @JvmField
    var outputs: Outputs? = null
    var adapter: AreaNameListAdapter = AreaNameListAdapter(emptyList())

    private val currentStructure: NoonStructure? by lazy {
        NoonModelService.getInstance().getCurrentStructure()
    }

    /**
     * Inputs is read on first access only; if it is still null then, an empty list is kept for the
     * object's lifetime.
     */
    private val roomList: MutableList<Room> by lazy {
        inputs?.getPossibleAreaList() ?: ArrayList()
    }

    fun setupAreaListAdapter() {
        val listOfSubspaces: List<NoonArea> = space?.subspaces ?: emptyList()
        if (listOfSubspaces.isNotEmpty()) {
            // Names already in the list are skipped, so repeated calls add nothing twice.
            listOfSubspaces.forEach loop@{ noonArea ->
                if (roomList.any { it.name == noonArea.name }) {
                    return@loop
                }

                val area = Room(noonArea.name)
                if (roomList.any { it.name == area.name }) {
                   return@loop
                }

                // Each insert goes to the front, so subspaces A then B ahead of [Kitchen] give [B,
                // A, Kitchen].
                roomList.add(0, area)
            }
        }

        // A new adapter starts with no row selected, because the selected index lives in the
        // adapter.
        adapter = AreaNameListAdapter(roomList)
    }

    fun onClickNextButton() {
        // This expects a row to have been chosen; toggleSelection enables the Next button on the
        // first tap.
        outputs?.onStartAddDeviceToRoom(adapter.selectedAreaName)
    }

    fun onClickAddCustomNamedArea() {
        outputs?.onAddCustomNamedArea()
    }

    fun createSubspaceIfNotExist(
        areaName: String,
        areaType: String,
        onComplete: () -> Unit,
        onFailure: () -> Unit
    ) {
        // The match is by name only. A found area is stored and onComplete runs at once, with no
        // network call.
        val area = space?.subspaces?.firstOrNull { it.name == areaName }
        if (area != null) {
            SetupModel.getInstance().currentSubspace = area.guid
            onComplete()
            return
        }

        val request = NoonCreateSpaceRequest()
        request.name = areaName
        request.type = areaType
        request.structure = currentStructure?.guid
        request.parent = space?.guid

        // Retrofit calls onResponse for error status codes too; body() is then null, so the stored
        // guid is null.
        KushHelper.getInstance().createSpace(request,
            object : Callback<NoonCreateSpaceResponse> {
                override fun onResponse(
                    call: Call<NoonCreateSpaceResponse>?,
                    response: Response<NoonCreateSpaceResponse>?
                ) {
                    val guid = response?.body()?.guid
                    SetupModel.getInstance().currentSubspace = guid
                    val newArea = NoonArea()
                    newArea.name = areaName
                    newArea.type = areaType
                    newArea.guid = guid
                    // This requires a current structure; without one, the !! throws before
                    // onComplete runs.
                    NoonModelService.getInstance()
                        .createSubspace(currentStructure?.guid!!, spaceGuid, newArea)
                    onComplete()
                }

                override fun onFailure(call: Call<NoonCreateSpaceResponse>?, t: Throwable?) {
                    // On transport failure SetupModel and the local model stay unchanged.
                    onFailure()
                }
            })

    }

    inner class AreaNameListAdapter(val roomList: List<Room>) :
        RecyclerView.Adapter<AreaNameListAdapter.AreaNameViewHolder>() {

        /**
         * -1 means no row is selected.
         */
        private var selectedRoomIndex = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AreaNameViewHolder {
            val view = LayoutInflater
                .from(inputs?.getContext())
                .inflate(co.evbedex.alaska.R.layout.list_item_setup_room_types, parent, false)
            return AreaNameViewHolder(view)
        }

        @SuppressLint("RestrictedApi")
        override fun onBindViewHolder(holder: AreaNameViewHolder, position: Int) {
            val room = roomList[holder.adapterPosition]
            holder.label.text = room.name

            // The row and its checkbox share one handler, so tapping either one behaves the same.
            holder.itemView.setOnClickListener { toggleSelection(holder) }
            holder.checkbox.setOnClickListener { toggleSelection(holder) }
            holder.checkbox.isChecked = selectedRoomIndex > -1 &&
                holder.adapterPosition == selectedRoomIndex
            // The last row gets a 120dp bottom margin, converted to pixels by the system density
            // (2.0 gives 240 px). Other rows are reset to 0 because holders are recycled.
            if (holder.adapterPosition + 1 == itemCount) {
                setBottomMargin(holder.itemView, (120 * Resources.getSystem().displayMetrics.density).toInt())
            } else {
                setBottomMargin(holder.itemView, 0)
            }
        }

        @SuppressLint("RestrictedApi")
        internal fun toggleSelection(holder: AreaNameViewHolder) {
            outputs?.enableNextButton()
            holder.checkbox.toggle()
            selectedRoomIndex =
                if (holder.checkbox.isChecked) holder.adapterPosition else selectedRoomIndex
            notifyDataSetChanged()
        }

        private fun setBottomMargin(view: View, bottomMargin: Int) {
            // Views whose layout params carry no margins are left unchanged.
            if (view.layoutParams is ViewGroup.MarginLayoutParams) {
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin)
                view.requestLayout()
            }
        }

        override fun getItemCount(): Int {
            return roomList.size
        }

        val selectedAreaName: String
            get() = roomList[selectedRoomIndex].name ?: ""

        inner class AreaNameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both ids come from the list_item_setup_room_types layout inflated in
             * onCreateViewHolder.
             */
            val checkbox: CheckableImageButton = view.findViewById(R.id.room_checkbox)
            val label: TextView = view.findViewById(R.id.room_type_label)
        }
    }

    interface Inputs {
        /**
         * The layout inflater for each row uses this context.
         */
        fun getContext(): Context
        fun getPossibleAreaList(): MutableList<Room>
    }

    interface Outputs {
        fun onStartAddDeviceToRoom(areaName: String)
        fun enableNextButton()
        fun onAddCustomNamedArea()
    }
}
