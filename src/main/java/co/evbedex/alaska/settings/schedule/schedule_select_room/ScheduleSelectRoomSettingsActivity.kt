/*
 * Shows the spaces that have at least one scene as a list to pick from, and opens
 * ScheduleSettingsActivity for the space the user taps. onCreate builds the presenter with this
 * activity as its view. onPostCreate asks the presenter for the header and the first list, then
 * subscribes to the NoonModelService stream, so each new model makes the presenter call
 * updateRoomList. Taps go from the adapter through presenter.onRoomClicked back to
 * navigateToCreateScheduleForRoom. A successful result from the launched screen closes this one as
 * well.
 */
package co.evbedex.alaska.settings.schedule.schedule_select_room

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.mvp.interactor.NoonModelInteractor
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.BaseSettingsListAdapter
import co.evbedex.alaska.settings.SettingsItemViewHolder
import co.evbedex.alaska.settings.schedule.schedule.ScheduleSettingsActivity
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/*
 * ScheduleSelectRoomSettingsActivity
 *
 * Lets the user select a space for a new schedule.
 * After the user selects a space, ScheduleSettingsActivity is launched to start specifying a schedule
 *
 */
class ScheduleSelectRoomSettingsActivity : SetupBaseActivity(), ScheduleSelectRoomContract.View {
    private val TAG: String = Tag.make(this::class.java)
    private var modelSubscription: Disposable? = null
    /**
     * Request code that onActivityResult checks to recognise the result of the schedule screen
     * started by navigateToCreateScheduleForRoom.
     */
    private val requestCodeCreateSchedule = 8412

    private lateinit var presenter: ScheduleSelectRoomContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored instance is not rebuilt: super.onCreate still runs before finishAffinity, but
        // the presenter is never created on this path.
        if (savedInstanceState != null) { // permissions were revoked and our context has changed. relaunch app.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_schedule_select_room)
        presenter = ScheduleSelectRoomPresenter(this, NoonModelInteractor())
    }

    /**
     * Runs after onCreate has set the layout and created the presenter. The list is filled once
     * before the subscription starts, so the subscription only has to apply later changes.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        presenter.loadHeaderTitle()
        presenter.loadRoomList()
        subscribeModelObserver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unsubscribeModelObserver()
    }

    /*
     * OnBackPressed
     *
     * finishes this activity
     *
     * sets backwards slide animation
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // Finishes the activity and sets the reverse slide animation, mirroring the one chosen in
        // onCreate.
        finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Once a schedule has been created (RESULT_OK), this screen closes too, through the same
        // path as the back button; any other result leaves the list open.
        if ((requestCode == requestCodeCreateSchedule) && (resultCode == Activity.RESULT_OK)) {
            onBackPressed()
        }
    }

    override fun setupRoomList(noonModel: NoonModel) {
        // The list comes from ModelUtils.getCurrentSpaces() rather than from the model passed in.
        // Null spaces are dropped, and null scenes count as -1, so a space with no scenes or an
        // empty scene list is excluded, while one with 2 scenes passes.
        val spaces = ModelUtils.getCurrentSpaces()
        val roomList = findViewById<RecyclerView>(R.id.roomList)
        roomList.adapter =
            RoomListAdapter(
                this,
                spaces
                    .filterNotNull()
                    .filter {
                        (it.scenes?.size ?: -1) > 0
                    }
            )
        val roomListLayout = findViewById<RecyclerView>(R.id.roomList)
        roomListLayout.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
    }

    override fun updateRoomList(noonModel: NoonModel?) {
        // A null model means there is nothing to refresh; otherwise the list is rebuilt with the
        // same filter as setupRoomList.
        if (noonModel == null) {
            return
        }
        val spaces = ModelUtils.getCurrentSpaces()
        val listItems = spaces
            .filterNotNull()
            .filter {
                (it.scenes?.size ?: -1) > 0
            }

        val roomListRv = findViewById<RecyclerView>(R.id.roomList)
        // The as? cast yields null if setupRoomList has not yet installed a RoomListAdapter, and
        // then the update is skipped.
        val roomListAdapter  = roomListRv.adapter as? RoomListAdapter
        roomListAdapter?.let {
            // The transition starts before the data changes, so the resulting layout change inside
            // rootView is animated.
            TransitionManager.beginDelayedTransition(findViewById<LinearLayout>(R.id.rootView))
            it.updateList(listItems)
            it.notifyDataSetChanged()
        }
    }

    override fun navigateToCreateScheduleForRoom(spaceGuid: String?) {
        val intent = Intent(applicationContext, ScheduleSettingsActivity::class.java)
        // The chosen space is passed under this key; a null guid is put in as it is.
        intent.putExtra("extra_space_guid", spaceGuid)
        startActivityForResult(intent, requestCodeCreateSchedule)
    }

    private fun subscribeModelObserver() {
        NoonModelService.getInstance().noonModelObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<NoonModel> {
                override fun onSubscribe(d: Disposable) {
                    modelSubscription = d
                }

                override fun onNext(t: NoonModel) {
                    presenter.notifyRoomListUpdated()
                }

                override fun onError(e: Throwable) {
                    // Errors are only logged; the stream ends there and the list keeps its last
                    // contents.
                    Log.e(TAG, "onError: ${e?.message}")
                }

                override fun onComplete() {
                    Log.i(TAG, "onComplete: subscribeModelObserver()")
                }
            })
    }

    private fun unsubscribeModelObserver() {
        // The disposable is null if onSubscribe never ran, and then nothing is disposed.
        modelSubscription?.dispose()
    }

    /**
     * This is an inner class so it can reach the activity's presenter and findViewById; rootView
     * is handed to the base adapter.
     */
    inner class RoomListAdapter(activity: Activity, spaces: List<NoonSpace?>) : BaseSettingsListAdapter<NoonSpace?>(activity, spaces, findViewById<LinearLayout>(R.id.rootView)) {

        override fun onBindViewHolder(holder: SettingsItemViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            bindSpace(holder, position)
        }

        private fun bindSpace(holder: SettingsItemViewHolder, position: Int) {
            val space = mItems[position]
            holder.title.text = space?.name
            // A tap passes only the guid to the presenter, which forwards it to
            // navigateToCreateScheduleForRoom.
            holder.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    presenter.onRoomClicked(space?.guid)
                }
            })
        }
        /**
         * Rows here are plain selections, so options and reordering are both turned off.
         */
        override fun isOptionsEnabled(): Boolean {
            return false
        }
        override val isReorderEnabled: Boolean
            get() = false
    }
}
