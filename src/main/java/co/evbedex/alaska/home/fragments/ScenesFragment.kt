/*
 * Shows the scenes of one space and lets the user switch or toggle them, in one of two layouts
 * chosen per space by a model preference: a swipeable pager with a pulse ring and page indicator,
 * or a two-column grid of view holders. In pager mode, selecting a page schedules the switch on a
 * single-thread executor after a short delay, so only the page the user settles on is sent, and a
 * drag or a pending switch blocks other switches. Model changes reach the views through an Rx
 * observer that calls handleUpdate, while a guid-matching helper re-queries the space and writes
 * it into the model service. onCreateView picks the layout, onPause records the mode, and onResume
 * rebuilds only if the preference changed in between. Switches and toggles change the local model
 * service first and then send the request; pager failures show an error dialog, grid failures are
 * only logged.
 */
package co.evbedex.alaska.home.fragments

import android.app.Activity
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.evbedex.alaska.R
import co.evbedex.alaska.home.IncompleteUtils
import co.evbedex.alaska.home.NoonPageIndicator
import co.evbedex.alaska.home.PulseRingImageView
import co.evbedex.alaska.home.SceneAdapter
import co.evbedex.alaska.home.SceneViewPager
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.MatchingGuidsHelper
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.SceneIcon
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.logd
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.TypeCastException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Fragment subclass that will inflate the layout, setup the callbacks, and also handles state changing and switching.
 */
class ScenesFragment : Fragment(), MatchingGuidsHelper.Callback {

    companion object {

        @JvmField
        val TAG: String = Tag.make(ScenesFragment::class.java)

        /**
         * Key of the model preference read by isGridViewEnabled; its value is checked for this
         * space's guid to decide between grid and pager layout.
         */
        private const val GRID_VIEW = "GRID_VIEW"

        // Scene icons that are shown on top of the scene background drawable
        private val SCENE_BACKGROUND_ICONS = setOf(
            "scene_001_relax",
            "scene_003_everyday",
            "scene_005_bright",
            "scene_low",
            "scene_high",
            "scene_medium"
        )

        /**
         * Stores the guid under the "SPACE_GUID" argument, which onCreateView reads back into
         * spaceGuid; init and initGridView later rely on spaceGuid being non-null.
         */
        @JvmStatic
        fun newInstance(spaceGuid: String) =
            ScenesFragment().apply {
                arguments = Bundle().apply {
                    putString("SPACE_GUID", spaceGuid)
                }
            }

        /**
         * Milliseconds between a page becoming selected and its scene being sent. A newer
         * selection inside this window cancels the pending one. Example: page 2 selected at 0 ms,
         * page 3 at 400 ms; page 2's task is cancelled and page 3's runs at 1150 ms.
         */
        private const val SCENE_CHANGE_DELAY = 750L
    }

    /**
     * Passed by value to the grid adapter when it is built; while the adapter's copy is true,
     * binding plays the fade-in, and handleGridUpdate sets the adapter's copy to false on the
     * first model update.
     */
    private var isLoading = true
    /**
     * Passed by value to the grid adapter, where a true value makes binding play fadeOut instead
     * of drawing the normal state.
     */
    private var isExiting = false

    internal var spaceGuid: String? = null    //guid of the space

    internal var mSpace: NoonSpace? = null    //local object of this space

