package co.evbedex.alaska.home

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.ScenesFragment
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag

/**
 * Home screen showing the structures and their spaces in pagers, with the
 * settings drawer and the account settings dialog.
 */
class GridViewActivity : SetupBaseActivity() {

    internal var current: NoonStructure? = null
    private lateinit var fm: FragmentManager
    private var mAccountSettingsDialog: AccountSettingsDialog? = null
    internal var mCurrentSpace: NoonSpace? = null
    internal var mHandler: Handler? = null
    internal var mIsHomeControl: Boolean = false
    internal var mIsHomeGrid: Boolean = false
    private var mIsLineView: Boolean = false
    private var mIsSceneView: Boolean = false
    private lateinit var mStructures: ArrayList<NoonStructure>
    private var scenesFrag: ScenesFragment? = null
    internal var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null
    internal var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null
    internal var mIsSpaceGrid: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {

        // A restored state is treated as a stale launch: the activity finishes instead of
        // rebuilding. super.onCreate still runs first because Android requires it before any
        // return.
        if (savedInstanceState != null) {
            Logger.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)

            finish()
            return
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_grid_view)

        mHandler = Handler()

        mStructures = ArrayList()

        val model = NoonModelService.instance.model
        current = NoonModelService.instance.getCurrentStructure(this)
        val spaces = ArrayList<NoonSpace>()

        // Leases are ordered before the loop so the index stored for each structure follows that
        // order.
        NoonModelService.instance.orderLeases(this)

        if (model.leases != null) {
            for (i in model.leases.indices) {
                val lease = model.leases[i]
                if (lease == null || lease.structure == null) {
                    continue
                }
                // With no stored current structure, the first lease whose structure has a guid
                // becomes current and is saved through setCurrentStructure.
                if (current == null && lease.structure.guid != null) {
                    current = lease.structure
                    setCurrentStructure(current!!)

                }
                mStructures.add(lease.structure)
                // i counts skipped null leases too, so the stored position can differ from the
                // structure's index in mStructures.
                NoonModelService.instance.setStructurePosition(lease.structure.guid, this, i)
            }
        }

        // A null current structure leaves the spaces pager empty.
        for (s in current?.spaces ?: emptyList<NoonSpace>()) {
            spaces.add(s)
        }

        (findViewById<View>(R.id.structure_name) as TextView).text = current?.name

        fm = supportFragmentManager

        structuresPagerAdapter = StructuresFragmentStatePagerAdapter(fm, mStructures)
        (findViewById<View>(R.id.structures) as SwipingViewPager).viewTreeObserver.addOnGlobalLayoutListener(GridViewLayoutListener(this));

        spacesPagerAdapter = SpacesFragmentPagerAdapter(fm)
        spacesPagerAdapter?.setSpaces(spaces)

        (findViewById<View>(R.id.structures) as SwipingViewPager).adapter = structuresPagerAdapter
        (findViewById<View>(R.id.structures) as SwipingViewPager).setSwipePagingEnabled(false)

        (findViewById<View>(R.id.spaces) as SwipingViewPager).adapter = spacesPagerAdapter
        (findViewById<View>(R.id.spaces) as SwipingViewPager).setSwipePagingEnabled(true)

        spacesPagerAdapter?.setCallback { space ->
            showSelectedSpaceScenes(space)
            mCurrentSpace = space
        }

        // Dismissing the scene view goes through onBackPressed, so it follows the same state
        // checks.
        spacesPagerAdapter?.setDismissSceneViewCallback { onBackPressed() }


        // Falls back to page 0 when the adapter is null.
        val spaceNum = spacesPagerAdapter?.currentPpage ?: 0
        updatePageIndicator(spaceNum, spacesPagerAdapter?.count)
        (findViewById<View>(R.id.spaces) as SwipingViewPager).addOnPageChangeListener(SpacesPageChangeListener(this))
        (findViewById<View>(R.id.structures) as SwipingViewPager).addOnPageChangeListener(StructuresPageChangeListener(this));

        (findViewById<View>(R.id.home_dropdown) as ImageView).setOnClickListener { showHideStructuresAndSpaces() }

        (findViewById<View>(R.id.structure_name) as TextView).setOnClickListener { showHideStructuresAndSpaces() }

