/*
 * Runs the app's home screen: a pager of structures, a pager of the current structure's spaces, a
 * settings drawer, and panels for home control, a space's scenes and a space's lines. Five flags
 * (mIsSpaceGrid, mIsHomeGrid, mIsHomeControl, mIsSceneView, mIsLineView) record which view is up.
 * Each show/hide method clears one flag, sets another, animates the views and passes the matching
 * state constant to the structures adapter. onCreate builds the structure list from the model's
 * leases, onResume redraws the view for whichever flag is set and subscribes to model updates, and
 * onPause disposes those subscriptions.
 */
package co.evbedex.alaska.home

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.HomeControlFragment
import co.evbedex.alaska.home.fragments.LinesFragment
import co.evbedex.alaska.home.fragments.ScenesFragment
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonIncomingInvitation
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.OobeIntroActivity
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobe.homeTransfer.HomeTransferAcceptTransferActivity
import co.evbedex.alaska.oobe.homeTransfer.HomeTransferCompletedActivity
import co.evbedex.alaska.oobe.wifiTransfer.WifiIntroActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.settings.AllRoomsSettingsActivity
import co.evbedex.alaska.settings.DeveloperSettingsActivity
import co.evbedex.alaska.settings.HomeLocationSettingsIntroActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.settings.WorksWithActivity
import co.evbedex.alaska.settings.homeControl.NightLightSettingsActivity
import co.evbedex.alaska.settings.homeControl.VacationModeSettingsActivity
import co.evbedex.alaska.settings.homeTransfer.TransferHomeEmailConflictActivity
import co.evbedex.alaska.settings.homeTransfer.TransferIntroActivity
import co.evbedex.alaska.settings.schedule.schedule_list.ScheduleListSettingsActivity
import co.evbedex.alaska.settings.services.GeofenceTransitionsIntentService
import co.evbedex.alaska.settings.services.NoonForegroundService
import co.evbedex.alaska.settings.userAccess.StructureAccessAcceptActivity
import co.evbedex.alaska.settings.userAccess.UserAccessIntroActivity
import co.evbedex.alaska.ui.TabIndicatorLayout
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocationUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_grid_view.*
import kotlinx.android.synthetic.main.fragment_spaces_grid.space_1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Home screen showing the structures and their spaces in pagers, with the
 * settings drawer and the account settings dialog.
 */
class GridViewActivity : SetupBaseActivity() {

    //region Variables
    //================================================
    private lateinit var fm: FragmentManager

    /**
     * Set when the lines panel opens from the scene view and cleared in the end action of its
     * closing animation; showHideScenesAndLines relies on it being non-null when it goes back to
     * scenes.
     */
    private var linesFrag: LinesFragment? = null

    /**
     * Scenes fragment for the selected space. showSelectedSpaceScenes replaces it on every open,
     * while hideSelectedSpaceScenes and the leave-to-launcher path of onBackPressed remove it and
     * set it back to null.
     */
    private var scenesFrag: ScenesFragment? = null

    /**
     * A new instance is made each time home control is entered. It is removed in the end action of
     * the exit animation, so it stays non-null for the 300 ms that animation runs.
     */
    internal var homeControlFrag: HomeControlFragment? = null

    /**
     * Pages the current structure's spaces; its page count also drives the page indicator while
     * the spaces grid is showing.
     */
    internal var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null

    /**
     * Pages the structures four to a page (see handleStructurePage). Its view state is kept in
     * step with the flags below through setViewState and the state constants in the companion
     * object.
     */
    internal var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null

    /**
     * Created in onCreate on the main thread, so Handler() binds to the main looper; it posts the
     * re-run of onResume after a delete and the delayed hide of the offline banner.
     */
    internal lateinit var mHandler: Handler

    /**
     * Both disposables are stored by the observers' onSubscribe and disposed in onPause. Because
     * onResume subscribes again, disposing here keeps at most one live subscription per resume.
     */
    private var modelSubscription: Disposable? = null
    private var viperSubscription: Disposable? = null

    /**
     * Set once the intro activity has been started, so checkStructureForOobeFlow launches it at
     * most once for this activity instance.
     */
    private var hasCheckedForIntroFlow = false
    /**
     * While true, the accepted-transfer branch of handleInvitations starts nothing, and because
     * that branch still matches, the later invitation branches are not tried either.
     */
    private var hasDismissedTransferModal = false
    /**
     * Set whenever handleInvitations starts an invitation or conflict screen, which stops the
     * intro-flow check that would otherwise follow; onResume clears it again.
     */
    private var hasSentToInvitationsActivity = false

    /**
     * Starting from mIsSpaceGrid = true, each transition method clears one flag and sets another.
     * The home button, onBackPressed and onResume all branch on these flags in a fixed order.
     */
    internal var mIsHomeControl: Boolean = false
    internal var mIsHomeGrid: Boolean = false
    private var mIsLineView: Boolean = false
    private var mIsSceneView: Boolean = false
    internal var mIsSpaceGrid: Boolean = true

    /**
     * Read only by showHideScenesAndLines, which negates it to get the y target when the scenes
     * panel shrinks away.
     */
    private var mainHomeY: Float = 0f
    /**
     * The pair starts at (0, 0), which showHideStructuresAndSpaces treats as "not yet measured".
     * The first time the home grid opens, both are filled from space_1's on-screen location.
     */
    private var mainHomeTargetX: Float = 0f
    private var mainHomeTargetY: Float = 0f

    /**
     * Set to true by the remove-home confirmation just before deleteHome runs.
     */
    private var mRemoveHomeFromSettings: Boolean = false

    /**
     * The space whose scenes or lines are open. The spaces adapter callback sets it, and
     * handleSpaceMessage sets it to null when that space is gone from the latest model.
     */
    internal var mCurrentSpace: NoonSpace? = null

    /**
     * Created on first use and reused afterwards. Both the onCreate click listener and the one set
     * in showHideStructuresAndSpaces show it only while the spaces grid is up.
     */
    private var mAccountSettingsDialog: AccountSettingsDialog? = null

    /**
     * The structure this screen displays. onResume, the model observer and deleteHome re-sync it
     * from NoonModelService, and most server queries use its guid.
     */
    internal var current: NoonStructure? = null

    /**
     * Structures taken from the model's leases, in lease order. handleStructurePage replaces it
     * with a new list, and onPause scans it for vacation mode.
     */
    private lateinit var mStructures: ArrayList<NoonStructure>

    //endregion

    //region SaveState constants
    //================================================

    companion object {
        // Logging
        internal val TAG = Tag.make(GridViewActivity::class.java)

        // Preference file names and keys. getEmail and updateOldGeofences use the same string
        // values as literals.
        private const val ACCOUNT_LAST_AUTHENTICATED = "ACCOUNT_LAST_AUTHENTICATED"
        private const val HOME_LOCATION_LAT = "HOME_LOCATION_LAT"
        private const val HOME_LOCATION_LON = "HOME_LOCATION_LON"
        private const val home_lat = "lat"
        private const val home_lon = "lon"

        // View states of the activity
        private const val SPACES_GRID_STATE = 1
        // Values passed to structuresPagerAdapter.setViewState; each one matches one of the flag
        // states of this activity.
        private const val STRUCTURES_GRID_STATE = 2
        private const val HOME_CONTROL_STATE = 3
        private const val SCENES_VIEW_STATE = 4
    }
    //endregion


    override fun onCreate(savedInstanceState: Bundle?) {

        // A non-null bundle means the process is being restored. The activity then finishes
        // instead of rebuilding from stale model state.
        if (savedInstanceState != null) {
            Logger.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)

            // super.onCreate runs first so the activity is fully created before it finishes. The
            // return skips the layout and all setup below.
            finish()
            return
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_grid_view)

        // Must exist before anything that calls handleOffline or deleteHome, both of which post to
        // it.
        mHandler = Handler()

        // Starts empty; the lease loop below fills it.
        mStructures = ArrayList()

        // The service keeps the model and the selected structure; current may come back null when
        // nothing has been chosen yet.
        val model = NoonModelService.instance.model
        current = NoonModelService.instance.getCurrentStructure(this)
        val spaces = ArrayList<NoonSpace>()

        // Leases are ordered before the loop so that the positions stored by setStructurePosition
        // match the order in which structures are paged.
        NoonModelService.instance.orderLeases(this)

        // The loop skips null leases and leases without a structure. The first structure with a
        // guid becomes current when none was stored. The index passed to setStructurePosition is
        // the lease index, so for leases [A, null, B], B is stored at position 2 even though it
        // sits at index 1 in mStructures.
        if (model.leases != null) {
            for (i in model.leases.indices) {
                val lease = model.leases[i]
                if (lease == null || lease.structure == null) {
                    continue
                }
                if (current == null && lease.structure.guid != null) {
                    current = lease.structure
                    setCurrentStructure(current!!)

                }
                mStructures.add(lease.structure)
                NoonModelService.instance.setStructurePosition(lease.structure.guid, this, i)
            }
        }

        // Copies the spaces into a fresh list; a null current or null spaces gives an empty list
        // and so an empty spaces pager.
        for (s in current?.spaces ?: emptyList<NoonSpace>()) {
            spaces.add(s)
        }

        (findViewById<View>(R.id.structure_name) as TextView).text = current?.name

        // Both pager adapters share this manager, and the scenes, lines and home-control fragments
        // are added through it.
        fm = supportFragmentManager

        // The global layout listener gets this activity so it can act once the structures pager
        // has been laid out.
        structuresPagerAdapter = StructuresFragmentStatePagerAdapter(fm, mStructures)
        (findViewById<View>(R.id.structures) as SwipingViewPager).viewTreeObserver.addOnGlobalLayoutListener(StructuresLayoutListener(this));

        // The spaces adapter is given its list before the pager is attached, so the first layout
        // already has pages.
        spacesPagerAdapter = SpacesFragmentPagerAdapter(fm)
        spacesPagerAdapter?.setSpaces(spaces)

        (findViewById<View>(R.id.structures) as SwipingViewPager).adapter = structuresPagerAdapter
        (findViewById<View>(R.id.structures) as SwipingViewPager).setSwipePagingEnabled(false)

        (findViewById<View>(R.id.spaces) as SwipingViewPager).adapter = spacesPagerAdapter
        (findViewById<View>(R.id.spaces) as SwipingViewPager).setSwipePagingEnabled(true)

        // Tapping a space opens its scenes. mCurrentSpace is assigned after
        // showSelectedSpaceScenes returns, so that method uses its parameter; only its edit-button
        // click reads mCurrentSpace later.
        spacesPagerAdapter?.setCallback { space ->
            showSelectedSpaceScenes(space)
            mCurrentSpace = space
        }

        // Lets the spaces adapter close the scene view through the same path as the back key.
        spacesPagerAdapter?.setDismissSceneViewCallback { onBackPressed() }


        // With 0 or 1 pages updatePageIndicator hides the tab strip, so a single page of spaces
        // shows no dots.
        val spaceNum = spacesPagerAdapter?.currentPage ?: 0
        updatePageIndicator(spaceNum, spacesPagerAdapter?.count)
        (findViewById<View>(R.id.spaces) as SwipingViewPager).addOnPageChangeListener(SpacesPageChangeListener(this))
        (findViewById<View>(R.id.structures) as SwipingViewPager).addOnPageChangeListener(StructuresPageChangeListener(this));

        (findViewById<View>(R.id.home_dropdown) as ImageView).setOnClickListener { showHideStructuresAndSpaces() }

        (findViewById<View>(R.id.structure_name) as TextView).setOnClickListener { showHideStructuresAndSpaces() }

        (findViewById<View>(R.id.settings) as ImageView).setOnClickListener {
            // The drawer opens only from the spaces grid. Its z is raised to 20 first so it draws
            // above the pagers, which sit at z 0 to 4.
            if (mIsSpaceGrid) {
                findViewById<DrawerLayout>(R.id.drawer).z = 20f
                findViewById<DrawerLayout>(R.id.drawer).openDrawer(findViewById(R.id.settings_drawer), true)
            }
        }