    /**
     * Last ViewPager scroll state reported to SceneChangeListener; getIsActive treats
     * SCROLL_STATE_DRAGGING as busy so no switch is sent while a finger is on the pager.
     */
    internal var mState: Int = 0
    /**
     * Single worker thread that runs the delayed SceneChangeRunnable tasks, so their run method
     * and the switchScene it calls execute off the main thread; shut down in onDestroy.
     */
    private var mPool: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1)

    /**
     * Error dialog built on the first failed switch and shown again on later failures instead of
     * being rebuilt.
     */
    private var mServiceError: AlertDialog? = null

    private var mScroll: NestedScrollView? = null
    private var mRecycler: RecyclerView? = null
    private var mSnapHelper: LinearSnapHelper? = null
    private var mGridAdapter: ScenesRecyclerViewAdapter? = null

    /**
     * Use when grid view is disabled
     */
    internal var mFuture: ScheduledFuture<*>? = null
    /**
     * Pager adapter, rebuilt on every init() call; its scene list is the full or
     * night-light-filtered list, and pager positions index into that list rather than into
     * mSpace.scenes.
     */
    internal var mAdapter: SceneAdapter? = null
    internal var mPager: SceneViewPager? = null
    private var mIndicator: NoonPageIndicator? = null
    internal var mPulseRing: PulseRingImageView? = null
    private var mSceneName: TextView? = null
    internal var mScheduleIcon: ImageView? = null
    internal var mResumeSceneIcon: ImageView? = null
    private var mSceneBackround: ImageView? = null

    /**
     * current handler
     */
    internal var mHandler: Handler? = Handler()

    /**
     * Layout mode last applied; onPause refreshes it from the preference and onResume compares it
     * again, rebuilding the views only when the two differ.
     */
    private var gridView = false

    /**
     * number of columns for the grid view
     */
    private var GRID_VIEW_COLUMNS = 2

    /**
     * listener that constantly listens for changes to the current space
     */
    private var mMatchingGuidsHelper: MatchingGuidsHelper? = null

    /**
     * observable on this space
     */
    internal var modelSubscription: Disposable? = null
    internal var mCoroutineScope: CoroutineScope? = null
    private var mOfflineCB: ((isOffline: Boolean) -> Unit)? = null
    private var sceneClickListener: SceneAdapter.SceneListener? = null
    /**
     * Index of the active scene in the unfiltered mSpace.scenes as last seen by the grid code;
     * handleGridUpdate uses it to redraw the previously active cell when the active scene moves.
     */
    private var prevSceneIdx = 0
    /**
     * The SceneChangeListener in use; it is detached whenever the pager is positioned from code so
     * that programmatic page changes do not schedule a scene switch.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /**
     * Called when fragment is created by fragment manager. Initializes the room guid.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both layouts live in the same inflated tree; every view is looked up once here and init
        // or initGridView only toggle which ones are visible.
        val view = inflater.inflate(R.layout.fragment_scenes, container, false).apply {
            // Retrieve the arguments passed to newInstance
            arguments?.let {
                spaceGuid = arguments!!.getString("SPACE_GUID")
            }

            mScroll = findViewById(R.id.scroll)
            mRecycler = findViewById(R.id.recycler)
            mPager = findViewById(R.id.scene_pager)
            mSceneName = findViewById(R.id.scene_name)
            mPulseRing = findViewById(R.id.pulse_ring)
            mIndicator = findViewById(R.id.indicator)
            mResumeSceneIcon = findViewById(R.id.resume)
            mScheduleIcon = findViewById(R.id.schedule)
            mSceneBackround = findViewById(R.id.scene_background)
        }

        // Resolved by guid in the current structure; the rest of the class reads the space through
        // mSpace, which later model updates replace.
        mSpace = ModelUtils.findSpaceInCurrentStructure(spaceGuid)

        // The preference decides the layout for this space; see isGridViewEnabled for the exact
        // check.
        gridView = isGridViewEnabled()
        if (!gridView)
            init()
        else
            initGridView()

        return view
    }

    /**
     *
     * Called when the container activity's view is paused. Subscriptions/listeners are canceled.
     */
    override fun onPause() {
        super.onPause()
        // Stops the guid helper and detaches the page listener so nothing schedules or re-queries
        // while paused.
        if (mMatchingGuidsHelper != null) {
            mMatchingGuidsHelper!!.stopListening()
        }
        if (pageChangeListener != null) {
            mPager?.removeOnPageChangeListener(pageChangeListener!!)
        }
        // Refreshed here so onResume can tell whether the preference changed while the fragment
        // was paused.
        gridView = isGridViewEnabled()
    }

    /**
     * Listen for space changes
     */
    override fun onResume() {
        super.onResume()

        // Re-reads the space by guid because the model may have changed while paused; a lookup
        // miss keeps the old object.
        val newSpace = ModelUtils.findSpaceInCurrentStructure(mSpace?.guid)
        if (newSpace != null)
            mSpace = newSpace

        // Each call replaces the previous subscription, because SpaceMessageObserver disposes the
        // held one when it is constructed.
        subscribeToSpaceMessages()

        // A switch to pager mode returns right after init(), which already positions the pager and
        // starts listening; a switch to grid mode falls through so the grid branch below also
        // runs.
        if (gridView != isGridViewEnabled()) {
            gridView = isGridViewEnabled()
            if (!gridView) {
                init()
                return
            }
            initGridView()
        }

        if (isGridViewEnabled()) {
            // With two columns, indices 0 to 3 fill the first two rows, so an active scene at
            // index 4 or higher sits further down and the scroll view jumps to the bottom.
            // Example: index 5 is the second cell of the third row.
            if (ModelUtils.findSceneIndex(mSpace?.activeScene?.guid, mSpace) > 3)
                mScroll?.fullScroll(View.FOCUS_DOWN)

            // Records the active scene's position in the unfiltered list; when no scene matches,
            // prevSceneIdx keeps its old value.
            mSpace?.scenes?.indices!!.firstOrNull {
                if (mSpace?.scenes?.get(it)?.guid == mSpace?.activeScene?.guid) {
                    prevSceneIdx = it
                    return@firstOrNull true
                }
                return@firstOrNull false
            }

            checkScenes()

            // Restarts the helper only when onPause left it stopped, so it is not started twice.
            if (mMatchingGuidsHelper != null && !mMatchingGuidsHelper!!.isListening) {
                mMatchingGuidsHelper!!.startListening()
            }
        } else {
            if (!(mSpace?.lightsOn ?: false)) {
                mSceneName?.setTextColor(LocoColor.SECONDARY_FONT.color)
                mPulseRing?.pulseOff()
                mIndicator?.setFillColor(LocoColor.SECONDARY_FONT.color)
            } else {
                mSceneName?.setTextColor(LocoColor.BLACK.color)
                mPulseRing?.pulseOn()
                mIndicator?.setFillColor(LocoColor.PRIMARY.color)
            }

            mSceneName?.text = mSpace?.activeScene?.name

            // Outside night-light hours the night-light scene is filtered out, so the indices used
            // below refer to this list, not to mSpace.scenes.
            val scenes = when (ModelUtils.isInNightlightHours(mSpace?.guid)) {
                true -> mSpace?.scenes ?: emptyList()
                false -> ModelUtils.filterNightLightOut(mSpace)
            }
            mIndicator?.setCount(scenes.size)

            // The existing adapter receives fresh flags, space and scenes; a full notify only
            // happens below when the pager has no adapter attached.
            mAdapter?.setModified(mSpace?.lightingConfigModified ?: false)
            mAdapter?.setLightOn(mSpace?.lightsOn ?: false)
            mAdapter?.setSpace(mSpace)
            mAdapter?.setScenes(scenes)

            if (mSpace?.lightingConfigModified == true) {
                mResumeSceneIcon?.alpha = 1f
                mResumeSceneIcon?.visibility = View.VISIBLE
                mResumeSceneIcon?.setOnClickListener(ResumeClickListener(this))
                mPulseRing?.setModified(true)
            } else {
                mResumeSceneIcon?.alpha = 0f
                mResumeSceneIcon?.visibility = View.INVISIBLE
                mPulseRing?.setModified(false)
            }

            if (mSpace?.activeSceneSchedule != null) {
                mScheduleIcon?.visibility = View.VISIBLE
                mScheduleIcon?.animate()?.run {
                    alpha(1f)
                    start()
                }
            } else
                mScheduleIcon?.alpha = 0f

            // The pager is moved here before pageChangeListener is re-attached further down, so
            // this programmatic move cannot schedule a switch.
            if (mSpace?.activeScene != null) {
                mSceneName?.text = mSpace?.activeScene?.name
                // The active scene is matched by guid in the displayed list, and its index drives
                // the pager, indicator, background and ring image; if it was filtered out, none of
                // the loop's updates apply.
                for (i in scenes.indices) {
                    val scene = ModelUtils.findScene(scenes[i].guid, mSpace)
                    if (scene?.guid == mSpace?.activeScene?.guid) {
                        mSceneName?.text = scene?.name
                        mPager?.setCurrentItem(i, false)
                        mIndicator?.setCurrentItem(i)

                        scene?.icon?.let { icon ->
                            val sceneIcon = SceneIcon.get(icon)
                            sceneIcon?.apply {
                                if ((sceneIcon.apiName ?: "") in SCENE_BACKGROUND_ICONS) {
                                    context?.let {
                                        mSceneBackround?.background = it.getDrawable(R.drawable.scene_background)
                                    }
                                } else
                                    mSceneBackround?.background = null

                                mPulseRing?.setImageDrawable(pulseRing.getDrawable(context))
                            }
                        }

                        mSpace?.lightsOn?.let { lightsOn ->
                            mAdapter?.setLightOn(lightsOn)
                            mPulseRing?.setLightsOn(lightsOn, false)
                        }

                        break
                    }
                }
            } else if (scenes.size > 0) {
                val scene = ModelUtils.findScene(scenes[0].guid, mSpace)
                mSceneName?.text = scene?.name
                mPager?.setCurrentItem(0, false)
                mIndicator?.setCurrentItem(0)

                scene?.icon?.let { icon ->
                    val sceneIcon = SceneIcon.get(icon)
                    sceneIcon?.apply {
                        mPulseRing?.setImageDrawable(pulseRing.getDrawable(context))
                    }
                }

                mSpace?.lightsOn?.let { lightsOn ->
                    mAdapter?.setLightOn(lightsOn)
                    mPulseRing?.setLightsOn(lightsOn, false)
                }
            }

            // The adapter is attached here only when the pager has none.
            if (mPager?.adapter == null) {
                mAdapter?.notifyDataSetChanged()
                mPager?.adapter = mAdapter
            }

            if (mMatchingGuidsHelper != null) {
                mMatchingGuidsHelper!!.startListening()
            }

            // Removing before adding keeps the listener registered once even if it was still
            // attached.
            if (pageChangeListener != null) {
                mPager?.removeOnPageChangeListener(pageChangeListener!!)
                mPager?.addOnPageChangeListener(pageChangeListener!!)
            }

            // A delayed switch scheduled before the pause is dropped, and clearing mFuture stops
            // getIsActive from reporting busy.
            if (mFuture != null) {
                mFuture!!.cancel(true)
            }
            mFuture = null
        }
    }

    /**
     * Cleanup: remove callbacks, remove subscriptions and clean up UI
     */
    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow discards scheduled SceneChangeRunnable tasks that have not started, so no
        // switch is sent after destruction.
        mPool.shutdownNow()
        // Ends the model subscription so handleUpdate is no longer called for this fragment.
        modelSubscription?.dispose()
        mPager?.removeAllViews()
        mPager?.adapter = null
        mPager = null
        mAdapter = null
        mIndicator = null
        mPulseRing = null
        mSceneName = null
        mScheduleIcon = null
        mResumeSceneIcon = null
        mSceneBackround = null

        mRecycler?.removeAllViews()
        mRecycler?.adapter = null
        // The grid adapter is given an empty space and list before it is dropped.
        mGridAdapter?.space = NoonSpace()
        mGridAdapter?.updateScenes(arrayListOf())
        mGridAdapter = null
        mRecycler = null

        mSpace = null
        spaceGuid = null
    }

    /**
     * on guids match, request update
     */
    override fun onGuidsMatch() {
        Logger.d(TAG, "onGuidsMatch called inside ScenesFragment")
        // Matches are ignored unless the helper is still listening; switchScene, toggleScene,
        // handleUpdate and onPause stop it, so matches during a user action are dropped.
        if (mMatchingGuidsHelper == null || !mMatchingGuidsHelper!!.isListening) {
            return
        }
        val callback = object : Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                // Only the first space of the returned structure is written into the current
                // structure; a missing local structure or a body without spaces changes nothing.
                val noonStructure = response.body()
                val structure = NoonModelService.getInstance().getCurrentStructure()
                if (structure == null) {
                    return
                }

                // In grid mode the scene list is reconciled right away; pager mode waits for the
                // model observer.
                if (noonStructure?.spaces != null) {
                    NoonModelService.getInstance().alterSpace(structure.guid, noonStructure.spaces[0])
                    if (isGridViewEnabled())
                        checkScenes()
                }
            }

            // A failed query is only logged; the local space keeps its current state.
            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Logger.e(TAG, "Unable to query space ${mSpace?.name}")
            }
        }
        KushHelper.getInstance().querySpace(spaceGuid, callback)
    }

    override fun onListeningToGuidsError() {
    }

    override fun onGuidsMatchTimeout() {

    }

    /**
     * Builds pager mode: shows pager views, hides and clears the grid, creates a fresh
     * SceneAdapter and SceneChangeListener, positions the pager on the active scene, and only then
     * attaches the listener and starts a new guid helper. Attaching the listener last keeps the
     * initial setCurrentItem calls from scheduling a switch.
     */
    private fun init() {
        mPager?.visibility = View.VISIBLE
        mSceneBackround?.visibility = View.VISIBLE
        mPulseRing?.visibility = View.VISIBLE
        mSceneName?.visibility = View.VISIBLE
        mIndicator?.visibility = View.VISIBLE
        mRecycler?.visibility = View.GONE
        mScroll?.visibility = View.GONE
        // Grid views are detached and the grid adapter dropped so only one layout holds scene
        // views.
        mRecycler?.removeAllViews()
        mRecycler?.adapter = null
        mGridAdapter = null
        if (!(mSpace?.lightsOn ?: false)) {
            mSceneName?.setTextColor(LocoColor.SECONDARY_FONT.color)
            mPulseRing?.pulseOff()
            mIndicator?.setFillColor(LocoColor.SECONDARY_FONT.color)
        } else {
            mSceneName?.setTextColor(LocoColor.BLACK.color)
            mPulseRing?.pulseOn()
            mIndicator?.setFillColor(LocoColor.PRIMARY.color)
        }

        // A new adapter on every call; its listener, space and toggle flag are set before the
        // pager receives it a few lines below.
        mAdapter = SceneAdapter(context).apply {
            setHomeView(true)
        }

        mSceneName?.text = mSpace?.activeScene?.name

        sceneClickListener = SceneSelectListener(this)

        mAdapter?.setListener(sceneClickListener)
        mAdapter?.setSpace(mSpace)
        mAdapter?.setToggleLightEnabled(true)

        mPager?.setPulseHolder(mPulseRing)

        // The old listener is removed before being replaced; otherwise it would stay registered
        // alongside the new one.
        if (pageChangeListener != null) {
            mPager?.removeOnPageChangeListener(pageChangeListener!!)
        }
        pageChangeListener = SceneChangeListener()

        val scenes = when (ModelUtils.isInNightlightHours(mSpace?.guid)) {
            true -> mSpace?.scenes ?: emptyList()
            false -> ModelUtils.filterNightLightOut(mSpace)
        }
        mIndicator?.setCount(scenes.size)

        // The scenes go in together with the current lights-on and modified flags so the first
        // drawn pages already match the space.
        mAdapter?.setScenes(scenes, mSpace?.lightsOn ?: false, mSpace?.lightingConfigModified ?: false)
        mPager?.adapter = mAdapter

        mPager?.setOnClickListener(PagerClickListenerInit(this))

        if (mSpace?.lightingConfigModified == true) {
            mResumeSceneIcon?.alpha = 1f
            mResumeSceneIcon?.visibility = View.VISIBLE
            mResumeSceneIcon?.setOnClickListener(ResumeClickListener(this))
            mPulseRing?.setModified(true)
        } else {
            mResumeSceneIcon?.alpha = 0f
            mResumeSceneIcon?.visibility = View.INVISIBLE
            mPulseRing?.setModified(false)
        }

        if (mSpace?.activeSceneSchedule != null) {
            mScheduleIcon?.animate()?.run {
                alpha(1f)
                start()
            }
        } else
            mScheduleIcon?.alpha = 0f

        subscribeToSpaceMessages()

        // Same positioning as onResume's pager branch, but guids are compared on the displayed
        // list directly without a second findScene lookup.
        if (mSpace?.activeScene != null) {
            mSceneName?.text = mSpace?.activeScene?.name
            for (i in scenes.indices) {
                val scene = scenes[i]
                if (scene.getGuid() == mSpace?.activeScene?.guid) {
                    mSceneName?.text = scene.getName()
                    mPager?.setCurrentItem(i, false)
                    mIndicator?.setCurrentItem(i)

                    val sceneIcon = scene.getIcon()?.let { SceneIcon.get(it) }
                    if (sceneIcon != null) {

                        if ((sceneIcon.apiName ?: "") in SCENE_BACKGROUND_ICONS) {
                            context?.let {
                                mSceneBackround?.background = it.getDrawable(R.drawable.scene_background)
                            }
                        } else
                            mSceneBackround?.background = null

                        mPulseRing?.setImageDrawable(sceneIcon.pulseRing.getDrawable(context))
                    }

                    mSpace?.lightsOn?.let { lightsOn ->
                        mAdapter?.setLightOn(lightsOn)
                        mPulseRing?.setLightsOn(lightsOn, false)
                    }
                    break
                }
            }
        } else if (mSpace?.scenes != null && mSpace?.scenes!!.size > 0) {
            val scene = mSpace!!.scenes[0]
            mSceneName?.text = scene.getName()
            mPager?.setCurrentItem(0, false)
            mIndicator?.setCurrentItem(0)

            val sceneIcon = scene.getIcon()?.let { SceneIcon.get(it) }
            if (sceneIcon != null) {
                mPulseRing?.setImageDrawable(sceneIcon.pulseRing.getDrawable(context))
            }

            mSpace?.lightsOn?.let { lightsOn ->
                mAdapter?.setLightOn(lightsOn)
                mPulseRing?.setLightsOn(lightsOn, false)
            }
        }

        // Redraws the ring after its image, modified and lights-on state were set above.
        mPulseRing?.update()

        mAdapter?.notifyDataSetChanged()

        mPager?.addOnPageChangeListener(pageChangeListener!!)

        // ScenePageTransformer is one object shared by every page; see transformPage for the scale
        // and alpha curve.
        mPager?.setPageTransformer(false, ScenePageTransformer)

        //listen on this space for updates
        mMatchingGuidsHelper?.stopListening()
        // The previous helper is stopped first so only the new one listens; spaceGuid must be
        // non-null here.
        mMatchingGuidsHelper = MatchingGuidsHelper(this, spaceGuid!!, 30000L)
        mMatchingGuidsHelper!!.startListening()
    }

    /**
     * Builds grid mode: clears the pager decorations, starts a guid helper, records the active
     * index, sets up a two-column RecyclerView with a snap helper and a fresh
     * ScenesRecyclerViewAdapter, then hides the pager views and shows the grid.
     */
    private fun initGridView() {
        mResumeSceneIcon?.alpha = 0f
        mResumeSceneIcon?.visibility = View.INVISIBLE
        mPulseRing?.setModified(false)
        mScheduleIcon?.alpha = 0f
        mMatchingGuidsHelper = MatchingGuidsHelper(this, spaceGuid!!, 30000L)
        mMatchingGuidsHelper!!.startListening()

        mSpace?.scenes?.indices!!.firstOrNull {
            if (mSpace?.scenes?.get(it)?.guid == mSpace?.activeScene?.guid) {
                prevSceneIdx = it
                return@firstOrNull true
            }
            return@firstOrNull false
        }

        mRecycler?.apply {
            layoutManager = GridLayoutManager(this@ScenesFragment.context?.applicationContext
                ?: throw NullPointerException(), GRID_VIEW_COLUMNS)
            // LinearSnapHelper.attachToRecyclerView throws when the RecyclerView already has a
            // fling listener, so any previous one is cleared first.
            onFlingListener = null
        }

        mSnapHelper = LinearSnapHelper().apply { attachToRecyclerView(mRecycler) }

        // The full or filtered list is chosen as in pager mode; both casts require the model to
        // hold ArrayList instances.
        val isInNightLightHours = ModelUtils.isInNightlightHours(spaceGuid)
        val scenes = when (isInNightLightHours) {
            true -> mSpace?.scenes as ArrayList<NoonScene>
            false -> ModelUtils.filterNightLightOut(mSpace) as ArrayList<NoonScene>
        }

        // The adapter copies isLoading, isExiting, the scope and the offline callback as they are
        // now; later changes to those fragment fields do not reach it.
        mGridAdapter = ScenesRecyclerViewAdapter(context?.applicationContext
                ?: throw NullPointerException(), mSpace!!, scenes, mCoroutineScope, isLoading, isExiting, mOfflineCB)
        mRecycler?.adapter = mGridAdapter

        // One-shot listener: after the first layout pass it scrolls to the bottom when the active
        // scene is past index 3, otherwise to the top, then unregisters itself so later layouts do
        // not scroll.
        var listener: ViewTreeObserver.OnGlobalLayoutListener? = null
        listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (ModelUtils.findSceneIndex(mSpace?.activeScene?.guid, mSpace) > 3)
                    mScroll?.fullScroll(View.FOCUS_DOWN)
                else
                    mScroll?.fullScroll(View.FOCUS_UP)

                mRecycler?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
            }
        }
        mRecycler?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
        mScroll?.isSmoothScrollingEnabled = true

        // The pager's pages and adapter are cleared so only the grid holds scene views.
        mPager?.removeAllViews()
        mPager?.adapter = null

        mPager?.visibility = View.GONE
        mSceneBackround?.visibility = View.GONE
        mPulseRing?.visibility = View.GONE
        mSceneName?.visibility = View.GONE
        mIndicator?.visibility = View.GONE
        mRecycler?.visibility = View.VISIBLE
        mScroll?.visibility = View.VISIBLE
    }

    /**
     * Perform the space's active scene switch: Update database and make request to api
     */
    internal fun switchScene(space: NoonSpace?, noonScene: NoonScene?) {
        // The guid helper is stopped before the switch so a match from the previous state cannot
        // trigger a re-query mid-change; handleUpdate starts it again.
        Logger.d(TAG, "switchScene:")
        if (mMatchingGuidsHelper != null) {
            mMatchingGuidsHelper!!.stopListening()
        }

        // Refuses while a delayed switch is pending or the user is dragging; SceneChangeRunnable
        // clears its own future before calling here, so it is not blocked by itself.
        if (getIsActive())
            return

        // The lights-on state is kept as it is; the switch only changes which scene is active.
        val lightsOn = space?.lightsOn ?: false

        // If any switch in the space is offline the offline callback fires; when the space is not
        // online at all, only the local model is updated, without a request, and the method ends.
        // A null space guid or scene throws at this point.
        if (ModelUtils.getSwitchesOffline(mSpace) > 0) {
            mOfflineCB?.invoke(true)
            if (!ModelUtils.isOnline(mSpace)) {
                NoonModelService.getInstance().alterSpaceActiveSceneWithoutUpdate(space?.guid
                        ?: throw NullPointerException(), noonScene ?: throw NullPointerException(), lightsOn)

                return
            }
        }

        // The local model is changed before the request is sent; a failed request only shows the
        // error dialog and leaves these model changes in place.
        if (space?.guid != null && noonScene != null) {
            NoonModelService.getInstance().alterLightsOn(space.guid, lightsOn)
            NoonModelService.getInstance().alterSpaceActiveScene(space.guid, noonScene.guid)
            NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, false)
            KushHelper.getInstance().setScene(space.guid, noonScene.guid, lightsOn, object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showSceneChangeError()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                }
            })
        }

    }

    private fun showSceneChangeError() {
        // Runs on mHandler, created with the fragment, so the dialog work happens on that
        // handler's thread whichever thread reports the failure.
        mHandler?.post {
            // Built once; if building fails the field stays null and no dialog appears for this
            // failure.
            if (mServiceError == null) {
                try {
                    mServiceError = DialogUtils.showMessageDialog(activity as Activity,
                        R.string.home_error_title,
                        R.string.home_error_scene_change,
                        R.drawable.dialog_warning)
                } catch (e: TypeCastException) {
                    Logger.e(TAG, "error: fragment activity context missing.")
                }

            }
            mServiceError?.let {
                if (!it.isShowing)
                    mServiceError?.show()
            }
        }
    }


    /**
     * Update scene image fix
     *
     * @param lightsOn the space's lightsOn value
     * @param sceneIcon current scenes icon
     */
    private fun updateSceneFix(lightsOn: Boolean, sceneIcon: SceneIcon) {
        if (context == null)
            return

        // Program a state list that changes between two icons of the current scene's icon
        val sceneSL = StateListDrawable()

        val sceneOnIcon = context?.getDrawable(sceneIcon.onResource)
        val sceneOffIcon = context?.getDrawable(sceneIcon.offResource)

        // The state_selected entry maps to the on icon and the negated attribute to the off icon;
        // a StateListDrawable uses the first entry whose states match.
        sceneSL.addState(intArrayOf(android.R.attr.state_selected), sceneOnIcon)
        sceneSL.addState(intArrayOf(-android.R.attr.state_selected), sceneOffIcon)

    }

    private fun subscribeToSpaceMessages() {
        // Model emissions are observed on the main thread, so handleUpdate may touch views
        // directly.
        NoonModelService.getInstance().noonModelObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SpaceMessageObserver(this))
    }

    /**
     * Applies a new copy of the space to the current layout. Grid mode hands off to
     * handleGridUpdate. Pager mode detaches the page listener and stops the guid helper, restores
     * lights, schedule and resume state, then either returns early while the user is busy or
     * repositions the pager and refreshes the adapter's scene list, and finally re-attaches both.
     */
    internal fun handleUpdate(space: NoonSpace?) {

        // A null space, as passed when the guid is not found in the current structure, is ignored.
        if (space == null)
            return

        mSpace = space

        if (isGridViewEnabled()) {
            handleGridUpdate(space)
            return
        }

        // Detached so that the setCurrentItem call below does not reach onPageSelected and
        // schedule a switch.
        if (pageChangeListener != null) {
            mPager?.removeOnPageChangeListener(pageChangeListener!!)
        }

        if (mMatchingGuidsHelper != null) {
            mMatchingGuidsHelper!!.stopListening()
        }

        toggleLightsOn(mSpace?.lightsOn ?: false)

        if (space.activeSceneSchedule != null) {
            mScheduleIcon?.visibility = View.VISIBLE
            mScheduleIcon?.animate()?.run {
                alpha(1f)
                start()
            }
        } else
            mScheduleIcon?.animate()?.alpha(0f)?.start()

        if (space.lightingConfigModified == true) {
            mResumeSceneIcon?.visibility = View.VISIBLE
            mResumeSceneIcon?.alpha = 1f
            mResumeSceneIcon?.setOnClickListener(HandleUpdateResumeClick(this))
            mPulseRing?.setModified(true)
            mAdapter?.setModified(true)
        } else {
            mResumeSceneIcon?.alpha = 0f
            mResumeSceneIcon?.visibility = View.INVISIBLE
            mResumeSceneIcon?.setOnClickListener { }
            mPulseRing?.setModified(false)
            mAdapter?.setModified(false)
        }

        // While the user drags or a delayed switch waits, the pager is left where the user put it;
        // only the listener and helper are restored.
        if (getIsActive()) {
            if (pageChangeListener != null) {
                mPager?.addOnPageChangeListener(pageChangeListener!!)
            }
            if (mMatchingGuidsHelper == null) {
                mMatchingGuidsHelper = MatchingGuidsHelper(this, spaceGuid!!, 30000L)
                mMatchingGuidsHelper!!.startListening()
            } else if (!mMatchingGuidsHelper!!.isListening) {
                mMatchingGuidsHelper!!.startListening()
            }
            return
        }

        if (mSpace?.activeScene != null) {
            val newSceneGuid = mSpace?.activeScene!!.guid
            // Stays 0 when the active scene is not in the displayed list, so page 0 is shown.
            var position = 0
            // Uses the same full-or-filtered rule as the adapter so the found position matches a
            // pager page.
            val scenes = if (ModelUtils.isInNightlightHours(mSpace?.guid)) mSpace?.scenes!! else ModelUtils.filterNightLightOut(mSpace)

            for (i in scenes.indices) {
                if (scenes[i].guid != newSceneGuid) continue
                position = i
                break
            }

            val sceneIcon = SceneIcon.get(scenes.getOrNull(position)?.icon)
            if ((sceneIcon?.apiName ?: "") in SCENE_BACKGROUND_ICONS) {
                context?.let {
                    mSceneBackround?.background = it.getDrawable(R.drawable.scene_background)
                }
            } else
                mSceneBackround?.background = null

            mPager?.setCurrentItem(position)

            // Any pending delayed switch is cancelled because the model now names the active
            // scene.
            if (mFuture != null) {
                mFuture!!.cancel(true)
            }
            mFuture = null

            if (mPulseRing != null) {
                mPulseRing!!.setImageDrawable(SceneIcon.get(scenes.getOrNull(position)?.icon)!!.pulseRing
                        .getDrawable(context))
            }

            mPulseRing?.update()
            mSceneName?.text = mSpace?.activeScene?.name
        } else {
            Logger.e(TAG, "handleUpdate: active scene is null.")
        }

        // The adapter's scene list is replaced only when its size disagrees with what the model
        // implies for the current night-light state.
        val isInNightLightHours = ModelUtils.isInNightlightHours(mSpace?.guid)
        if (isInNightLightHours) {
            if (mAdapter?.scenes?.size != (mSpace?.scenes?.size ?: 0)) {
                val scenes = mSpace?.scenes ?: emptyList()

                mIndicator?.setCount(scenes.size)

                mAdapter?.setScenes(scenes, mSpace?.lightsOn ?: false, mSpace?.lightingConfigModified
                        ?: false)

                mAdapter?.notifyDataSetChanged()
            }
        } else {
            // NOTE: Subtract by one to account for nightlight scene if not in night light hours.
            if (mAdapter?.scenes?.size != ((mSpace?.scenes?.size ?: 1) - 1)) {
                // Example: a space with 5 scenes outside night-light hours expects 4 in the
                // adapter, so an adapter still holding 5 is refilled with the filtered list; a
                // null scene list expects 0.
                val scenes = ModelUtils.filterNightLightOut(mSpace)

                mIndicator?.setCount(scenes.size)

                mAdapter?.setScenes(scenes, mSpace?.lightsOn ?: false, mSpace?.lightingConfigModified
                        ?: false)

                mAdapter?.notifyDataSetChanged()
            }
        }

        // Restarts the listening stopped at the top of this method, creating a helper if none
        // exists yet.
        if (mMatchingGuidsHelper == null) {
            mMatchingGuidsHelper = MatchingGuidsHelper(this, spaceGuid!!, 30000L)
            mMatchingGuidsHelper!!.startListening()
        } else if (!mMatchingGuidsHelper!!.isListening) {
            mMatchingGuidsHelper!!.startListening()
        }

        if (pageChangeListener != null) {
            mPager?.addOnPageChangeListener(pageChangeListener!!)
        }

    }

    /**
     * Toggles the given scene on or off for this space
     */
    internal suspend fun toggleScene(scene: NoonScene, isOn: Boolean) {
        // Cancels any delayed swipe switch so it cannot override this toggle.
        if (mFuture != null) {
            mFuture?.cancel(true)
            Logger.d(TAG, "toggleScene: future canceled")
            mFuture = null
        }

        if (mMatchingGuidsHelper != null) {
            mMatchingGuidsHelper!!.stopListening()
        }

        // With offline switches the offline callback fires; when the space is not online at all,
        // only the model is changed and each attached page's thumbnail is marked selected or not
        // directly, without a request.
        if (ModelUtils.getSwitchesOffline(mSpace) > 0) {
            mOfflineCB?.invoke(true)

            if (!ModelUtils.isOnline(mSpace)) {
                NoonModelService.getInstance()
                        .alterSpaceActiveScene(mSpace?.guid, scene.guid)

                NoonModelService.getInstance().alterLightsOn(mSpace?.guid, isOn)

                // Pages are found by the scene's hashCode used as the view tag; pages not
                // currently attached give no view and are skipped.
                mAdapter?.scenes?.let {

                    for (i in it.indices) {
                        val scene = mAdapter?.scenes?.get(i)
                        val view = mPager?.findViewWithTag<View>(scene?.hashCode())
                        val thumbnailView = view?.findViewById<AppCompatImageView>(R.id.thumbnail)
                        thumbnailView?.isSelected = isOn
                    }
                }

                mAdapter?.notifyDataSetChanged()
                return
            }
        }


        // The model is changed before the request; a failed request only shows the error dialog.
        NoonModelService.getInstance().toggleScene(mSpace?.guid, scene.guid, isOn, false)

        // This suspend function runs in mCoroutineScope, whose dispatcher this class does not
        // choose, so the view changes are posted to mHandler.
        mHandler?.post { toggleLightsOn(isOn) }

        KushHelper.getInstance().setSceneAsync(mSpace?.guid, scene.guid, isOn, object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Logger.d(TAG, "scene failure")
                showSceneChangeError()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            }
        })
    }

    /**
     * True while a delayed switch is scheduled or the pager is being dragged; switchScene,
     * SceneChangeRunnable, handleUpdate and the pager click listener use it to stay out of the way
     * of user interaction.
     */
    private fun getIsActive(): Boolean = mFuture != null || mState == ViewPager.SCROLL_STATE_DRAGGING

    /**
     * Invoked with true when a switch or toggle finds offline switches; the grid adapter only
     * receives the value held when initGridView runs.
     */
    fun setOfflineCallback(cb: (isOffline: Boolean) -> Unit) {
        mOfflineCB = cb
    }


    /**
     * Looks the guid up with findSpace rather than in the current structure, then rebuilds pager
     * mode whatever the grid preference says.
     */
    fun setSpace(newSpaceGuid: String) {
        spaceGuid = newSpaceGuid
        mSpace = ModelUtils.findSpace(spaceGuid)
        init()
    }

    /**
     * Indices of the space's lines, set by the home screen after it queried the space again.
     */
    internal var mLineList: ArrayList<Int>? = null

    fun setLineList(lineList: ArrayList<Int>) {
        mLineList = lineList
    }

    /**
     * Used to launch toggles and passed to the grid adapter in initGridView; when it is null,
     * launch is skipped and no toggle request is sent.
     */
    fun setCoroutineScope(scope: CoroutineScope?) {
        mCoroutineScope = scope
    }

    /**
     * Restyles pager mode for lights on or off and marks every attached page's thumbnail selected
     * to match; the indicator is moved to the active scene's index in the adapter list.
     */
    private fun toggleLightsOn(isOn: Boolean) {
        if (isOn) {
            mSceneName?.setTextColor(LocoColor.BLACK.color)
            mIndicator?.setFillColor(LocoColor.PRIMARY.color)
            mAdapter?.setLightOn(true)
            mPulseRing?.setLightsOn(true)
            mPulseRing?.setLightsOn(true, true)
            mAdapter?.scenes?.let {
                for (i in it.indices) {
                    val scene = mAdapter!!.scenes!![i]
                    val view = mPager?.findViewWithTag<View>(scene.hashCode())
                    val thumbnailView = view?.findViewById<AppCompatImageView>(R.id.thumbnail)
                    thumbnailView?.isSelected = true

                    if (scene.guid == mSpace?.activeScene?.guid) {
                        mIndicator?.setCurrentItem(i)
                    }
                }
            }
        } else {
            mSceneName?.setTextColor(LocoColor.SECONDARY_FONT.color)
            mIndicator?.setFillColor(LocoColor.SECONDARY_FONT.color)
            mPulseRing?.setLightsOn(false)
            mAdapter?.setLightOn(false)
            mPulseRing?.setLightsOn(false, true)
            mAdapter?.scenes?.let {
                for (i in it.indices) {
                    val scene = mAdapter!!.scenes!![i]
                    val view = mPager?.findViewWithTag<View>(scene.hashCode())
                    val thumbnailView = view?.findViewById<AppCompatImageView>(R.id.thumbnail)
                    thumbnailView?.isSelected = false

                    if (scene.guid == mSpace?.activeScene?.guid) {
                        mIndicator?.setCurrentItem(i)
                    }
                }
            }
        }
    }

    /**
     * True only when the model has a GRID_VIEW preference whose value contains this space's guid;
     * a missing model, preference, value or guid gives false, and only the first GRID_VIEW
     * preference is read.
     */
    private fun isGridViewEnabled() = NoonModelService.getInstance().model?.preferences?.firstOrNull { it?.key == GRID_VIEW }?.let {
        spaceGuid?.let { guid ->
            it.value?.contains(guid) ?: false
        } ?: false
    } ?: false

    private fun checkScenes() {
        // Posted so the grid adapter changes run on mHandler's thread. In night-light hours the
        // full list is always pushed. Otherwise the filtered list replaces the adapter's only if
        // the sizes differ or some index holds a different guid. Example: adapter [A,B,C] and
        // filtered [A,C,B] differ at index 1, so the list is replaced; equal lists cause no
        // redraw.
        mHandler?.post {
            val isInNightLightHours = ModelUtils.isInNightlightHours(mSpace?.guid)
            val filteredScenes = if (isInNightLightHours) {
                mGridAdapter?.updateScenes(mSpace?.scenes as ArrayList<NoonScene>? ?: arrayListOf())
                return@post
            } else
                ModelUtils.filterNightLightOut(mSpace)

            if (mGridAdapter?.scenes?.size == filteredScenes.size) {
                filteredScenes.forEachIndexed { index, scene ->
                    if (scene.guid != mGridAdapter?.scenes?.get(index)?.guid) {
                        mGridAdapter?.updateScenes(filteredScenes as ArrayList<NoonScene>)
                        return@post
                    }
                }
            } else {
                mGridAdapter?.updateScenes(filteredScenes as ArrayList<NoonScene>)
            }

        }
    }

    /**
     * Ends the loading animation for later binds, gives the adapter the new space, and redraws the
     * old and new active cells. Example: the active scene moves from index 1 to 3, so items 1 and
     * 3 are notified; with no active match only the remembered index is redrawn. checkScenes then
     * reconciles the list.
     */
    private fun handleGridUpdate(space: NoonSpace) {
        mGridAdapter?.setIsLoading(false)

        mGridAdapter?.space = space

        mSpace?.scenes?.indices!!.firstOrNull {
            if (mSpace?.scenes?.get(it)?.guid == mSpace?.activeScene?.guid) {
                if (prevSceneIdx != it) {
                    mGridAdapter?.notifyItemChanged(prevSceneIdx)
                }

                prevSceneIdx = it

                return@firstOrNull true
            }
            return@firstOrNull false
        }

        mGridAdapter?.notifyItemChanged(prevSceneIdx)

        checkScenes()
    }

    /**
     * Delayed task created by onPageSelected and run on mPool's thread after SCENE_CHANGE_DELAY.
     * It sends the switch only when the selected scene differs from the space's active scene, and
     * posts the ring and resume-icon changes to mHandler because this thread must not touch views.
     */
    internal inner class SceneChangeRunnable(val sceneChangeListener: SceneChangeListener,
                                             val position: Int, val sceneIcon: SceneIcon?, val space:
                                             NoonSpace?, val scene: NoonScene?) : Runnable {

        override fun run() {
            // The scheduled change is running now, so it no longer blocks the switch. A newer
            // switch that is still waiting out its delay stays recorded.
            synchronized(this@ScenesFragment) {
                if ((mFuture?.getDelay(TimeUnit.MILLISECONDS) ?: 0L) <= 0L) {
                    mFuture = null
                }
            }

            // getIsActive() here is true while the user is dragging or a newer switch is
            // pending. A drag that starts before the delay ends drops this switch.
            if (space == null || scene == null || getIsActive()) {
                Logger.e(TAG, "space or scene missing, or fragment is active ${getIsActive()}")
                return
            }

            // Settling on the page of the already active scene sends nothing.
            if (mSpace?.activeScene?.guid != scene.guid) {
                mHandler?.post {
                    mPulseRing?.pulseOff()
                    mPulseRing?.setModified(false)
                    mResumeSceneIcon?.alpha = 0f
                    mResumeSceneIcon?.visibility = View.INVISIBLE

                    if (mPulseRing?.isLightsOn == true) {
                        mPulseRing?.pulseOnAnimate()
                    } else {
                        mPulseRing?.update()
                    }
                }

                switchScene(space, scene)
            }
        }
    }

    /**
     * Tapping the pager switches scenes. In night-light hours the pager's tag, when set, indexes
     * the unfiltered mSpace.scenes, otherwise the active scene is taken; a switch happens only if
     * that differs from the active scene, and the ring and resume icon are reset. Outside
     * night-light hours a tap switches to the first filtered scene when it is not already active.
     */
    internal class PagerClickListenerInit(val fragment: ScenesFragment) : View.OnClickListener {

        override fun onClick(v: View?) {
            if (ModelUtils.isInNightlightHours(fragment.mSpace?.guid)) {

                if (fragment.getIsActive()) return
                val tag = fragment.mPager?.tag
                val scene: NoonScene?
                if (tag != null) {
                    scene = fragment.mSpace!!.scenes!![tag as Int]
                } else
                    scene = fragment.mSpace!!.activeScene

                if (scene != fragment.mSpace!!.activeScene) {
                    fragment.switchScene(fragment.mSpace, scene)
                    fragment.mPulseRing?.pulseOff()
                    fragment.mPulseRing?.setModified(false)
                    fragment.mResumeSceneIcon?.alpha = 0f
                    fragment.mResumeSceneIcon?.visibility = View.INVISIBLE
                }

            } else {
                val scene = ModelUtils.filterNightLightOut(fragment.mSpace)
                if (scene[0] != fragment.mSpace?.activeScene) {
                    fragment.switchScene(fragment.mSpace, scene[0])
                }
            }
        }
    }

    /**
     * Scene listener whose click toggles to the opposite of the current lights-on state, so lights
     * on gives isOn false; the suspend toggleScene is launched in mCoroutineScope and nothing
     * happens when the scope is null.
     */
    internal class SceneClickListenerInit(val fragment: ScenesFragment) : SceneAdapter.SceneListener {
        override fun onClick(space: NoonSpace?, scene: NoonScene, lightsOn: Boolean, modified: Boolean) {
            onSceneToggle(scene, !lightsOn)
        }

        fun onSceneLoaded(scene: NoonScene?) {

        }

        fun onSceneToggle(scene: NoonScene, isOn: Boolean) {
            fragment.mCoroutineScope?.launch {
                fragment.toggleScene(scene, isOn)
            }
        }

        fun onThumbnailSelected(scene: NoonScene?) {

        }
    }

    /**
     * Tracks pager movement: remembers the last scrolled position and the position at the last
     * idle state, schedules a delayed switch on each page selection, and drives the pulse ring
     * from scroll state changes.
     */
    inner class SceneChangeListener : ViewPager.OnPageChangeListener {

        /**
         * Updated by every onPageScrolled call; -1 until the first one.
         */
        private var mPosition: Int = -1
        /**
         * -1 means no idle position recorded yet; the first drag or unknown state takes the
         * current position as the baseline.
         */
        private var mLastIdlePosition: Int = -1
        internal val TAG = Tag.make(SceneChangeListener::class.java)
        internal val fragment: ScenesFragment get() = this@ScenesFragment

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            Logger.d(TAG, "onPageScrolled: $position $positionOffset $positionOffsetPixels")
            mPosition = position
        }

        override fun onPageSelected(position: Int) {
            Logger.d(TAG, "onPageSelected: $position")
            val space = mSpace
            // An incomplete space is handed to IncompleteUtils and no switch is scheduled.
            if (IncompleteUtils.isIncomplete(space)) {
                IncompleteUtils.handleIncompleteRoom(context, space)
                return
            }

            mIndicator?.setCurrentItem(position)

            // Index into the adapter's displayed list, which matches pager positions.
            val scene = mAdapter?.scenes?.getOrNull(position)
            var sceneIcon: SceneIcon? = null

            if (scene != null) {
                mSceneName?.text = scene.name
                if (scene.icon != null) {
                    sceneIcon = SceneIcon.get(scene.icon)
                    sceneIcon?.showGrayRings
                    val lightsOn = ModelUtils.value(space?.lightsOn)
                    updateSceneFix(lightsOn, sceneIcon!!)
                }
            }

            // cancel(false) drops a task that has not started but does not interrupt one already
            // running.
            if (mFuture != null) {
                mFuture!!.cancel(false)
                Logger.d(TAG, "future canceled")
                mFuture = null
            }

            val sIcon = sceneIcon?.apiName ?: ""
            if (sIcon in SCENE_BACKGROUND_ICONS) {
                context?.let {
                    mSceneBackround?.background = it.getDrawable(R.drawable.scene_background)
                }
            } else
                mSceneBackround?.background = null

            Logger.d(TAG, "future created")
            // Synchronized on the fragment, the same lock SceneChangeRunnable.run holds while it
            // decides whether to clear mFuture, so the assignment and that check never interleave.
            synchronized(this@ScenesFragment) {
                mFuture = mPool.schedule(SceneChangeRunnable(this, position, sceneIcon, space, scene),
                        SCENE_CHANGE_DELAY, TimeUnit.MILLISECONDS)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Stored for getIsActive.
            mState = state
            if (BuildUtils.isDebug()) {
                val stateName = when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        "idle"
                    }
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        "dragging"
                    }
                    ViewPager.SCROLL_STATE_SETTLING -> {
                        "settling"
                    }
                    else -> "dragging"
                }
                Logger.d(TAG, "onPageScrollStateChanged: $stateName")
            }
            when (state) {
                ViewPager.SCROLL_STATE_IDLE -> {
                    // Example: idle on page 2, drag, release back on page 2: positions match and,
                    // with lights on, the pulse animation is replayed. Ending on page 3 only logs
                    // the change and leaves the ring to the scheduled switch.
                    if (mLastIdlePosition == mPosition) {
                        Logger.d(TAG, "IDLE: didn't change ")
                        if (mPulseRing != null && mPulseRing!!.isLightsOn) {
                            mHandler!!.post(IdleRunnable(fragment = this@ScenesFragment))
                        }
                    } else
                        Logger.d(TAG, "IDLE: did change ")
                    mLastIdlePosition = mPosition
                }
                ViewPager.SCROLL_STATE_DRAGGING -> {
                    if (mLastIdlePosition == -1)
                        mLastIdlePosition = mPosition
                    // The ring stops pulsing as soon as a drag starts; the work is posted to
                    // mHandler.
                    mHandler!!.post(DraggingRunnable(fragment = this@ScenesFragment))
                }
                ViewPager.SCROLL_STATE_SETTLING -> {
                }
                else -> {
                    if (mLastIdlePosition == -1)
                        mLastIdlePosition = mPosition
                    mPulseRing?.pulseOff()
                }
            }
        }

    }

    /**
     * Posted when the pager settles back on the same page with lights on.
     */
    internal class IdleRunnable(val fragment: ScenesFragment) : Runnable {

        override fun run() {
            fragment.mPulseRing?.pulseOnAnimate()
        }
    }

    /**
     * Posted when a drag starts.
     */
    internal class DraggingRunnable(val fragment: ScenesFragment) : Runnable {

        override fun run() {
            fragment.mPulseRing?.pulseOff()
        }
    }

    /**
     * Re-applies the active scene: moves the pager to that scene's index in the adapter list and
     * calls switchScene, which returns early while a delayed switch is pending or a drag is in
     * progress. Requires mSpace.activeScene, mAdapter and its scene list to be non-null.
     */
    internal class ResumeClickListener(val fragment: ScenesFragment) : View.OnClickListener {

        override fun onClick(v: View?) {
            val activeSceneGuid = fragment.mSpace!!.activeScene!!.guid
            for (i in fragment.mAdapter!!.scenes!!.indices) {
                val scene = fragment.mAdapter!!.scenes!![i]
                if (scene.guid == activeSceneGuid) {
                    if (fragment.mPager != null) {
                        fragment.mPager!!.currentItem = i
                        fragment.switchScene(fragment.mSpace, scene)
                    }
                    break
                }
            }
        }

    }

    /**
     * Grid toggle callback: a failure is only logged with the fragment's TAG, with no dialog, and
     * a response does nothing.
     */
    internal class SceneToggleFailureCallback : Callback<ResponseBody> {

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Logger.d(TAG, "scene toggle failed: ${t.message}")
        }
    }

    /**
     * Observer built once per subscribeToSpaceMessages call. Construction disposes the fragment's
     * previous subscription, so onSubscribe then finds it disposed and records the new one; at
     * most one subscription stays live.
     */
    internal class SpaceMessageObserver(val fragment: ScenesFragment) : Observer<NoonModel> {

        init {
            this.fragment.modelSubscription?.dispose()
        }

        override fun onSubscribe(d: Disposable) {
            // A Disposable is recorded when none is held or the held one is already disposed.
            if (fragment.modelSubscription == null || fragment.modelSubscription!!.isDisposed) {
                fragment.modelSubscription = d
            }
        }

        override fun onNext(model: NoonModel) {
            // Models without structures are ignored; otherwise the space is read again by guid
            // from the current structure and passed to handleUpdate, which ignores null.
            if (model.structures == null) return
            val space = ModelUtils.findSpaceInCurrentStructure(fragment.mSpace?.guid)
            fragment.handleUpdate(space)
        }

        override fun onError(e: Throwable) {}

        override fun onComplete() {}
    }

    internal object ScenePageTransformer : ViewPager.PageTransformer {

        /**
         * position is the page's offset from the centre in page widths. The centred page is 1.3x
         * and opaque; pages to the right and beyond -1 on the left are 1x at 0.2 alpha. Between -1
         * and 0 both interpolate: at -0.5 scale is 1.3-0.15 = 1.15 and alpha 1-0.4 = 0.6, reaching
         * 1.0 and 0.2 at -1.
         */
        override fun transformPage(page: View, position: Float) {
            if (position < -1) {
                page.scaleX = 1f
                page.scaleY = 1f
                page.alpha = 0.2f
                val thumbnail = page.findViewById<AppCompatImageView>(R.id.thumbnail)
                if (thumbnail != null) thumbnail.alpha = 0.2f
            } else if (position > 0) {
                page.scaleX = 1f
                page.scaleY = 1f
                page.alpha = 0.2f
            } else if (position == 0f) {
                page.scaleX = 1.3f
                page.scaleY = 1.3f
                page.alpha = 1f
                val thumbnail = page.findViewById<AppCompatImageView>(R.id.thumbnail)
                if (thumbnail != null) thumbnail.alpha = 1f
            } else {
                page.scaleX = 1.3f + position * 0.3f
                page.scaleY = 1.3f + position * 0.3f
                page.alpha = 1f + position * 0.8f
                val thumbnail = page.findViewById<AppCompatImageView>(R.id.thumbnail)
                if (thumbnail != null) thumbnail.alpha = 1f + position * 0.8f
            }
        }
    }

    /**
     * Same as ResumeClickListener but does nothing when the space has no active scene;
     * handleUpdate installs this listener.
     */
    internal class HandleUpdateResumeClick(val fragment: ScenesFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (fragment.mSpace!!.activeScene != null) {
                val activeSceneGuid = fragment.mSpace!!.activeScene!!.guid
                for (i in fragment.mAdapter!!.scenes!!.indices) {
                    val scene = fragment.mAdapter!!.scenes!![i]
                    if (scene.guid == activeSceneGuid) {
                        if (fragment.mPager != null) {
                            fragment.mPager!!.currentItem = i
                            fragment.switchScene(fragment.mSpace, scene)
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Grid cell for one scene. Taps on the icon, name or background toggle the scene and the
     * resume icon forces it on; the cell changes the model and its own views at once and sends the
     * request in the coroutine scope. Display state comes from the space looked up by guid on each
     * call.
     */
    class ScenesViewHolder(var context: Context,
                           v: View,
                           spaceGuid: String,
                           scope: CoroutineScope?,
                           var adapter: ScenesRecyclerViewAdapter?) : RecyclerView.ViewHolder(v) {

        private var spaceGuid: String? = null
        var mSceneBackround: ImageView? = null
        var mScene: ImageView? = null
        var scene: NoonScene? = null
        var mSceneName: TextView? = null
        var mRing: PulseRingImageView? = null
        var mResume: ImageView? = null
        private var mCoroutineScope: CoroutineScope? = null
        private var mOfflineCB: ((isOffline: Boolean) -> Unit)? = null
        var subscription: Disposable? = null

        companion object {
            private val TAG = Tag.make(ScenesViewHolder::class.java)
        }

        init {
            this.spaceGuid = spaceGuid
            mCoroutineScope = scope
            mRing = v.findViewById(R.id.ring)
            mScene = v.findViewById(R.id.current)
            mResume = v.findViewById(R.id.resume)
            mSceneName = v.findViewById(R.id.name)
            mSceneBackround = v.findViewById(R.id.scene_background)

            mScene?.setOnClickListener {
                toggleScene()
            }
            mResume?.setOnClickListener {
                toggleScene(true)
            }
            mSceneName?.setOnClickListener {
                toggleScene()
            }
            mSceneBackround?.setOnClickListener {
                toggleScene()
            }
        }

        /**
         * Swaps the cell icon between the scene's on and off resources.
         */
        private fun toggleLightsOn(isOn: Boolean) {
            if (isOn) {
                if (mScene != null) {
                    val icon = SceneIcon.get(scene?.icon)
                    mScene!!.setImageResource(icon.onResource)
                }
            } else if (mScene != null) {
                val icon = SceneIcon.get(scene?.icon)
                mScene!!.setImageResource(icon.offResource)
            }
        }

        /**
         * Without shouldTurnLightsOn, the scene turns off only when it is already active with
         * lights on, and turns on otherwise. Example: active and on gives false; active and off,
         * or any other scene, gives true. The resume button passes true to force it on.
         */
        private fun toggleScene(shouldTurnLightsOn: Boolean = false) {
            val space = ModelUtils.findSpace(spaceGuid)
            var willTurnOnLight = space?.lightsOn ?: false

            willTurnOnLight = if (!shouldTurnLightsOn) {
                val isActiveScene = space?.activeScene?.guid == scene?.guid && willTurnOnLight
                !isActiveScene
            } else {
                true
            }

            // The model and views change before the request, which is launched in the scope and
            // only logs a failure; a null scope sends nothing.
            NoonModelService.getInstance().toggleScene(spaceGuid, scene?.guid, willTurnOnLight, false)
            toggleLightsOn(willTurnOnLight)

            // The resume icon is hidden and the ring shown with the new lights state, since the
            // toggle clears the modified state.
            showHideIsResume(false)
            mRing?.visibility = View.VISIBLE
            mRing?.setModified(false)
            mRing?.setLightsOn(willTurnOnLight)
            if (willTurnOnLight) {
                mRing?.pulseOnAnimate()
            } else {
                mRing?.pulseOffAnimate()
            }

            // Only reports offline switches; the request below is sent either way.
            if (ModelUtils.getSwitchesOffline(space) > 0) {
                mOfflineCB?.invoke(true)
            }

            mCoroutineScope?.launch {
                KushHelper.getInstance().setSceneAsync(spaceGuid, scene?.guid, willTurnOnLight, SceneToggleFailureCallback())
            }
        }

        /**
         * Only the name is drawn here; setSceneImage and the adapter's binding draw the rest.
         */
        fun setNoonScene(scene: NoonScene) {
            if (BuildUtils.isDebug()) {
                logd("${adapterPosition} scene name: ${scene.name}")
            }
            this.scene = scene

            mSceneName?.text = this.scene?.name

        }

        fun showScene() {
            mSceneName?.text = scene?.name
            mSceneName?.alpha = 1f
            mScene?.alpha = 1f
            mSceneBackround?.alpha = 1f
            mSceneBackround?.scaleX = 1f
            mSceneBackround?.scaleY = 1f
            mSceneBackround?.visibility = View.VISIBLE
        }

        /**
         * The ring image always comes from the scene's icon. The active scene with lights on gets
         * the on icon and a lit ring, the active scene with lights off the off icon, and every
         * other scene the off icon with the pulse stopped.
         */
        fun setSceneImage() {
            val location = ModelUtils.findSpace(spaceGuid)
            val isOn = location?.lightsOn ?: false

            val icon = SceneIcon.get(scene?.icon)
            mRing?.setImageDrawable(icon.pulseRing.getDrawable(context.applicationContext))

            if (location?.activeScene?.guid == scene?.guid) {
                if (isOn) {
                    mRing?.setLightsOn(true)
                    if (mScene != null) {
                        val activeSceneIcon = SceneIcon.get(scene?.icon)
                        mScene!!.setImageResource(activeSceneIcon.onResource)
                    }
                } else {
                    mRing?.setLightsOn(false)
                    if (mScene != null) {
                        val activeSceneIcon = SceneIcon.get(scene?.icon)
                        mScene!!.setImageResource(activeSceneIcon.offResource)
                    }
                }
            } else {
                mRing?.pulseOff()
                if (mScene != null) {
                    val notActiveSceneIcon = SceneIcon.get(scene?.icon)
                    mScene!!.setImageResource(notActiveSceneIcon.offResource)
                }
            }
        }

        // Controls the instant reaction when you interact with the thumbnail
        fun fadeIn(p: Int) {
            val location = ModelUtils.findSpace(spaceGuid)
            val isOn = location?.lightsOn ?: false

            // The icon starts hidden at zero scale; background and name animate to full from
            // whatever alpha and scale they already have.
            mScene?.alpha = 0f
            mScene?.scaleX = 0f
            mScene?.scaleY = 0f
            // Staggered by position: each cell starts 30 ms after the previous one, after a 300 ms
            // base. Example: position 4 starts at 420 ms and, if active, its ring appears at 720
            // ms, after the 300 ms scale-in ends.
            mScene?.animate()
                    ?.setStartDelay(p * 30L + 300L)
                    ?.setDuration(300L)
                    ?.scaleX(1f)
                    ?.scaleY(1f)
                    ?.alpha(1f)
                    ?.setInterpolator(OvershootInterpolator())
                    ?.start()
            mSceneBackround?.animate()
                    ?.setStartDelay(p * 30L + 300L)
                    ?.setDuration(300L)
                    ?.scaleX(1f)
                    ?.scaleY(1f)
                    ?.alpha(1f)
                    ?.setInterpolator(OvershootInterpolator())
                    ?.start()
            mSceneName?.animate()
                    ?.setStartDelay(p * 30L + 300L)
                    ?.setDuration(300L)
                    ?.scaleX(1f)
                    ?.scaleY(1f)
                    ?.alpha(1f)
                    ?.setInterpolator(OvershootInterpolator())
                    ?.start()
            mRing?.setLightsOn(isOn)
            mRing?.pulseOff()
            // Only the active scene's cell shows its ring and, when the lighting was modified, the
            // resume icon.
            if (location?.activeScene?.guid == scene?.guid) {
                mRing?.visibility = View.VISIBLE
                mRing?.animate()
                        ?.setStartDelay(p * 30L + 300L + 300L)
                        ?.setDuration(0L)
                        ?.scaleX(1f)
                        ?.scaleY(1f)
                        ?.alpha(1f)
                        ?.withEndAction { mRing?.update() }
                        ?.setInterpolator(OvershootInterpolator())
                        ?.start()
                if (location?.lightingConfigModified == true) {
                    mRing?.setModified(true)
                    mResume?.visibility = View.VISIBLE
                    mResume?.animate()
                            ?.setStartDelay(p * 30L + 300L + 300L)
                            ?.setDuration(0L)
                            ?.alpha(1f)
                            ?.setInterpolator(AccelerateInterpolator())
                            ?.start()
                }
            }
        }

        /**
         * Shrinks and fades icon, background and name together over 300 ms with no delay; ring and
         * resume icon are left unchanged.
         */
        fun fadeOut() {
            mScene?.animate()
                    ?.setStartDelay(0L)
                    ?.setDuration(300L)
                    ?.scaleX(0f)
                    ?.scaleY(0f)
                    ?.alpha(0f)
                    ?.setInterpolator(LinearInterpolator())
                    ?.start()
            mSceneBackround?.animate()
                    ?.setStartDelay(0L)
                    ?.setDuration(300L)
                    ?.scaleX(0f)
                    ?.scaleY(0f)
                    ?.alpha(0f)
                    ?.setInterpolator(LinearInterpolator())
                    ?.start()
            mSceneName?.animate()
                    ?.setStartDelay(0L)
                    ?.setDuration(300L)
                    ?.scaleX(0f)
                    ?.scaleY(0f)
                    ?.alpha(0f)
                    ?.setInterpolator(LinearInterpolator())
                    ?.start()
        }

        /**
         * The ring is visible only on the active scene's cell, pulsing when the space's lights are
         * on; other cells hide it.
         */
        fun checkRing() {
            val location = ModelUtils.findSpace(spaceGuid)
            val isOn = location?.lightsOn ?: false
            mRing?.setLightsOn(isOn)
            mRing?.update()
            if (location?.activeScene?.guid == scene?.guid) {
                mRing?.visibility = View.VISIBLE
                if (mRing?.isLightsOn == true) {
                    mRing?.pulseOnAnimate()
                } else {
                    mRing?.pulseOff()
                }
            } else {
                mRing?.visibility = View.INVISIBLE
                mRing?.pulseOff()
            }
        }

        /**
         * The hidden state uses GONE, so the resume icon takes no layout space.
         */
        fun showHideIsResume(isModified: Boolean) {
            if (isModified) {
                mResume?.visibility = View.VISIBLE
                mResume?.alpha = 1f
                mRing?.setModified(true)
            } else {
                mResume?.alpha = 0f
                mResume?.visibility = View.GONE
                mRing?.setModified(false)
            }
        }

        fun setOfflineCallback(cb: (isOffline: Boolean) -> Unit) {
            mOfflineCB = cb
        }
    }

    /**
     * Grid adapter over a scene list that updateScenes replaces wholesale. space is the copy used
     * for lookups and the active and modified checks while binding; handleGridUpdate replaces it
     * on each grid update.
     */
    class ScenesRecyclerViewAdapter(var context: Context,
                                    var space: NoonSpace,
                                    var scenes: ArrayList<NoonScene>,
                                    var scope: CoroutineScope?,
                                    var isLoading: Boolean,
                                    var isExiting: Boolean,
                                    var offlineCB: ((isOffline: Boolean) -> Unit)? = null) :
            RecyclerView.Adapter<ScenesViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScenesViewHolder {
            return ScenesViewHolder(context.applicationContext,
                    LayoutInflater.from(context.applicationContext)
                            .inflate(R.layout.view_scenes_viewholder, parent, false),
                    space.guid,
                    scope,
                    this)
        }

        /**
         * Counts the list passed in, which may be the night-light-filtered one.
         */
        override fun getItemCount() = scenes.size

        override fun onBindViewHolder(holder: ScenesViewHolder, position: Int) {
            // The holder takes the scene as found in space by guid; if the lookup misses, it keeps
            // whatever scene it held before.
            val scene = scenes[position]

            ModelUtils.findScene(scene.guid, space)?.let {
                holder.setNoonScene(it)
            }

            holder.setSceneImage()

            // isLoading wins over isExiting; the last branch covers every remaining case, because
            // isLoading is false there, and draws the static state.
            when {
                isLoading -> holder.fadeIn(position)

                isExiting -> holder.fadeOut()

                !isLoading -> {

                    holder.checkRing()

                    holder.showScene()

                    // The resume icon and modified ring appear only on the active scene's cell
                    // when the lighting config is modified.
                    if (holder.scene?.guid == space.activeScene?.guid) {
                        if (space.lightingConfigModified == true) {
                            holder.mResume?.run {
                                visibility = View.VISIBLE
                                alpha = 1f
                                scaleX = 1f
                                scaleY = 1f
                            }
                            holder.mRing?.setModified(true)
                        } else {
                            holder.mResume?.alpha = 0f
                            holder.mRing?.setModified(false)
                        }
                    } else {
                        holder.mResume?.alpha = 0f
                        holder.mRing?.setModified(false)
                    }
                }
            }

            // The lambda reads offlineCB when it runs, so a later setOfflineCallback on the
            // adapter also reaches holders bound earlier.
            holder.setOfflineCallback {
                offlineCB?.invoke(it)
            }
        }

        /**
         * Does not redraw; the new value applies to the next bind.
         */
        fun setIsLoading(willLoad: Boolean) {
            isLoading = willLoad
        }

        /**
         * Replaces the list reference and redraws every cell without diffing.
         */
        fun updateScenes(newScenes: ArrayList<NoonScene>) {
            scenes = newScenes
            notifyDataSetChanged()
        }

        fun setOfflineCallback(cb: (isOffline: Boolean) -> Unit) {
            offlineCB = cb
        }
    }

}