        (findViewById<View>(R.id.settings) as ImageView).setOnClickListener {
            // The settings drawer only opens from the space grid. Raising z keeps it above the
            // other views while open.
            if (mIsSpaceGrid) {
                findViewById<DrawerLayout>(R.id.drawer).z = 20f
                findViewById<DrawerLayout>(R.id.drawer).openDrawer(findViewById(R.id.settings_drawer), true)
            }
        }

        (findViewById<View>(R.id.main_home) as HomeButton).setOnClickListener {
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

        updateOldGeofences()
        checkWholeHomeScenes()

        (findViewById<View>(R.id.offline) as OfflineStatus).setSpace(null)

        // The drawer starts closed and at z 0 so it does not cover the content until opened.
        findViewById<DrawerLayout>(R.id.drawer).z = 0f
        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        findViewById<DrawerLayout>(R.id.drawer).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawer).isDrawerVisible(findViewById(R.id.settings_drawer))) {
                findViewById<DrawerLayout>(R.id.drawer).closeDrawer(findViewById(R.id.settings_drawer), true)
            }
        }
        findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(object : DrawerLayout.DrawerListener {

            override fun onDrawerSlide(v: View, s: Float) {
                (findViewById<ImageView>(R.id.account_icon)).z = 1f
                // s runs from 0 (closed) to 1 (open), so half open gives overlay alpha 0.2 and z
                // 10.
                findViewById<View>(R.id.overlay).alpha = 0.4f * s
                findViewById<View>(R.id.overlay).z = 20f * s
                findViewById<DrawerLayout>(R.id.drawer).z = 20f
            }

            override fun onDrawerOpened(v: View) {
                if (findViewById<DrawerLayout>(R.id.drawer).isDrawerVisible(findViewById(R.id.settings_drawer))) {
                    setupSettingsClickListeners()
                }
                findViewById<DrawerLayout>(R.id.drawer).z = 20f
                (findViewById<HomeButton>(R.id.main_home)).z = 0f
            }

            override fun onDrawerClosed(v: View) {
                findViewById<DrawerLayout>(R.id.drawer).z = 0f

                // Scrolling back on close makes the settings list start at the top on the next
                // open.
                val scroll = (findViewById<View>(R.id.settings_drawer)).findViewById<NestedScrollView>(R.id.scroll)
                scroll.scrollTo(0, scroll.top)

                (findViewById<HomeButton>(R.id.main_home)).z = 10f
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })

        (findViewById<ImageView>(R.id.account_icon)).z = 10f
        (findViewById<ImageView>(R.id.account_icon)).setOnClickListener {
            if (mIsSpaceGrid) {
                // One dialog is created lazily and reused on later taps.
                if (mAccountSettingsDialog == null) {
                    mAccountSettingsDialog = AccountSettingsDialog(this)
                }
                mAccountSettingsDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                mAccountSettingsDialog!!.show()
            }
        }

        // Called once here and again whenever the settings drawer finishes opening.
        setupSettingsClickListeners()
    }

    companion object {
        internal val TAG = Tag.make(GridViewActivity::class.java)
    }

    /**
     * The checks run in the same order as the home button, and the first set flag wins. In the
     * home grid, back returns to structures rather than opening CreateHomeActivity.
     */
    override fun onBackPressed() {
        if (mIsHomeControl) {
            showHideHomeControlAndSpaces()
        } else if (mIsHomeGrid) {
            showHideStructuresAndSpaces()
        } else if (mIsSpaceGrid) {
            // In the space grid, back first hides the account dialog, then closes the drawer, and
            // only then leaves.
            if (mAccountSettingsDialog != null && mAccountSettingsDialog!!.isShowing) {
                mAccountSettingsDialog?.hide()
            } else if (findViewById<DrawerLayout>(R.id.drawer).isDrawerVisible(findViewById(R.id.settings_drawer))) {
                findViewById<DrawerLayout>(R.id.drawer).closeDrawer(findViewById(R.id.settings_drawer), true)
            } else {
                if (scenesFrag != null) {
                    // State loss is allowed because the activity finishes right after.
                    fm.beginTransaction().remove(scenesFrag!!).commitNowAllowingStateLoss()
                }
                scenesFrag = null

                // Back from the space grid goes to the launcher rather than to any earlier
                // activity in the task.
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

}