        (findViewById<View>(R.id.main_home) as HomeButton).setOnClickListener {
            // The checks run in the same order as onBackPressed. From the home grid the button
            // opens CreateHomeActivity, with CLEAR_TOP and SINGLE_TOP so an existing instance is
            // reused rather than stacked.
            if (mIsHomeControl) {
                showHideHomeControlAndSpaces()
            } else if (mIsHomeGrid) {
                val intent = Intent(this, CreateHomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
            } else if (mIsSpaceGrid) {
                showHideHomeControlAndSpaces()
            } else if (mIsSceneView) {
                hideSelectedSpaceScenes()
            } else if (mIsLineView) {
                showHideScenesAndLines(mCurrentSpace)
            }
        }

        (findViewById<View>(R.id.home_bg) as ImageView).visibility = View.GONE

        // Both calls read current, so they must come after the lease loop has resolved it.
        updateOldGeofences()
        checkWholeHomeScenes()

        (findViewById<View>(R.id.offline) as OfflineStatus).setSpace(null)

        // Keeps the closed drawer at z 0 so it does not sit above the content. Tapping the
        // drawer's own background closes it when it is open.
        findViewById<DrawerLayout>(R.id.drawer).z = 0f
        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        findViewById<DrawerLayout>(R.id.drawer).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawer).isDrawerVisible(findViewById(R.id.settings_drawer))) {
                findViewById<DrawerLayout>(R.id.drawer).closeDrawer(findViewById(R.id.settings_drawer), true)
            }
        }
        // The drawer's z and the overlay are driven from these callbacks. The home button moves to
        // z 0 while the drawer is open and back to 10 when it closes.
        findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(object : DrawerLayout.DrawerListener {

            override fun onDrawerSlide(v: View, slideOffset: Float) {
                (findViewById<ImageView>(R.id.account_icon)).z = 1f
                // slideOffset runs from 0 (closed) to 1 (open), so half open gives overlay alpha 0.2 and z
                // 10.
                findViewById<View>(R.id.overlay).alpha = 0.4f * slideOffset
                findViewById<View>(R.id.overlay).z = 20f * slideOffset
                // The drawer goes to z 20 as soon as it starts sliding, matching the overlay's
                // maximum z of 20 at slideOffset 1.
                findViewById<DrawerLayout>(R.id.drawer).z = 20f
            }

            // Rebinding on open means the grant-based visibility of the drawer items reflects
            // whichever structure is current at that moment.
            override fun onDrawerOpened(v: View) {
                if (findViewById<DrawerLayout>(R.id.drawer).isDrawerVisible(findViewById(R.id.settings_drawer))) {
                    setupSettingsClickListeners()
                }
                findViewById<DrawerLayout>(R.id.drawer).z = 20f
                (findViewById<HomeButton>(R.id.main_home)).z = 0f
            }

            // Resets the drawer's scroll position so the drawer opens at its top the next time.
            override fun onDrawerClosed(v: View) {
                findViewById<DrawerLayout>(R.id.drawer).z = 0f

                val scroll = (findViewById<View>(R.id.settings_drawer)).findViewById<NestedScrollView>(R.id.scroll)
                scroll.scrollTo(0, scroll.top)

                (findViewById<HomeButton>(R.id.main_home)).z = 10f
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })

        (findViewById<ImageView>(R.id.account_icon)).z = 10f
        (findViewById<ImageView>(R.id.account_icon)).setOnClickListener {
            // Opens only from the spaces grid. The transparent window background is set on every
            // show, before show is called.
            if (mIsSpaceGrid) {
                if (mAccountSettingsDialog == null) {
                    mAccountSettingsDialog = AccountSettingsDialog(this)
                }
                mAccountSettingsDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                mAccountSettingsDialog!!.show()
            }
        }

        // Binds the drawer items once at startup; onDrawerOpened binds them again later.
        setupSettingsClickListeners()
    }


    /**
     * In the spaces grid the back key closes the account dialog first, then the drawer, and only
     * then leaves for the launcher. In the other states it reverses the last transition.
     */
    override fun onBackPressed() {
        if (mIsHomeControl) {
            showHideHomeControlAndSpaces()
        } else if (mIsHomeGrid) {
            showHideStructuresAndSpaces()
        } else if (mIsSpaceGrid) {
            if (mAccountSettingsDialog != null && mAccountSettingsDialog!!.isShowing) {
                mAccountSettingsDialog?.hide()
            } else if (findViewById<DrawerLayout>(R.id.drawer).isDrawerVisible(findViewById(R.id.settings_drawer))) {
                findViewById<DrawerLayout>(R.id.drawer).closeDrawer(findViewById(R.id.settings_drawer), true)
            } else {
                if (scenesFrag != null) {
                    // commitNowAllowingStateLoss removes the fragment at once without throwing if
                    // state has already been saved.
                    fm.beginTransaction().remove(scenesFrag!!).commitNowAllowingStateLoss()
                }
                scenesFrag = null

                // Sends the user to the launcher with a HOME intent in a new task, then finishes
                // this activity, instead of falling back to an earlier activity.
                val startMain = Intent(Intent.ACTION_MAIN)
                startMain.addCategory(Intent.CATEGORY_HOME)
                startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(startMain)
                finish()
            }
        } else if (mIsSceneView) {
            hideSelectedSpaceScenes()
        } else if (mIsLineView) {
            showHideScenesAndLines(mCurrentSpace)
        }
    }

    override fun onResume() {
        super.onResume()
        // Brings the overlay and drawer z back in line with whether the settings drawer is
        // visible, because a started settings activity may have left them changed.
        if ((findViewById(R.id.drawer) as DrawerLayout).isDrawerVisible(findViewById<View>(R.id.settings_drawer))) {
            (findViewById(R.id.overlay) as View).alpha = 0.4f
            (findViewById(R.id.overlay) as View).z = 20f
            (findViewById(R.id.drawer) as DrawerLayout).z = 20f
        } else {
            //scroll to top
            (findViewById<View>(R.id.settings_drawer)!!.findViewById(R.id.scroll) as NestedScrollView).scrollTo(0, (findViewById<View>(R.id.settings_drawer)!!.findViewById(R.id.scroll) as NestedScrollView).top)
            (findViewById(R.id.overlay) as View).alpha = 0f
            (findViewById(R.id.overlay) as View).z = 0f
            (findViewById(R.id.drawer) as DrawerLayout).z = 0f
        }

        // Falls back first to the service's current structure, then to the first lease that has a
        // structure. The fallback is stored through setCurrentStructure so the service agrees with
        // the activity.
        if (current == null) {
            current = NoonModelService.getInstance().getCurrentStructure()
            if (current == null) {
                Logger.e(TAG, "onResume: current structure is null. checking model to default to.")
                val leases = NoonModelService.getInstance().model.leases
                if (leases != null) {
                    val lease = leases.firstOrNull { it?.structure != null }
                    if (lease != null) {
                        setCurrentStructure(lease.structure)
                        current = lease.structure
                        (findViewById(R.id.structure_name) as TextView).text = current?.name
                    }
                }
            }
        }
        // Detects a structure change made elsewhere, for example from a settings screen. Guids are
        // compared, so a changed name alone does not count as a change.
        if (current?.guid != NoonModelService.getInstance().getCurrentStructure(this)?.guid) {
            if (BuildUtils.isDebug())
                Logger.d(TAG, "onResume: new structure to update found. old structure = " + current?.name + " : new structure = " + NoonModelService.getInstance().getCurrentStructure(this)?.name)
            current = NoonModelService.getInstance().getCurrentStructure(this)
            // In the home grid the structure list is rebuilt from every lease, in lease order.
            // showHideStructuresAndSpaces then runs with mIsHomeGrid true, so it returns to the
            // spaces grid for the new structure.
            if (mIsHomeGrid) {
                mStructures.clear()
                val model = NoonModelService.getInstance().model
                val leases = model.leases
                if (leases != null) {
                    for (lease in leases) {
                        mStructures.add(lease.structure)
                    }
                    handleStructurePage()
                    structuresPagerAdapter?.setVisible()
                    updatePageIndicator(structuresPagerAdapter?.currentPage ?: 0, structuresPagerAdapter?.count)
                }
                showHideStructuresAndSpaces()
            }
            // Rebinds the edit button to the home-control fragment, if one is attached.
            if (mIsSpaceGrid) {
                homeControlFrag?.setEditButtonListener {
                    homeControlToggleEditCancelAndDoneButtons()
                }
            }
        }
        // launch starts a coroutine on this activity's own scope; onDestroy cancels these
        // children.
        launch {
            getAllInvitations()
        }

        // subscribe to model updates
        subscribeToViperMsg()
        subscribeToStructureMessages()

        // Restores home control: the edit/cancel pair is reset to "Edit" with cancel hidden, and
        // every other panel is hidden.
        if (mIsHomeControl) {
            (findViewById(R.id.cancel) as TextView).alpha = 0f
            (findViewById(R.id.cancel) as TextView).visibility = View.GONE
            (findViewById(R.id.edit) as TextView).text = resources.getString(R.string.edit)
            // runOnUiThread runs the block at once when called on the main thread, as onResume is,
            // so these changes happen before onResume returns.
            runOnUiThread {
                (findViewById(R.id.spaces) as SwipingViewPager).visibility = View.GONE
                (findViewById(R.id.scenes) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.lines) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.add_home_icon) as ImageView).visibility = View.GONE
            }
        } else if (mIsHomeGrid) {
            // The structures page in view is told to refresh itself, and the home-control callback
            // is reattached.
            structuresPagerAdapter?.setViewState(STRUCTURES_GRID_STATE)
            structuresPagerAdapter?.getItem(structuresPagerAdapter?.currentPage ?: 0)?.onResume()
            structuresPagerAdapter?.setHomeControlCallback {
                showHideHomeControlAndSpaces()
            }
            runOnUiThread {
                (findViewById(R.id.scenes) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.lines) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.spaces) as SwipingViewPager).alpha = 0f
                spacesPagerAdapter?.fadeSpacesGridOut()
                (findViewById(R.id.structures) as SwipingViewPager).visibility = View.VISIBLE
                (findViewById(R.id.add_home_icon) as ImageView).visibility = View.VISIBLE
            }
        } else if (mIsLineView) {
            runOnUiThread {
                (findViewById(R.id.spaces) as SwipingViewPager).visibility = View.VISIBLE
                spacesPagerAdapter?.setCurrentSpace(mCurrentSpace)
                spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                (findViewById(R.id.scenes) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.lines) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.space_name) as TextView).text = mCurrentSpace?.name
            }
        } else if (mIsSceneView) {
            // Re-queries the open space, then redraws the pager and hands the scenes fragment the
            // space's lines. onFailure does nothing, so the view keeps what the block below sets
            // up.
            if (mCurrentSpace != null) {
                KushHelper.getInstance().querySpace(mCurrentSpace!!.guid, object : Callback<NoonStructure> {
                    override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                        spacesPagerAdapter?.setCurrentSpace(mCurrentSpace)
                        spacesPagerAdapter?.notifyDataSetChanged()
                        spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                        scenesFrag?.setLineList(ArrayList(mCurrentSpace!!.lineIndices))
                    }

                    override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                    }
                })
            } else {
                // A scene view with no space cannot be shown, so it falls back to the spaces grid.
                spacesPagerAdapter?.notifyDataSetChanged()
                hideSelectedSpaceScenes()
            }

            // Redraws the scene view directly from the stored mCurrentSpace, including the tune
            // button's lights-on state and the coroutine scope of the scenes fragment.
            runOnUiThread {
                (findViewById(R.id.spaces) as SwipingViewPager).visibility = View.VISIBLE
                spacesPagerAdapter?.setCurrentSpace(mCurrentSpace)
                spacesPagerAdapter?.notifyDataSetChanged()
                spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                (findViewById(R.id.scenes) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.lines) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.add_home_icon) as ImageView).visibility = View.GONE
                (findViewById(R.id.edit) as TextView).setTextColor(LocoColor.SECONDARY_FONT.color)
                (findViewById(R.id.space_name) as TextView).text = mCurrentSpace?.name
                handleTuneButton(mCurrentSpace)
                scenesFrag?.setCoroutineScope(getCoroutineScope())
            }
        } else if (mIsSpaceGrid) {
            (findViewById(R.id.drawer) as DrawerLayout).alpha = 1f
            (findViewById(R.id.drawer) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // Pops every back-stack entry. The range 0..N is inclusive, so N entries give N + 1
            // pop requests; popBackStack is asynchronous and does nothing once the stack is empty.
            val backStackEntryCount = fm.backStackEntryCount
            if (backStackEntryCount >= 0) {
                for (i in 0..backStackEntryCount) {
                    fm.popBackStack()
                }
            }
            // Re-reads the current structure and refreshes the names and icon in the header and
            // drawer. "My Home" is used when there is no structure.
            current = NoonModelService.getInstance().getCurrentStructure(this)
            (findViewById(R.id.structure_name) as TextView).text = current?.name

            ((findViewById(R.id.settings_drawer) as View).findViewById(R.id.home_name) as TextView).text = current?.name ?: "My Home"
            ((findViewById(R.id.settings_drawer) as View).findViewById(R.id.home_icon) as ImageView).setImageResource(getSettingsIcon(current?.icon))

            // Puts the structures adapter back into the spaces-grid state and re-pages it for
            // current.
            structuresPagerAdapter?.setViewState(SPACES_GRID_STATE)
            handleStructurePage()
            homeControlFrag?.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }
            // A fresh copy of the spaces is handed over, or an empty list when there are none, so
            // the adapter never keeps the model's own list.
            if (current?.spaces != null && !current?.spaces!!.isEmpty()) {
                spacesPagerAdapter?.setSpaces(ArrayList<NoonSpace>(current!!.spaces))
            } else {
                spacesPagerAdapter?.setSpaces(ArrayList())
            }
            spacesPagerAdapter?.notifyDataSetChanged()
            // If either query throws, both are handed to queueBasicLeasesAndStructureQueries.
            launch {
                try {
                    queryBasicLeases()
                    queryStructure()
                } catch (e: Exception) {
                    queueBasicLeasesAndStructureQueries()
                }
            }

        }

        // Cleared on each resume, which allows the intro check in handleInvitations to run again
        // later.
        if (hasSentToInvitationsActivity) {
            hasSentToInvitationsActivity = false
        }
        // getAllMembers runs only when the user holds the "userManagement" grant for the current
        // structure.
        if (ModelUtils.hasGrant(current?.guid, "userManagement")) {
            getCoroutineScope().launch {
                getAllMembers()
            }
        }
    }

    override fun onPause() {
        // The service branch runs only on API 26 and up, the level at which startForegroundService
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Keep the foreground service running only while a structure is in vacation mode
            // and location is available; otherwise stop it.
            if (mStructures.any { it?.vacationMode?.enabled == true } &&
                LocationUtils.getLocationUtilsInstance(this).isLocationEnabled()) {

                // The same intent starts the foreground service and is passed to
                // GeofenceTransitionsIntentService.enqueueWork.
                Intent(this, NoonForegroundService::class.java).apply {
                    startForegroundService(this)
                    GeofenceTransitionsIntentService.enqueueWork(this@GridViewActivity, this)
                }
            } else {
                // The stop intent carries EXTRA_STOP_SERVICE set to true before stopService is
                // called.
                Intent(this, NoonForegroundService::class.java).apply {
                    putExtra("EXTRA_STOP_SERVICE", true)
                    this@GridViewActivity.stopService(this)
                }
            }
        }
        // Subscriptions are disposed after super.onPause, so no model update reaches the views
        // while the activity is paused; onResume subscribes again.
        super.onPause()

        modelSubscription?.dispose()
        viperSubscription?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the coroutines started by launch on this activity's scope without cancelling the
        // scope's own job.
        coroutineContext.cancelChildren()
        // Clears the fragment references and resets the structures adapter's fragments so the
        // destroyed activity's fragments are not kept.
        homeControlFrag?.let {
            homeControlFrag = null
        }
        scenesFrag?.let {
            scenesFrag = null
        }
        linesFrag?.let {
            linesFrag = null
        }
        structuresPagerAdapter?.resetFragments()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.d(TAG, "onNewIntent")
        // setIntent makes later getIntent reads, such as the extras used by handleInvitations and
        // checkStructureForOobeFlow, see the newest intent.
        setIntent(intent)

    }

    /** Closes the settings drawer when a touch lands outside it. */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // rawX and rawY are screen coordinates, checked against the drawer's global visible
        // rectangle on every touch. The event is still passed on through super, so the touch also
        // reaches the views below.
        val settingsDrawerRect = Rect()
        findViewById<View>(R.id.settings_drawer).getGlobalVisibleRect(settingsDrawerRect)

        if (ev != null && !settingsDrawerRect
            .contains(ev.rawX.toInt(), ev.rawY.toInt()) &&
            findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(findViewById<View>(R.id.settings_drawer))) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(findViewById<View>(R.id.settings_drawer), true)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Switches between home control and the spaces grid. In any other state it changes nothing,
     * because both branches check their own flag.
     */
    internal fun showHideHomeControlAndSpaces() {
        if (mIsHomeControl) {
            mIsSpaceGrid = true
            mIsHomeControl = false
            // Translate hcg then translate z to -0.05 and hide it
            if(homeControlFrag?.mEditWholeHomeSceneMode == true) {
                homeControlToggleEditCancelAndDoneButtons()
                homeControlFrag?.toggleEditMode()
            }

            // The drawer is unlocked again, after being locked closed when home control opened.
            findViewById<DrawerLayout>(R.id.drawer).let {
                it.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            // Cancelling first stops a still-running slide-in from finishing after this slide-out.
            findViewById<LinearLayout>(R.id.home_control).animate().cancel()
            // The fragment is removed only when the 300 ms fade ends, and commitNow removes it at
            // once so the reference can be cleared right after.
            findViewById<LinearLayout>(R.id.home_control).animate().translationY(-100f).translationZ(-0.05f).alpha(0f).setInterpolator(LinearInterpolator()).setDuration(300).setStartDelay(0).withEndAction {
                findViewById<LinearLayout>(R.id.home_control).visibility = View.GONE

                if (homeControlFrag != null) {
                    fm.beginTransaction().remove(homeControlFrag as Fragment).commitNow()
                    homeControlFrag = null
                }
            }.start()

            // The spaces pager fades in after a 300 ms delay, the length of the home-control fade.
            findViewById<SwipingViewPager>(R.id.spaces).setSwipePagingEnabled(true)
            findViewById<SwipingViewPager>(R.id.spaces).animate().alpha(1f).setStartDelay(300L).setInterpolator(AccelerateInterpolator()).start()

            findViewById<ImageView>(R.id.settings).let {
                it.visibility = View.VISIBLE
                it.animate().alpha(1f).withEndAction {
                    // Clears the cancel button's listener once the settings icon is back.
                    findViewById<TextView>(R.id.cancel).setOnClickListener { }
                }.start()
            }

            findViewById<ImageView>(R.id.account_icon).let {
                it.isClickable = true
                it.visibility = View.VISIBLE
                it.animate().alpha(1f).z(10f).start()
            }

            // Returns the top and bottom bars to translation 0, undoing the -60 shift made on
            // entry.
            findViewById<ConstraintLayout>(R.id.top).animate().setStartDelay(25L).setDuration(300L).translationY(0f).setInterpolator(LinearInterpolator()).start()
            findViewById<ConstraintLayout>(R.id.bottom).animate().setStartDelay(25L).setDuration(300L).translationY(0f).setInterpolator(LinearInterpolator()).start()

            // The adapter is told the new state, and its home-control callback is reattached
            // before the current structure animates back.
            structuresPagerAdapter?.setViewState(SPACES_GRID_STATE)

            structuresPagerAdapter?.setHomeControlCallback {
                showHideHomeControlAndSpaces()
            }
            structuresPagerAdapter?.animateCurrentStructureToHomePosition()

            findViewById<ImageView>(R.id.home_dropdown).let {
                it.visibility = View.VISIBLE
                it.animate().alpha(1f).start()
            }
            findViewById<TabIndicatorLayout>(R.id.tab_layout).animate().alpha(1f).start()

            // Once the edit button has faded, its listener is cleared and it is hidden together
            // with cancel.
            findViewById<TextView>(R.id.edit).let {
                it.animate().alpha(0f).withEndAction {
                    findViewById<TextView>(R.id.edit).apply {
                        setOnClickListener { }
                        visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.cancel).visibility = View.GONE
                }.start()
            }

            findViewById<TextView>(R.id.structure_name).text = current?.name
            findViewById<SwipingViewPager>(R.id.spaces).visibility = View.VISIBLE
            spacesPagerAdapter?.fadeSpacesGridIn()

            // homeControlFrag is still set here because its removal waits for the fade's end
            // action.
            homeControlFrag?.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }
        } else if (mIsSpaceGrid) {
            // Entering home control.
            mIsSpaceGrid = false
            mIsHomeControl = true

            // Inflate hcg then translate z to 0.05
            if (homeControlFrag != null) {
                fm.beginTransaction().remove(homeControlFrag as Fragment).commitNow()
                homeControlFrag = null
            }
            homeControlFrag = HomeControlFragment.newInstance()
            fm.beginTransaction().add(R.id.home_control, homeControlFrag as Fragment).commit()

            // The listener is set on the instance directly, since the commit above may not have
            // run yet.
            homeControlFrag!!.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }

            // The drawer is locked closed while home control is up; the exit branch unlocks it.
            findViewById<DrawerLayout>(R.id.drawer).let {
                it.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

            spacesPagerAdapter?.fadeSpacesGridOut()

            structuresPagerAdapter?.setViewState(HOME_CONTROL_STATE)

            structuresPagerAdapter?.setHomeControlCallback {
                showHideHomeControlAndSpaces()
            }
            structuresPagerAdapter?.animateCurrentStructureToHomeControl()

            findViewById<ImageView>(R.id.account_icon).let {
                it.isClickable = false
                it.animate().alpha(0f).z(0f).withEndAction {
                    findViewById<ImageView>(R.id.account_icon).visibility = View.GONE
                }.start()
            }

            findViewById<ImageView>(R.id.settings).animate().alpha(0f).withEndAction {
                findViewById<ImageView>(R.id.settings).visibility = View.GONE
            }.start()

            // The structures pager becomes swipeable and the spaces pager does not, so swipes page
            // between structures while in home control.
            findViewById<SwipingViewPager>(R.id.structures).setSwipePagingEnabled(true)
            findViewById<SwipingViewPager>(R.id.spaces).setSwipePagingEnabled(false)
            findViewById<SwipingViewPager>(R.id.spaces).animate().alpha(0f).setInterpolator(AccelerateInterpolator()).withEndAction {
                findViewById<SwipingViewPager>(R.id.spaces).visibility = View.GONE
            }.start()

            // Asks the new fragment to check the night light and vacation mode.
            homeControlFrag?.checkNightlight()
            homeControlFrag?.checkVacationMode()
            homeControlFrag?.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }


            // The panel is made visible, then animates to the bottom bar's current y after 400 ms
            // with an overshoot.
            findViewById<LinearLayout>(R.id.home_control).let {
                it.visibility = View.VISIBLE
                it.animate().cancel()

                it.animate().alpha(1f)
                            .translationZ(0.05f).setInterpolator(OvershootInterpolator()).y(findViewById<ConstraintLayout>(R.id.bottom).y).setStartDelay(400).setDuration(500).start()
            }

            // The edit button toggles the fragment's edit mode; only when that leaves it in
            // whole-home scene editing are the cancel/done buttons relaid.
            findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).text = resources.getString(R.string.edit)
            findViewById<TextView>(R.id.edit).setTextColor(LocoColor.WHITE.color)
            findViewById<TextView>(R.id.edit).setOnClickListener {
                // Home control grid
                homeControlFrag?.toggleEditMode()
                if (homeControlFrag?.mEditWholeHomeSceneMode == true) {
                    homeControlToggleEditCancelAndDoneButtons()
                }
            }
            findViewById<TextView>(R.id.edit).animate().setStartDelay(300L).alpha(1f).start()
            // Both bars move up by 60; the exit branch moves them back to 0.
            findViewById<ConstraintLayout>(R.id.bottom).animate().translationY(-60f).setInterpolator(LinearInterpolator()).start()
            findViewById<ConstraintLayout>(R.id.top).animate().translationY(-60f).setInterpolator(LinearInterpolator()).start()

            findViewById<ImageView>(R.id.home_dropdown).animate().alpha(0f).withEndAction {
                findViewById<ImageView>(R.id.home_dropdown).visibility = View.GONE
            }.start()

            findViewById<TabIndicatorLayout>(R.id.tab_layout).animate().alpha(0f).start()

            // The header shows the home-control title instead of the structure name.
            findViewById<TextView>(R.id.structure_name).text = resources.getString(R.string.home_control)
        }
    }

    // This section of the GridViewActivity class holds the logic that switches the
    // home screen between the spaces grid and the structures grid, and updates the related views.
    // Members from other sections that this code uses:
    //   fun showHideHomeControlAndSpaces()
    //   fun updatePageIndicator(currentPage: Int, total: Int?)
    //   private fun getSettingsIcon(type: String?): Int
    //   private fun checkWholeHomeScenes()
    //   fun getAllUsersForStructure(structureGuid: String?)
    //   suspend fun queryStructure()
    /**
     * toggle between home grid and space grid
     */
    fun showHideStructuresAndSpaces() {
        // Opening the home grid: the drawer is locked closed, the spaces fade out, and the
        // structures pager takes over.
        if (mIsSpaceGrid) {
            mIsSpaceGrid = false
            mIsHomeGrid = true

            // Locked closed so the drawer cannot be pulled open over the home grid.
            drawer.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED
            )
            spacesPagerAdapter?.fadeSpacesGridOut()
            structuresPagerAdapter?.setViewState(STRUCTURES_GRID_STATE)
            structuresPagerAdapter?.setCallback { showHideStructuresAndSpaces() }
            structuresPagerAdapter?.fadeIn()
            // Measured only once: after the first open, (0, 0) no longer matches and the stored
            // values stay.
            if (mainHomeTargetX == 0f && mainHomeTargetY == 0f) {
                val location = IntArray(2)
                space_1.getLocationOnScreen(location)
                mainHomeTargetX = location[0].toFloat()
                mainHomeTargetY = location[1].toFloat()
            }
            structuresPagerAdapter?.setHomeControlCallback { showHideHomeControlAndSpaces() }

            // The add-home icon scales in after a 225 ms delay.
            add_home_icon.visibility = View.VISIBLE
            add_home_icon.animate().setStartDelay(225L).scaleX(1f).scaleY(1f).setDuration(300L).start()

            // The structures pager is given z 2 over the spaces pager's 1 so it takes touches, and
            // paging is switched from spaces to structures.
            structures.alpha = 1F
            structures.visibility = View.VISIBLE
            structures.setSwipePagingEnabled(true)
            structures.z = 2f
            spaces.z = 1f
            spaces.setSwipePagingEnabled(false)
            spaces.isClickable = false

            // The rotation values are absolute: 180 here, 360 on the way back, so both turns go
            // the same direction.
            home_dropdown.animate().rotation(180f).start()
            settings.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(300L).start()
            // The account icon is made unclickable as it fades so it cannot open the dialog over
            // the grid.
            account_icon.isClickable = false
            account_icon.animate().alpha(0f).scaleX(0f).scaleY(0f).z(0f).setDuration(300L).start()
            // The indicator now counts structure pages rather than space pages.
            updatePageIndicator(structuresPagerAdapter?.currentPage ?: 0, structuresPagerAdapter?.count)
        } else if (mIsHomeGrid){
            // Returning to the spaces grid from the home grid.
            mIsHomeGrid = false
            mIsSpaceGrid = true

            drawer.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_UNLOCKED)
            // The account listener is bound again with the same body as in onCreate.
            account_icon.z = 10f
            account_icon.setOnClickListener{
                if (mIsSpaceGrid) {
                    if (mAccountSettingsDialog == null) {
                        mAccountSettingsDialog = AccountSettingsDialog(this)
                    }
                    mAccountSettingsDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    mAccountSettingsDialog!!.show()
                }
            }
            add_home_icon.animate().scaleX(0F).scaleY(0F).setDuration(100L).setStartDelay(0L)
                .setInterpolator(AccelerateInterpolator()).start()
            // the selected structure changed: reload it and its users
            if (current?.guid != NoonModelService.instance.getCurrentStructure(this)?.guid){
                // A new structure was picked in the grid. It is queried again, and the stored
                // access-user list is emptied before the users are fetched for the new guid.
                current = NoonModelService.instance.getCurrentStructure(this)
                launch {
                    queryStructure()
                }
                NoonModelService.instance.setLeaseAccessUsers(arrayListOf())
                //clear and get new
                getAllUsersForStructure(current?.guid)
            }
            // Only with more than four structures, four to a page. For example, current at index 5
            // gives structureIndex 6 and page (6 - 1) / 4 = 1, while index 2 gives 3 and page 0. A
            // current not in the list gives 1 and so page 0.
            if (mStructures.size > 4) {
                var structureIndex = 0
                mStructures.forEachIndexed { index, structure ->
                    if (structure?.guid == current?.guid) {
                        structureIndex = index
                    }
                }
                structureIndex += 1
                if (structureIndex > 4) {
                    //show the page for the current page
                    structures.setCurrentItem((structureIndex - 1) / 4, false)
                } else {
                    structures.setCurrentItem(0, false)
                }
            }
            // The header and drawer take the new structure's name and icon; "My Home" is shown
            // when there is no structure.
            structure_name.text = current?.name
            settings_drawer.findViewById<TextView>(R.id.home_name).text = current?.name ?: "My Home"
            structures.setSwipePagingEnabled(false)

            settings_drawer.findViewById<ImageView>(R.id.home_icon).setImageResource(getSettingsIcon(current?.icon))
            home_dropdown.animate().rotation(360f).start()
            spaces.isClickable = true
            settings.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300L).start()
            account_icon.isClickable = true
            account_icon.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300L).start()
            spaces.setSwipePagingEnabled(true)
            spaces.alpha = 1f
            structuresPagerAdapter?.setHomeControlCallback { showHideHomeControlAndSpaces() }
            structuresPagerAdapter?.setViewState(SPACES_GRID_STATE)
            structuresPagerAdapter?.fadeOut()
            spacesPagerAdapter?.fadeSpacesGridIn()
            // Both pagers go back to z 0, undoing the 2 over 1 layering of the home grid.
            structures.z = 0f
            spaces.z = 0f
            // The spaces are copied fresh from current so the spaces pager shows the structure
            // that may have just been picked.
            val noonSpaces: ArrayList<NoonSpace> = ArrayList()
            current?.spaces?.forEach {
                noonSpaces.add(it)
            }
            spacesPagerAdapter?.setSpaces(noonSpaces)
            spacesPagerAdapter?.notifyDataSetChanged()
            updatePageIndicator(spacesPagerAdapter?.currentPage ?: 0, spacesPagerAdapter?.count)
            // Checks again whether to start the whole-home scene service for the structure now
            // shown.
            checkWholeHomeScenes()
        }
    }

    /**
     * Opens the scene view for a space: the drawer is locked, the header swaps the structure name
     * for the space name, and a new scenes fragment is attached. Called from the spaces adapter
     * callback.
     */
    internal fun showSelectedSpaceScenes(space: NoonSpace?) {
        mIsSpaceGrid = false
        mIsSceneView = true
        findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        findViewById<SwipingViewPager>(R.id.spaces).setSwipePagingEnabled(false)
        // The spaces pager is raised to z 4 and stops paging so the selected space stays on top
        // while the scenes show.
        findViewById<SwipingViewPager>(R.id.spaces).animate().z(4f).start()

        findViewById<ImageView>(R.id.add_home_icon).visibility = View.GONE

        // The dropdown and structure name get empty listeners, so they cannot toggle the home grid
        // from the scene view.
        findViewById<ImageView>(R.id.home_dropdown).setOnClickListener { }
        findViewById<ImageView>(R.id.home_dropdown).animate().alpha(0f).start()

        structuresPagerAdapter?.setViewState(SCENES_VIEW_STATE)
        structuresPagerAdapter?.fadeStructuresOutToScenesView()

        findViewById<TextView>(R.id.space_name).text = space?.name
        findViewById<TextView>(R.id.space_name).animate().alpha(1f).zBy(1f).setInterpolator(LinearInterpolator())
            .setDuration(250).setStartDelay(50).start()

        findViewById<TextView>(R.id.structure_name).animate().alpha(0f).zBy(-1f).setInterpolator(LinearInterpolator())
            .setDuration(200).setStartDelay(0)
            .start()
        findViewById<TextView>(R.id.structure_name).setOnClickListener { }

        findViewById<ImageView>(R.id.settings).animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(100)
            .withEndAction {
                findViewById<ImageView>(R.id.settings).visibility = View.GONE
            }.start()

        findViewById<ImageView>(R.id.account_icon).isClickable = false
        findViewById<ImageView>(R.id.account_icon).animate().alpha(0f).scaleX(0f).scaleY(0f).z(0f).setDuration(100)
            .withEndAction {
                findViewById<ImageView>(R.id.account_icon).visibility = View.GONE
            }.start()

        // The back arrow goes through onBackPressed, which in the scene view calls
        // hideSelectedSpaceScenes.
        findViewById<ImageView>(R.id.back_arrow).run {
            visibility = View.VISIBLE
            setOnClickListener {
                onBackPressed()
            }
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).setStartDelay(150).start()
        }

        // The scenes panel is placed at the bottom bar's position, and its scale and alpha are
        // reset, before it fades in after 200 ms.
        findViewById<LinearLayout>(R.id.scenes).run {
            this.x = this@GridViewActivity.findViewById<ConstraintLayout>(R.id.bottom).x
            this.y = this@GridViewActivity.findViewById<ConstraintLayout>(R.id.bottom).y
            visibility = View.VISIBLE
            clearAnimation()
            scaleX = 1f
            scaleY = 1f
            alpha = 0f
            animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setStartDelay(200).setDuration(200)
                .setInterpolator(AccelerateInterpolator()).start()
        }

        findViewById<ConstraintLayout>(R.id.top).animate().setStartDelay(100).setDuration(300).scaleY(0f)
                .setStartDelay(0)
                .setInterpolator(AccelerateInterpolator()).start()

        // The bottom bar slides to y 0 as the scene view opens.
        findViewById<ConstraintLayout>(R.id.bottom).run {
            animate().y(0f).setInterpolator(AccelerateInterpolator()).setDuration(330).setStartDelay(0).start()
        }

        findViewById<ConstraintLayout>(R.id.scene_middle).animate().alpha(1f).translationY(0f).setInterpolator(AccelerateInterpolator()).setDuration(300)
            .setStartDelay(0)
            .start()

        // The tune button opens the lines for this space.
        findViewById<TuneButton>(R.id.tune_scene).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                showHideScenesAndLines(space)
            }
            animate().translationY(0f).setDuration(300).setStartDelay(0)
                .setInterpolator(AccelerateInterpolator()).start()
        }

        findViewById<ConstraintLayout>(R.id.scene_bottom).animate().translationY(0f).setInterpolator(AccelerateInterpolator())
            .setDuration(300).setStartDelay(0).start()

        // Either way a new ScenesFragment for the space's guid is added. An existing one is first
        // removed with commitNow, and the replacement also receives the guid through setSpace.
        if (scenesFrag == null) {
            scenesFrag = space?.guid?.let { ScenesFragment.newInstance(it) }
            fm.beginTransaction().add(R.id.scenes, scenesFrag!!).commit()

        } else {
            fm.beginTransaction().remove(scenesFrag!!).commitNow()
            scenesFrag = null
            scenesFrag = space?.guid?.let { ScenesFragment.newInstance(it) }

            fm.beginTransaction().add(R.id.scenes, scenesFrag!!).commit()
            space?.guid?.let { scenesFrag!!.setSpace(it) }
        }

        // The edit button opens SceneSelectionActivity with the guid that mCurrentSpace holds at
        // click time.
        findViewById<TextView>(R.id.edit).apply {
            visibility = View.VISIBLE
            setTextColor(LocoColor.SECONDARY_FONT.getColor())
            text = this@GridViewActivity.resources.getString(R.string.edit_scene_label)
            setOnClickListener {
                startActivity(Intent(this@GridViewActivity, SceneSelectionActivity::class.java).apply {
                    putExtra("key_space_guid", mCurrentSpace?.guid)
                })
            }
            animate().alpha(1f).setStartDelay(100).setDuration(200).start()
        }

        // The offline banner and the tune button's selected state follow this space; a space with
        // no lightsOn value shows unselected.
        findViewById<OfflineStatus>(R.id.offline).run {
            setSpace(space)
        }
        findViewById<TuneButton>(R.id.tune_scene).setSelected(space?.lightsOn ?: false)
        // Provide the scenes fragment with a coroutine scope and an offline handler
        scenesFrag?.setCoroutineScope(getCoroutineScope())
        // Offline reports from the scenes fragment go to handleOffline, which shows the banner
        // only in the scene view.
        scenesFrag?.setOfflineCallback {
            handleOffline(it)
        }
    }

    /**
     * Closes the scene view and returns to the spaces grid, reversing showSelectedSpaceScenes. The
     * scenes fragment is removed only after the edit button's fade ends.
     */
    internal fun hideSelectedSpaceScenes() {
        mIsSceneView = false
        mIsSpaceGrid = true
        findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // The structure icon fades back in, undoing fadeStructuresOutToScenesView.
        structuresPagerAdapter?.fadeCurrentStructureIconBackInFromScenesView()
        findViewById<TextView>(R.id.space_name)
            .animate()
            .alpha(0f)
            .zBy(-1f)
            .setInterpolator(LinearInterpolator())
            .setDuration(200)
            .setStartDelay(0)
            .start()
        // HideSelectedSpaceScenesRunnable runs when the structure name has faded back in.
        findViewById<TextView>(R.id.structure_name)
            .animate()
            .alpha(1f)
            .zBy(1f)
            .setInterpolator(LinearInterpolator())
            .setDuration(250)
            .setStartDelay(50)
            .withEndAction(HideSelectedSpaceScenesRunnable(this))
            .start()
        // Both pagers return to z 0, and the spaces pager pages again.
        findViewById<SwipingViewPager>(R.id.structures)
            .z = 0f
        findViewById<SwipingViewPager>(R.id.spaces)
            .visibility = View.VISIBLE
        findViewById<SwipingViewPager>(R.id.spaces)
            .setSwipePagingEnabled(true)
        findViewById<SwipingViewPager>(R.id.spaces)
            .animate().z(0f).start()
        findViewById<ConstraintLayout>(R.id.top)
            .animate()
            .scaleY(1f)
            .setDuration(300)
            .setStartDelay(0)
            .setInterpolator(AccelerateInterpolator())
            .start()
        findViewById<ConstraintLayout>(R.id.bottom)
            .animate()
            .translationY(0f)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(300)
            .setStartDelay(0).start()
        // This replaces the back arrow's listener before the arrow fades, so the onBackPressed
        // listener set when the scenes opened no longer fires.
        findViewById<ImageView>(R.id.back_arrow).setOnClickListener(HideSelectedSpaceScenesBackArrowNoOp)
        findViewById<ImageView>(R.id.back_arrow)
            .animate()
            .alpha(0f)
            .setDuration(100)
            .withEndAction {
                findViewById<ImageView>(R.id.back_arrow).visibility = View.GONE
            }
            .start()
        findViewById<ImageView>(R.id.settings).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.settings)
            .animate()
            .alpha(1f)
            .scaleX(1f).scaleY(1f)
            .setDuration(200).setStartDelay(200).start()

        findViewById<ImageView>(R.id.account_icon).isClickable = true
        findViewById<ImageView>(R.id.account_icon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.account_icon)
            .animate()
            .alpha(1f)
            .scaleX(1f).scaleY(1f)
            .z(10f)
            .setDuration(200).setStartDelay(200).start()

        // The flag is read before toggling, so the arrow turns +180 when closing the home grid and
        // -180 when opening it.
        findViewById<ImageView>(R.id.home_dropdown)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (mIsHomeGrid) {
                        findViewById<ImageView>(R.id.home_dropdown)
                            .animate()
                            .rotationBy(180f).start()
                        findViewById<SwipingViewPager>(R.id.spaces).let {
                            it.isClickable = false
                        }
                    } else {
                        findViewById<ImageView>(R.id.home_dropdown)
                            .animate()
                            .rotationBy(-180f).start()
                    }
                    showHideStructuresAndSpaces()
                }
            })
        findViewById<ImageView>(R.id.home_dropdown).animate().alpha(1f).start()

        // scene_middle slides down 800 and fades out, and its z is reset when that ends.
        findViewById<ConstraintLayout>(R.id.scene_middle)
            .animate()
            .alpha(0f).translationY(800f)
            .translationX(0f)
            .withEndAction {
                findViewById<ConstraintLayout>(R.id.scene_middle).z = 0f
            }.setInterpolator(AccelerateInterpolator()).setDuration(200).setStartDelay(100).start()

        // The tune button's listener is replaced before it slides down 500, so the lines panel
        // cannot be opened during the exit.
        findViewById<TuneButton>(R.id.tune_scene).setOnClickListener(HideSelectedSpaceScenesTuneSceneNoOp)
        findViewById<TuneButton>(R.id.tune_scene).animate().translationY(500f).setDuration(300).setStartDelay(0)
            .setInterpolator(AccelerateInterpolator()).start()

        findViewById<ConstraintLayout>(R.id.scene_bottom)
            .animate()
            .translationY(500f)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(300)
            .setStartDelay(0)
            .start()

        // The scenes panel is hidden only after its fade, so it stays visible during the 200 ms
        // transition.
        findViewById<LinearLayout>(R.id.scenes).clearAnimation()
        findViewById<LinearLayout>(R.id.scenes)
            .animate()
            .alpha(0f)
            .setDuration(200).setStartDelay(0).withEndAction {
                findViewById<LinearLayout>(R.id.scenes).visibility = View.GONE
            }.setInterpolator(AccelerateInterpolator()).start()

        // The fragment is removed in the edit button's end action, about 200 ms after the scene
        // view starts closing.
        findViewById<TextView>(R.id.edit).setOnClickListener(HideSelectedSpaceScenesEditNoOp)
        findViewById<TextView>(R.id.edit).animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                findViewById<TextView>(R.id.edit).visibility = View.GONE
                scenesFrag?.let { fm.beginTransaction().remove(it).commitNow() }
                scenesFrag = null
            }
            .start()
        // Ends by fading the spaces back in and hiding the offline banner.
        spacesPagerAdapter?.fadeSpacesInFromScenes()

        findViewById<OfflineStatus>(R.id.offline).hide()
    }

    /**
     * Switches between the scene view and the line view; in any other state it does nothing. The
     * grid-view preference for the space picks how the scenes panel leaves.
     */
    private fun showHideScenesAndLines(space: NoonSpace?) {
        if (mIsSceneView) {
            mIsSceneView = false
            mIsLineView = true
            if (isGridViewEnabled(space?.guid)) {
                // With grid view on, the scenes panel shrinks slightly and fades, then is hidden.
                findViewById<LinearLayout>(R.id.scenes)
                    .animate()
                    .scaleX(.95f).scaleY(.95f)
                    .alpha(0f)
                    .setDuration(200)
                    .setStartDelay(0)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction { findViewById<LinearLayout>(R.id.scenes).visibility = View.GONE }
                    .start()
            } else {
                // Otherwise the panel shrinks to nothing while moving to -mainHomeY; it is not
                // hidden, only faded.
                findViewById<LinearLayout>(R.id.scenes)
                    .animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .y(-mainHomeY)
                    .alpha(0f)
                    .setDuration(200)
                    .setInterpolator(AccelerateInterpolator())
                    .start()
            }

            // The scenes fragment is paused by hand while the lines fragment is added.
            // commitAllowingStateLoss does not throw if state has already been saved.
            findViewById<LinearLayout>(R.id.lines).visibility = View.VISIBLE
            scenesFrag?.onPause()
            linesFrag = LinesFragment.newInstance(space?.guid)
            fm.beginTransaction().add(R.id.lines, linesFrag!!).commitAllowingStateLoss()

            // The edit button is disabled and faded in the line view.
            findViewById<TextView>(R.id.edit).setOnClickListener(ShowHideScenesAndLinesEditNoOp)
            findViewById<TextView>(R.id.edit).animate().alpha(0f).start()
            // The lines panel fades in at scene_middle's x and at twice the guideline's y.
            findViewById<LinearLayout>(R.id.lines).alpha = 0f
            findViewById<LinearLayout>(R.id.lines)
                .animate()
                .setInterpolator(FastOutSlowInInterpolator())
                .setStartDelay(100)
                .setDuration(200)
                .x(findViewById<ConstraintLayout>(R.id.scene_middle).x)
                .y(findViewById<Guideline>(R.id.structures_and_scenes_top).y * 2)
                .alpha(1f).start()
            // Line view puts the tune button in direct control; the way back turns it off.
            findViewById<TuneButton>(R.id.tune_scene).setDirectControl(true)
        } else if (mIsLineView) {
            mIsLineView = false
            mIsSceneView = true
            // The scenes fragment is resumed by hand to match the onPause call made on the way in.
            scenesFrag?.onResume()

            // The lines panel slides to scene_bottom's position and fades. The fragment is removed
            // when that ends, which needs linesFrag to still be set then.
            findViewById<LinearLayout>(R.id.lines)
                .animate()
                .setInterpolator(FastOutSlowInInterpolator())
                .setDuration(200)
                .setStartDelay(0)
                .alpha(0f)
                .x(findViewById<ConstraintLayout>(R.id.scene_bottom).x)
                .y(findViewById<ConstraintLayout>(R.id.scene_bottom).y)
                .withEndAction {
                    fm.beginTransaction().remove(linesFrag!!).commitNow()
                    linesFrag = null
                }.start()

            // The edit button again opens scene selection for the open space.
            findViewById<TextView>(R.id.edit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(this@GridViewActivity, SceneSelectionActivity::class.java)
                    intent.putExtra("key_space_guid", mCurrentSpace?.guid)
                    startActivity(intent)
                }
            })
            findViewById<TextView>(R.id.edit).animate().alpha(1f).start()
            // The scenes panel returns to scene_middle's position at full scale after a 150 ms
            // delay.
            findViewById<LinearLayout>(R.id.scenes).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.scenes)
                .animate()
                .scaleX(1f).scaleY(1f)
                .x(findViewById<ConstraintLayout>(R.id.scene_middle).x)
                .y(findViewById<ConstraintLayout>(R.id.scene_middle).y)
                .setStartDelay(150)
                .setDuration(200)
                .alpha(1f).setInterpolator(FastOutSlowInInterpolator()).start()
            findViewById<TuneButton>(R.id.tune_scene).setDirectControl(false)
            scenesFrag?.setCoroutineScope(getCoroutineScope())
        }
    }

    /**
     * Saves the choice in NoonModelService, which other methods read back through
     * getCurrentStructure.
     */
    private fun setCurrentStructure(structure: NoonStructure) {
        NoonModelService.instance.setCurrentStructure(structure.guid, this)
    }

    /**
     * Hides the dots for zero, one or no known pages. Otherwise it rebuilds them every time: total
     * 3 with currentPage 1 gives three dash tabs with the second selected.
     */
    internal fun updatePageIndicator(currentPage: Int, total: Int?) {
        if (total == null || total == 0) {
            findViewById<TabIndicatorLayout>(R.id.tab_layout).visibility = View.GONE
        } else if (total == 1) {
            findViewById<TabIndicatorLayout>(R.id.tab_layout).visibility = View.GONE
        } else {
            findViewById<TabIndicatorLayout>(R.id.tab_layout).visibility = View.VISIBLE
            findViewById<TabIndicatorLayout>(R.id.tab_layout).clearTabs()
            findViewById<TabIndicatorLayout>(R.id.tab_layout).setTabDrawableResId(R.drawable.dash_tab_oobe)
            findViewById<TabIndicatorLayout>(R.id.tab_layout).addTabs(total)
            findViewById<TabIndicatorLayout>(R.id.tab_layout).selectTabAtPosition(currentPage)
        }
    }

    /**
     * Maps the structure's icon type to its settings drawable.
     */
    private fun getSettingsIcon(type: String?): Int {
        return HomeType.getSettingsIcon(type)
    }

    /**
     * Updates are delivered on the main thread, which the view changes in onNext need. The
     * disposable is kept in modelSubscription for onPause.
     */
    private fun subscribeToStructureMessages() {
        NoonModelService.instance.noonModelObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onSubscribe(d: Disposable) {
                        modelSubscription = d
                    }

                    override fun onNext(noonModel: NoonModel) {
                        // current structure may have been removed or switched
                        var structureNameChanged = false
                        // Switches structures only when current is missing from the new model and
                        // the service's current structure has a different guid; the header and
                        // drawer then show the new one.
                        if (ModelUtils.findStructure(current?.guid,noonModel) == null &&
                                current?.guid != NoonModelService.instance.getCurrentStructure()?.guid) {
                            current = NoonModelService.instance.getCurrentStructure()

                            findViewById<TextView>(R.id.structure_name).text = current?.name ?: "My Home"

                            if (findViewById<View>(R.id.settings_drawer).findViewById<TextView>(R.id.home_name)
                                            .text != current?.name) {
                                findViewById<View>(R.id.settings_drawer).findViewById<TextView>(R.id.home_name).text =
                                        current?.name ?: "My Home"

                            }

                            findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(R.id.home_icon)
                                    .setImageResource(getSettingsIcon(current?.icon))
                            structureNameChanged = true
                        }

                        // structure order may have changed
                        val structures = ArrayList<NoonStructure>()
                        // Rebuilds the structure list in lease order, skipping leases without a
                        // structure. current is replaced by the newer instance that has the same
                        // guid.
                        for (lease in noonModel.leases) {
                            val structure = lease?.structure ?: continue
                            structures.add(structure)
                            if (structure.guid == current?.guid) {
                                current = structure

                                findViewById<View>(R.id.settings_drawer).findViewById<TextView>(R.id.home_name).text =
                                        current?.name ?: "My Home"

                                findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(R.id.home_icon)
                                        .setImageResource(getSettingsIcon(current?.icon))
                            }
                        }
                        // The structures adapter is updated only after a switch. A size change, a
                        // guid mismatch at any index, or an index error hands it the new list and
                        // redraws it.
                        if (structureNameChanged) {
                            if (structuresPagerAdapter?.structures == null
                                    || structuresPagerAdapter!!.structures!!.size != structures.size) {
                                structuresPagerAdapter?.structures = structures
                                structuresPagerAdapter?.notifyDataSetChanged()
                            } else {
                                for (i in structures.indices) {
                                    val structure = structures[i]
                                    try {
                                        if (structuresPagerAdapter?.structures?.get(i)?.guid != structure.guid) {
                                            structuresPagerAdapter?.structures = structures
                                            structuresPagerAdapter?.notifyDataSetChanged()
                                        }
                                    } catch (e: IndexOutOfBoundsException) {
                                        structuresPagerAdapter?.structures = structures
                                        structuresPagerAdapter?.notifyDataSetChanged()
                                    }

                                }
                            }
                        }

                        // The spaces are copied from the possibly updated current; a missing
                        // structure gives an empty list.
                        val spaces = ArrayList<NoonSpace>()
                        for (space in current?.spaces ?: emptyList<NoonSpace>()) {
                            spaces.add(space)
                        }

                        // Four spaces per page, counted as size / 4 + 1 once there are four or
                        // more: 3 spaces give 1 page, 4 give 2, 9 give 3.
                        val pageCount = if (spaces.size < 4 || spaces.size % 4 < 0)
                            1
                        else
                            spaces.size / 4 + 1

                        // space guid, icon or name may have changed
                        var spaceNameChanged = true
                        // A missing adapter or a different page count counts as changed. Otherwise
                        // guid, icon and name are compared index by index over the adapter's list,
                        // and a new list too short for that throws IndexOutOfBoundsException,
                        // which also counts as changed.
                        if (spacesPagerAdapter == null || spacesPagerAdapter?.count != pageCount) {
                            spaceNameChanged = true
                        } else {
                            spaceNameChanged = false
                            for (i in spacesPagerAdapter?.getSpaces()?.indices ?: emptyList()) {
                                try {
                                    if (spacesPagerAdapter?.getSpaces()?.get(i)?.guid != spaces[i].guid
                                            || spacesPagerAdapter?.getSpaces()?.get(i)?.icon != spaces[i].icon
                                            || spacesPagerAdapter?.getSpaces()?.get(i)?.name != spaces[i].name) {
                                        spaceNameChanged = true
                                    }
                                } catch (e: IndexOutOfBoundsException) {
                                    spaceNameChanged = true
                                }

                            }
                        }

                        // On a change the adapter gets the new spaces and the indicator is
                        // refreshed; the pager itself is redrawn only in the spaces, scene and
                        // line views.
                        if (spaceNameChanged) {
                            spacesPagerAdapter?.setSpaces(spaces)
                            updatePageIndicator(spacesPagerAdapter?.currentPage ?: 0,spacesPagerAdapter?.count)
                        }

                        // In the scene and line views the pager is redrawn and handleSpaceMessage
                        // checks that the open space still exists. In the other states the offline
                        // banner is hidden.
                        if (mIsSpaceGrid) {
                            if (spaceNameChanged) {
                                spacesPagerAdapter?.notifyDataSetChanged()
                            }
                        } else if (mIsSceneView) {
                            if (spaceNameChanged) {
                                spacesPagerAdapter?.notifyDataSetChanged()
                                spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                            }
                            handleSpaceMessage(current?.spaces)
                        } else if (mIsLineView) {
                            if (spaceNameChanged) {
                                spacesPagerAdapter?.notifyDataSetChanged()
                                spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                            }
                            handleSpaceMessage(current?.spaces)
                        }
                        else {
                            findViewById<OfflineStatus>(R.id.offline).hide()
                        }
                    }

                    // Errors are only logged; the subscription then ends until the next onResume
                    // subscribes again.
                    override fun onError(t: Throwable) {
                        Logger.e(TAG, "onError: ${t.message}")
                    }

                    override fun onComplete() {
                        Logger.i(TAG, "onComplete: subscribeModelObserver()")
                    }
                })
    }

    /**
     * Picks at most one screen to open for the user's invitations. An email conflict comes first,
     * then the first match among an accepted outgoing transfer, a sent incoming transfer and a
     * sent incoming access invitation. When none opens, the intro check runs.
     */
    private fun handleInvitations() {
        val user = NoonModelService.instance.model.user ?: return
        val email = getEmail()
        // These extras come from the current intent, which onNewIntent replaces. accessRemoved is
        // true only when EXTRA_INTRO equals "EXTRA_ACCESS_REMOVED".
        val intentEmail = intent?.getStringExtra("EXTRA_EMAIL")
        val intentToken = intent?.getStringExtra("EXTRA_TOKEN")
        val accessRemoved = intent?.getStringExtra("EXTRA_INTRO") == "EXTRA_ACCESS_REMOVED"

        // May be null
        val incomingInvitations = user.incomingInvitations
        // Read again through the model's user; when it is null the outgoing transfer search yields
        // null.
        val outgoingInvitations = NoonModelService.instance.model.user.outgoingInvitations

        // MARK: Get Outgoing Accepted transfer
        // Latest one in Accepted State + Transfer Type with a structure guid
        val acceptedOutgoingTransferInvitation: NoonOutgoingInvitation? = outgoingInvitations?.lastOrNull { invite ->
            invite?.state == "accepted" && invite?.type == "transfer" && invite?.structure?.guid != null
        }

        // MARK: Get Incoming Sent Access Invitation
        // Latest one in Sent state + Access Type with a structure guid
        val sentAccessInvitation: NoonIncomingInvitation? = incomingInvitations?.lastOrNull { invite ->
            invite?.state == "sent" && invite?.type == "access" && invite?.structure?.guid != null
        }

        // MARK: Get Incoming Sent Transfer Invitation
        // Latest one in Sent state + Transfer Type with a structure guid
        val sentTransferInvitation: NoonIncomingInvitation? = incomingInvitations?.lastOrNull { invite ->
            invite?.state == "sent" && invite?.type == "transfer" && invite?.structure?.guid != null
        }

        // The debug logs record which invitation each search picked, or null when none matched.
        Logger.d(TAG, "Latest outgoing invitation: guid = ${acceptedOutgoingTransferInvitation?.guid} " +
                "| state = ${acceptedOutgoingTransferInvitation?.state} " +
                "| type = ${acceptedOutgoingTransferInvitation?.type}")
        Logger.d(TAG, "Latest Incoming invitation: guid = ${sentAccessInvitation?.guid} " +
                "| state = ${sentAccessInvitation?.state} " +
                "| type = ${sentAccessInvitation?.type}")
        Logger.d(TAG, "Latest Transfer Incoming invitation: guid = ${sentTransferInvitation?.guid} " +
                "| state = ${sentTransferInvitation?.state} " +
                "| type = ${sentTransferInvitation?.type}")
        Logger.d(TAG, "Stored email = $email && email from potential email link = $intentEmail")
        Logger.d(TAG, "Access removed = $accessRemoved")

        // stored email != intent email => TransferHomeEmailConflictActivity
        if (email != null && email.trim().isNotEmpty() && intentEmail != null && intentEmail.trim().isNotEmpty() && !intentEmail.equals(email, true)) {
            // Reached only when both emails are non-blank and differ ignoring case. A blank or
            // missing email on either side skips the conflict screen and falls through to the
            // invitation checks.
            hasSentToInvitationsActivity = true
            // CLEAR_TOP and SINGLE_TOP reuse an existing instance of the conflict screen. The
            // token and email from the link are passed on, and the return skips the invitation
            // branches.
            val intent = Intent(this, TransferHomeEmailConflictActivity::class.java)
            intent.putExtra("EXTRA_EMAIL", intentEmail)
            intent.putExtra("EXTRA_TOKEN", intentToken)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            return
        }

        when {
            // Accepted Transfer & Access not removed => HomeTransferCompletedActivity
            acceptedOutgoingTransferInvitation?.state == "accepted"
                    && !accessRemoved -> {
                // When the modal was dismissed this branch starts nothing, and since `when` stops
                // at the first true branch, the two sent-invitation checks are skipped too.
                if (!hasDismissedTransferModal) {
                    hasSentToInvitationsActivity = true
                    val intent = Intent(this, HomeTransferCompletedActivity::class.java)
                    intent.putExtra("EXTRA_INVITATION_GUID", acceptedOutgoingTransferInvitation?.guid)
                    intent.putExtra("EXTRA_INVITATION_TYPE", acceptedOutgoingTransferInvitation?.type)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(intent)
                }
            }
            // Sent Transfer Invitation => HomeTransferAcceptTransferActivity
            sentTransferInvitation?.state == "sent" -> {
                // A pending incoming transfer opens its accept screen with the link token, the
                // email and the invitation's guid and type.
                hasSentToInvitationsActivity = true
                val intent = Intent(this, HomeTransferAcceptTransferActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("EXTRA_TOKEN", intentToken)
                intent.putExtra("EXTRA_EMAIL", intentEmail)
                intent.putExtra("EXTRA_INCOMING_INVITATION_GUID", sentTransferInvitation?.guid)
                intent.putExtra("EXTRA_INVITATION_TYPE", sentTransferInvitation?.type)
                startActivity(intent)
            }
            // Sent Access Invitation => StructureAccessAcceptActivity
            sentAccessInvitation?.state == "sent" -> {
                // A pending access invitation opens the structure access screen with the same
                // extras.
                hasSentToInvitationsActivity = true
                val intent = Intent(this, StructureAccessAcceptActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("EXTRA_TOKEN", intentToken)
                intent.putExtra("EXTRA_EMAIL", intentEmail)
                intent.putExtra("EXTRA_INCOMING_INVITATION_GUID", sentAccessInvitation?.guid)
                intent.putExtra("EXTRA_INVITATION_TYPE", sentAccessInvitation?.type)
                startActivity(intent)
            }
        }

        // Else can check for intro flow
        if (!hasSentToInvitationsActivity) {
            // The intro is checked only when no invitation screen was started during this call or
            // since the last onResume.
            checkStructureForOobeFlow()
        }
    }

    // Re-queries the user info, stores it in the model and handles the invitations
    fun handleInvitationsSync() {
        val user = KushHelper.getInstance().queryUserInfo()
        // The fetched user is stored first because handleInvitations reads model.user.
        NoonModelService.instance.alterUser(user)
        handleInvitations()
    }

    private fun checkStructureForOobeFlow() {
        // Only check for the intro flow once
        if (hasCheckedForIntroFlow) {
            // After the intro has been started once, later calls return here.
            return
        }

        // Whether the intro was reached because access was removed
        val accessRemoved = intent.getStringExtra("EXTRA_INTRO") == "EXTRA_ACCESS_REMOVED"

        if (current?.spaces != null && current?.spaces?.size!! > 0) {
            // The structure has spaces, do not show the intro flow
        } else if (accessRemoved) {
            // Access was removed, do not show the intro flow
        } else {
            // Start the intro flow, keeping any stored Wi-Fi credentials
            if (SetupModel.getInstance().wiFiPassword != null) {
                // initInstance resets the setup model. The stored SSID and password are carried
                // across only when a password exists.
                val wifiPassword = SetupModel.getInstance().wiFiPassword
                val wifiSsid = SetupModel.getInstance().wiFiSsid
                SetupModel.initInstance()
                SetupModel.getInstance().wiFiPassword = wifiPassword
                SetupModel.getInstance().wiFiSsid = wifiSsid
            } else {
                SetupModel.initInstance()
            }

            // The setup is marked as adding a director rather than editing an existing room.
            SetupModel.getInstance().setEditingExistingRoom(false)
            SetupModel.getInstance().setAddingDirector(true)

            // The flag is set before the intro starts, so a repeat call during the launch does not
            // start it twice.
            hasCheckedForIntroFlow = true
            val introIntent = Intent(this, OobeIntroActivity::class.java)
            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            introIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(introIntent)
        }
    }

    private fun getEmail(): String? {
        // Mode 0 is Context.MODE_PRIVATE; the key matches ACCOUNT_LAST_AUTHENTICATED, and null is
        // returned when no email is stored.
        return getSharedPreferences("ALASKA_PREFS", 0).getString("ACCOUNT_LAST_AUTHENTICATED", null)
    }

    // Moves the home location saved under the old keys to keys by structure guid
    private fun updateOldGeofences() {
        // Update from old storage
        val oldLat = getSharedPreferences("HOME_LOCATION_LAT", 0).getString("lat", null)
        // Old values live under the fixed keys "lat" and "lon"; the new ones are keyed by the
        // current structure's guid.
        val oldLon = getSharedPreferences("HOME_LOCATION_LON", 0).getString("lon", null)

        // Home location saved by structure guid
        val newLat = getSharedPreferences("HOME_LOCATION_LAT", 0).getString(current?.guid, null)
        val newLon = getSharedPreferences("HOME_LOCATION_LON", 0).getString(current?.guid, null)

        // Copies only when both old values exist and neither new value does, so existing
        // per-structure values are never overwritten. The old entries are left in place.
        if (oldLat != null && oldLon != null && newLat == null && newLon == null) {
            getSharedPreferences("HOME_LOCATION_LAT", 0).edit().putString(current?.guid, oldLat).apply()
            getSharedPreferences("HOME_LOCATION_LON", 0).edit().putString(current?.guid, oldLon).apply()
        }
    }

    /**
     * The whole-home scene service starts only when current has scenes and at least one space.
     */
    private fun checkWholeHomeScenes() {
        if (current?.spaces != null && current?.scenes != null &&
                current?.spaces!!.isNotEmpty()) {
            startService(Intent(this, BackgroundWholeHomeSceneService::class.java))
        }
    }

    /**
     * Going offline shows the banner for the open space for 2000 ms, and only in the scene view.
     * Coming back online hides it in any state.
     */
    private fun handleOffline(offline: Boolean) {
        if (offline) {
            if (mIsSceneView) {
                findViewById<OfflineStatus>(R.id.offline).setSpace(mCurrentSpace)
                findViewById<OfflineStatus>(R.id.offline).show()
                mHandler.postDelayed(Runnable {
                    findViewById<OfflineStatus>(R.id.offline).hide()
                }, 2000)
            }
        } else if (!offline) {
            findViewById<OfflineStatus>(R.id.offline).hide()
        }
    }

    /**
     * A null space or a null lightsOn leaves the tune button unselected.
     */
    private fun handleTuneButton(space: NoonSpace?) {
        val shouldSelect = space?.lightsOn ?: false
        val button = findViewById<TuneButton>(R.id.tune_scene)
        button.setSelected(shouldSelect)
    }

    /**
     * Clears mCurrentSpace when the open space has left the model and closes the panels that
     * showed it; otherwise the tune button is refreshed.
     */
    private fun handleSpaceMessage(spaces: List<NoonSpace?>?) {
        // Check if current space still exists, otherwise set to null

        mCurrentSpace = if (mCurrentSpace != null) {
            ModelUtils.findSpace(mCurrentSpace, spaces)
        } else {
            null
        }

        // Re-check to see if our space is still the focused one
        if (mCurrentSpace == null) {

            // Space doesn't exist anymore
            if (mIsSceneView) {
                hideSelectedSpaceScenes()
                spacesPagerAdapter?.notifyDataSetChanged()
            } else if (mIsLineView) {
                // From the line view it first goes back to the scene view (this flips the flags)
                // and then closes the scene view, so both panels unwind in order.
                showHideScenesAndLines(mCurrentSpace)
                hideSelectedSpaceScenes()
                spacesPagerAdapter?.notifyDataSetChanged()
            }
        } else {

            // The space still exists, we can handle tune button
            handleTuneButton(mCurrentSpace)
        }
    }

    /**
     * Lays out the cancel and edit buttons for the fragment's current edit mode. In edit mode the
     * edit button reads "Done" and cancel starts hidden. Otherwise both show and edit reads
     * "Edit". Each click re-runs this method so the labels follow the mode.
     */
    private fun homeControlToggleEditCancelAndDoneButtons() {
        // Without a home-control fragment the method treats edit mode as off.
        val isEditingWholeHomeSceneMode: Boolean = if (homeControlFrag != null) homeControlFrag!!.mEditWholeHomeSceneMode else false
        if (isEditingWholeHomeSceneMode) {
            findViewById<TextView>(R.id.cancel).visibility = View.GONE
            findViewById<TextView>(R.id.cancel).alpha = 0f
            // Cancel acts only in home control while editing. It calls cancelClicked, resets the
            // label, clears its own listener and fades out after 300 ms.
            findViewById<TextView>(R.id.cancel).setOnClickListener { v ->
                if (mIsHomeControl) {
                    if (homeControlFrag != null && homeControlFrag!!.mEditWholeHomeSceneMode) {
                        homeControlFrag?.cancelClicked()
                        findViewById<TextView>(R.id.edit).text = resources.getString(R.string.edit)
                        findViewById<TextView>(R.id.cancel).setOnClickListener { }
                        findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
                    }
                }
            }
            findViewById<TextView>(R.id.edit).text = resources.getString(R.string.done)
            // Done tells the fragment to save through editClicked, then re-runs this method to
            // relabel the buttons.
            findViewById<TextView>(R.id.edit).setOnClickListener {
                if (mIsHomeControl && homeControlFrag != null) {
                    homeControlFrag!!.editClicked()
                }
                homeControlToggleEditCancelAndDoneButtons()
            }
        } else if (!isEditingWholeHomeSceneMode) {
            findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).text = resources.getString(R.string.edit)
            findViewById<TextView>(R.id.cancel).setOnClickListener { v ->
                if (mIsHomeControl) {
                    if (homeControlFrag != null && homeControlFrag!!.mEditWholeHomeSceneMode) {
                        homeControlFrag?.cancelClicked()
                        findViewById<TextView>(R.id.edit).text = resources.getString(R.string.edit)
                        findViewById<TextView>(R.id.cancel).setOnClickListener { }
                        findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
                    }
                }
            }

            // As in edit mode: editClicked enters edit mode, then the re-run lays out the buttons.
            findViewById<TextView>(R.id.edit).setOnClickListener {
                if (mIsHomeControl && homeControlFrag != null) homeControlFrag!!.editClicked()
                homeControlToggleEditCancelAndDoneButtons()
            }
        }
    }

    /**
     * Rebuilds mStructures from the leases, pages to current's page at four per page, then sets
     * the adapter up for whichever flag is active.
     */
    internal fun handleStructurePage() {
        val leases = NoonModelService.getInstance().model.leases
        mStructures = ArrayList<NoonStructure>()
        for (l in leases) {
            mStructures!!.add(l.structure)
        }
        // indexOf uses equals; a missing current gives -1, and -1 / 4 is 0 in Kotlin integer
        // division. Index 5 gives page 1.
        val index = mStructures!!.indexOf(current)
        // Four structures are shown per page
        structuresPagerAdapter?.currentPage = index / 4
        structuresPagerAdapter?.structures = mStructures
        structuresPagerAdapter?.notifyDataSetChanged()
        // Jumps to the page without animation so the pager does not scroll visibly.
        findViewById<SwipingViewPager>(R.id.structures).setCurrentItem(structuresPagerAdapter?.currentPage ?: 0, false)
        // In each branch the callbacks, view state and animation match what the transition methods
        // set up for that state. The final branch covers the scene and line views.
        if (mIsSpaceGrid){
            structuresPagerAdapter?.setHomeControlCallback { showHideHomeControlAndSpaces() }
            structuresPagerAdapter?.setViewState(SPACES_GRID_STATE)
            structuresPagerAdapter?.fadeOut()
        }else if (mIsHomeControl){
            structuresPagerAdapter?.setHomeControlCallback { showHideHomeControlAndSpaces() }
            structuresPagerAdapter?.setViewState(HOME_CONTROL_STATE)
            structuresPagerAdapter?.animateCurrentStructureToHomeControl()
        }else if (mIsHomeGrid){
            structuresPagerAdapter?.setCallback { showHideStructuresAndSpaces() }
            structuresPagerAdapter?.setViewState(STRUCTURES_GRID_STATE)
            structuresPagerAdapter?.setVisible()
            updatePageIndicator(structuresPagerAdapter?.currentPage ?: 0, structuresPagerAdapter?.count)
        }else{
            structuresPagerAdapter?.setHomeControlCallback { showHideHomeControlAndSpaces() }
            structuresPagerAdapter?.setViewState(SCENES_VIEW_STATE)
            structuresPagerAdapter?.fadeStructuresOutToScenesView()
        }
    }

    /**
     * Binds every drawer item. Items that open another screen use the slide-up transition and set
     * the drawer's alpha to 0 while closing it; the spaces-grid branch of onResume restores alpha
     * 1.
     */
    private fun setupSettingsClickListeners() {
        // The icon wrapper, the icon and its border all open the icon picker, marked as coming
        // from home and editing the structure.
        findViewById<View>(R.id.settings_drawer).findViewById<ConstraintLayout>(R.id.icon_wrapper).setOnClickListener {
            val intent = Intent(this, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
        }

        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(R.id.home_icon).setImageResource(getSettingsIcon(current?.icon))
        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(R.id.home_icon).setOnClickListener {
            val intent = Intent(this, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
        }
        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(R.id.scene_icon_border).setOnClickListener {
            val intent = Intent(this, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
        }

        // The name and its edit icon both open the rename dialog.
        findViewById<View>(R.id.settings_drawer).findViewById<TextView>(R.id.home_name).text = current?.name ?: "My Home"
        findViewById<View>(R.id.settings_drawer).findViewById<TextView>(R.id.home_name).setOnClickListener {
            showStructureNameModal()
        }
        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(R.id.edit_home_name).setOnClickListener {
            showStructureNameModal()
        }

        // Settings menu
        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.rooms).setOnClickListener {
            val intent = Intent(this, AllRoomsSettingsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        // The devices item is given an empty listener.
        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.devices).setOnClickListener { }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.vacation_mode).setOnClickListener {
            val intent = Intent(this, VacationModeSettingsActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.nightlight).setOnClickListener {
            val intent = Intent(this, NightLightSettingsActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.schedule).setOnClickListener {
            val intent = Intent(this, ScheduleListSettingsActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.works_with).setOnClickListener {
            val intent = Intent(this, WorksWithActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.home_location).setOnClickListener {
            val intent = Intent(this, HomeLocationSettingsIntroActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        // Admins get transfer, remove and user access. Without admin, userManagement controls user
        // access, and structureManagement controls remove and transfer.
        if (ModelUtils.hasGrant(current?.guid, "admin")) {
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.transfer_home).visibility = View.VISIBLE
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.transfer_home).setOnClickListener {
                val intent = Intent(this, TransferIntroActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.remove_home).visibility = View.VISIBLE
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.remove_home).setOnClickListener {
                showRemoveHomeModal()
            }
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).visibility = View.VISIBLE
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).setOnClickListener {
                val intent = Intent(this, UserAccessIntroActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        } else {
            if (ModelUtils.hasGrant(current?.guid, "userManagement")) {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).visibility = View.VISIBLE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).setOnClickListener {
                    val intent = Intent(this, UserAccessIntroActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                    findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                    findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                }
            } else {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).visibility = View.GONE
            }
            if (ModelUtils.hasGrant(current?.guid, "structureManagement")) {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.remove_home).visibility = View.VISIBLE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.remove_home).setOnClickListener {
                    showRemoveHomeModal()
                }
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.transfer_home).visibility = View.VISIBLE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.transfer_home).setOnClickListener {
                    val intent = Intent(this, TransferIntroActivity::class.java)
                    startActivity(intent)
                    findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                    findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                }
            } else {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.remove_home).visibility = View.GONE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.transfer_home).visibility = View.GONE
            }
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.update_wifi).setOnClickListener {
            val intent = Intent(this, WifiIntroActivity::class.java)
            intent.putExtra("EXTRA_FROM_SETTINGS", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        // The developer settings entry shows only in debug builds; otherwise it is hidden and
        // given an empty listener.
        if (BuildUtils.isDebug()) {
            findViewById<SettingsItemView>(R.id.dev).visibility = View.VISIBLE
            findViewById<SettingsItemView>(R.id.dev).setOnClickListener {
                val intent = Intent(this, DeveloperSettingsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        } else {
            findViewById<SettingsItemView>(R.id.dev).setOnClickListener { }
            findViewById<SettingsItemView>(R.id.dev).visibility = View.GONE
        }
    }

    /**
     * Shows modal where user can rename their structure
     */
    private fun showStructureNameModal() {
        // The dialog is prefilled with the current name, or the default name string when there is
        // no structure.
        val homeName = current?.name ?: resources.getString(R.string.default_home_name)

        DialogUtils.showTextEntryDialog(this,
            R.string.rename_your_home, homeName, 18,
            object : DialogUtils.OnTextEntryCompleteListener {
                override fun OnTextEntryComplete(customName: String) {
                    // An empty entry is ignored and nothing is renamed.
                    if (customName.isNotEmpty())
                        updateStructureName(customName)
                }
            })
    }

    /**
     * Updates current structure name in the UI and on the server
     *
     * @param structureName name of the house
     */
    private fun updateStructureName(structureName: String) {
        // The views change before the request is sent. The request sets only the name and leaves
        // the other fields null.
        findViewById<TextView>(R.id.home_name).text = structureName
        findViewById<TextView>(R.id.structure_name).text = structureName

        val alterStructureRequest = NoonAlterStructureRequest()
        alterStructureRequest.name = structureName
        alterStructureRequest.nightLightSpaces = null
        alterStructureRequest.vacationSpaces = null
        alterStructureRequest.vacationOn = null
        alterStructureRequest.nightLightOn = null

        KushHelper.getInstance().alterStructure(current!!.guid, alterStructureRequest,
            object : Callback<NoonStructure> {
                // The model's copy of the name is updated in the response callback.
                override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                    Logger.d(TAG, "onResponse: Successfully changed structure name or icon.")
                    NoonModelService.getInstance().alterStructureName(current!!.guid, structureName)
                }

                override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                    Logger.e(TAG, "onFailure: Unable to change structure name or icon.")
                }
            })
    }

    /**
     * Shows modal that asks user if they really intend to delete their home
     */
    private fun showRemoveHomeModal() {
        // The confirm action flags the removal as coming from settings and then deletes the
        // structure.
        DialogUtils.showConfirmationDialog(this,
            "Remove Home",
            "Are you sure you want to remove your home? All your switch info will be deleted.",
            R.drawable.dialog_warning,
            R.string.keep,
            R.string.settings_schedule_list_popup_menu_option_delete, null,
            object : Runnable {
                override fun run() {
                    mRemoveHomeFromSettings = true
                    deleteHome()
                }
            })
    }

    /**
     * Deletes the current structure. If the user has more than one leased structure (through others
     * sharing with them), it will switch to another one of them. If this is their last structure, we'll
     * automatically make a new default one.
     */
    private fun deleteHome() {
        // Returns when there is no structure or it has no guid.
        if (current == null) {
            return
        }

        val structureGuid: String = current!!.guid ?: return
        // The delete request is sent, and the local switch below goes ahead without waiting for
        // its result.
        KushHelper.getInstance().deleteStructure(structureGuid,
            DeleteHomeCallback(this, structureGuid))

        // If there isn't another structure that the user is in, create a new default structure
        if (NoonModelService.getInstance().model.leases.size > 1) {
            // With more than one lease, the first structure whose guid differs becomes current.
            // The re-run of onResume is posted with the old subscriptions disposed, so the screen
            // is rebuilt for it after this call returns.
            val leases = NoonModelService.getInstance().model.leases
            val structures = leases?.map { lease -> lease?.structure } as ArrayList<NoonStructure?>
            if (structures.isNotEmpty()) {
                // Switch to the first structure that isn't the deleted one
                for (newStructure in structures) {
                    if (newStructure?.guid != structureGuid) {
                        NoonModelService.getInstance().setCurrentStructure(newStructure?.guid, applicationContext)
                        current = newStructure
                        mHandler.post {
                            modelSubscription?.dispose()
                            viperSubscription?.dispose()
                            onResume()
                        }
                        return
                    }
                }
            }
        } else {
            // With only one lease, a new structure named "My House" is created; when the response
            // succeeds it is added to the model and made current.
            val request = NoonCreateNewStructureRequest()
            request.name = "My House"

            KushHelper.getInstance().createStructure(request, object: Callback<NoonStructure> {
                override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                    if (response.isSuccessful) {
                        val structure = response.body()
                        structure?.let {
                            NoonModelService.getInstance().createStructure(structure)
                            NoonModelService.getInstance().setCurrentStructure(structure.guid, this@GridViewActivity.applicationContext)
                        }
                    }
                }

                override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                    Logger.e(TAG, "onFailure: Unable to create new default structure.")
                }
            })
        }
    }

    /**
     * Kick off the call for getting all users of a structure.
     */
    internal fun getAllUsersForStructure(structureGuid: String?) {
        // A null guid does nothing. The empty list is passed to GetAllUsersCallback with the guid.
        if (structureGuid != null) {
            val usersAlreadyFound = ArrayList<NoonLeaseAccessUser?>()
            KushHelper.getInstance().getUsersForStructure(structureGuid,
                GetAllUsersCallback(structureGuid, usersAlreadyFound))
        }
    }

    /**
     * Make a call to retrieve all outgoing invitations for the current structure and store them
     * in the model.
     */
    internal suspend fun getAllStructureOutgoingInvitations() {
        // Each invitation is copied into a NoonOutgoingInvitation carrying state, type, guid and a
        // structure holding only current's guid. A null result leaves the model untouched.
        val outgoingInvitations = ArrayList<NoonOutgoingInvitation>()
        val accountInvitations = withContext(getCoroutineScope().coroutineContext) {
            KushHelper.getInstance().queryStructureOutgoingInvitationsAsync(current?.guid)
        }

        accountInvitations?.let {
            for (invitation in accountInvitations) {
                val structure = NoonStructure()
                structure.guid = current?.guid
                val outgoingInvitation = NoonOutgoingInvitation()
                outgoingInvitation.state = invitation.state
                outgoingInvitation.type = invitation.type
                outgoingInvitation.guid = invitation.guid
                outgoingInvitation.structure = structure

                outgoingInvitations.add(outgoingInvitation)
            }

            NoonModelService.getInstance().setStructureOutgoingInvitations(outgoingInvitations)
        }
    }

    /**
     * Async call to retrieve the information for the current structure.
     */
    internal suspend fun queryStructure() {
        // Runs the query call on the IO dispatcher; the results go to
        // GridViewActivityQueryStructureCallback.
        withContext(Dispatchers.IO) {
            KushHelper.getInstance().queryStructure(current?.guid, GridViewActivityQueryStructureCallback())
        }
    }

    /**
     * Async call to retrieve the basic information for our leases.
     */
    private suspend fun queryBasicLeases() {
        // Runs the basic leases query on the IO dispatcher.
        withContext(Dispatchers.IO) { queueBasicLeasesQuery() }
    }

    /*
     * GRID VIEW TILE METHODS.
     */
    private fun isGridViewEnabled(spaceGuid: String?): Boolean {
        // The GRID_VIEW preference's value is checked for the space guid with contains. A null
        // guid or a missing preference gives false.
        val model = NoonModelService.getInstance().model
        val noonPreference = model?.preferences?.firstOrNull {
                noonPreference -> noonPreference?.key == "GRID_VIEW" }
        if (spaceGuid == null) {
            return false
        } else {
            noonPreference?.value?.let {
                return it.contains(spaceGuid)
            }
        }

        return false
    }
}
