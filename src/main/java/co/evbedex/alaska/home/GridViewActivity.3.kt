package co.evbedex.alaska.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.HomeControlFragment
import co.evbedex.alaska.home.fragments.ScenesFragment
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GridViewActivity : SetupBaseActivity() {

    companion object {
        // Logging
        val TAG: String = Tag.make(GridViewActivity::class.java)
    }
    private lateinit var fm: FragmentManager
    private var scenesFrag: ScenesFragment? = null
    private var mIsLineView = false
    private var mIsSceneView = false
    var mIsHomeControl = false
    var mIsHomeGrid = false
    var mIsSpaceGrid = true
    var mCurrentSpace: NoonSpace? = null

    var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null
        private set

    private lateinit var mStructures: ArrayList<NoonStructure>

    var current: NoonStructure? = null

    var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null

    private var hasSentToInvitationsActivity = false

    var homeControlFrag: HomeControlFragment? = null
        private set

    override fun onResume() {
        super.onResume()
        // While the settings drawer is open, the overlay is dimmed and raised to the drawer's
        // elevation. Otherwise both drop back to 0 and the drawer's scroll view returns to the
        // top.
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

        if (current == null) {
            current = NoonModelService.getInstance().currentStructure
            if (current == null) {
                Logger.e(TAG, "onResume: current structure is null. checking model to default to.")
                val leases = NoonModelService.getInstance().model.leases
                if (leases != null) {
                    // Takes the first lease that has a structure. If none has one, current stays
                    // null and the title is left unchanged.
                    val lease = leases.firstOrNull { it?.structure != null }
                    if (lease != null) {
                        setCurrentStructure(lease.structure)
                        current = lease.structure
                        (findViewById(R.id.structure_name) as TextView).text = current?.name
                    }
                }
            }
        }
        // Guids are compared rather than objects, so a new instance of the same structure does not
        // trigger a rebuild.
        if (current?.guid != NoonModelService.getInstance().getCurrentStructure(this)?.guid) {
            if (BuildUtils.isDebug())
                Logger.d(TAG, "onResume: new structure to update found. old structure = " + current?.name + " : new structure = " + NoonModelService.getInstance().getCurrentStructure(this)?.name)
            current = NoonModelService.getInstance().getCurrentStructure(this)
            if (mIsHomeGrid) {
                // The list is cleared first so repeated resumes don't add the same structures
                // twice. mStructures must already be initialised whenever mIsHomeGrid is set.
                mStructures.clear()
                val model = NoonModelService.getInstance().model
                val leases = model.leases
                if (leases != null) {
                    for (lease in leases) {
                        mStructures.add(lease.structure)
                    }
                    handleStructurePage()
                    structuresPagerAdapter?.setVisible()
                    // With no adapter the indicator falls back to page 0.
                    updatePageIndicator(structuresPagerAdapter?.currentPage ?: 0, structuresPagerAdapter?.count)
                }
                showHideStructuresAndSpaces()
            }
            if (mIsSpaceGrid) {
                homeControlFrag?.setEditButtonListener {
                    homeControlToggleEditCancelAndDoneButtons()
                }
            }
        }
        launch {
            onResume2(this@GridViewActivity)
        }

        // subscribe to model updates
        subscribeToViperMsg()
        subscribeToStructureMessages()

        // Only the first set flag is handled, so home control wins over home grid, then line view,
        // scene view and space grid.
        if (mIsHomeControl) {
            (findViewById(R.id.cancel) as TextView).alpha = 0f
            (findViewById(R.id.cancel) as TextView).visibility = View.GONE
            (findViewById(R.id.edit) as TextView).text = resources.getString(R.string.edit)
            runOnUiThread {
                (findViewById(R.id.spaces) as SwipingViewPager).visibility = View.GONE
                (findViewById(R.id.scenes) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.lines) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.add_home_icon) as ImageView).visibility = View.GONE
            }
        } else if (mIsHomeGrid) {
            structuresPagerAdapter?.setViewState(2)
            // Forwards onResume by hand to the fragment on the visible structure page.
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
            if (mCurrentSpace != null) {
                KushHelper.getInstance().querySpace(mCurrentSpace!!.guid, object : Callback<NoonSpace> {
                    override fun onResponse(call: Call<NoonSpace>, response: Response<NoonSpace>) {
                        spacesPagerAdapter?.setCurrentSpace(mCurrentSpace)
                        spacesPagerAdapter?.notifyDataSetChanged()
                        spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                        scenesFrag?.setLineList(ArrayList(mCurrentSpace!!.lineIndices))
                    }

                    // On failure the scene view keeps what the block below already showed.
                    override fun onFailure(call: Call<NoonSpace>, t: Throwable) {
                    }
                })
            } else {
                spacesPagerAdapter?.notifyDataSetChanged()
                hideSelectedSpaceScenes()
            }

            // This block runs before the querySpace response arrives, so the response handler
            // applies the same space update again once it has data.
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
                scenesFrag?.setCoroutineScope(coroutineScope)
            }
        } else if (mIsSpaceGrid) {
            (findViewById(R.id.drawer) as DrawerLayout).alpha = 1f
            (findViewById(R.id.drawer) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            val backStackEntryCount = fm.backStackEntryCount
            // Pops every back stack entry so the space grid is not covered by stacked fragments.
            // The count is read once before the loop, and the inclusive range asks for one more
            // pop than there are entries.
            if (backStackEntryCount >= 0) {
                for (i in 0..backStackEntryCount) {
                    fm.popBackStack()
                }
            }
            // Reads the structure from the model again, so the space grid follows the model even
            // when current was set earlier in this method.
            current = NoonModelService.getInstance().getCurrentStructure(this)
            (findViewById(R.id.structure_name) as TextView).text = current?.name

            ((findViewById(R.id.settings_drawer) as View).findViewById(com.noonhome.alaska.R.id.home_name) as TextView).text = current?.name ?: "My Home"
            ((findViewById(R.id.settings_drawer) as View).findViewById(com.noonhome.alaska.R.id.home_icon) as ImageView).setImageResource(getSettingsIcon(current?.icon))

            structuresPagerAdapter?.setViewState(1)
            handleStructurePage()
            homeControlFrag?.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }
            // Gives the adapter a fresh copy of the spaces. A null or empty list becomes an empty
            // list, so the adapter is never handed null.
            if (current?.spaces != null && !current?.spaces!!.isEmpty()) {
                spacesPagerAdapter?.setSpaces(ArrayList<NoonSpace>(current!!.spaces))
            } else {
                spacesPagerAdapter?.setSpaces(ArrayList())
            }
            spacesPagerAdapter?.notifyDataSetChanged()
            try {
                // queryStructure starts only after queryBasicLeases returns, because both run in
                // order in one coroutine.
                launch {
                    queryBasicLeases()
                    queryStructure()
                }
            } catch (e: Exception) {
                launch {
                    onResume11(this@GridViewActivity)
                }
            }

        }

        // The flag is cleared on every resume, so it only lasts until the activity comes back.
        if (hasSentToInvitationsActivity) {
            hasSentToInvitationsActivity = false
        }
        // onResume12 runs only when the user holds the "userManagement" grant for the current
        // structure.
        if (ModelUtils.hasGrant(current?.guid, "userManagement")) {
            coroutineScope.launch {
                onResume12(this@GridViewActivity)
            }
        }
    }
}
