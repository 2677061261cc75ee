package co.evbedex.alaska.home

import android.view.View
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.HomeControlFragment
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity

class GridViewActivity : SetupBaseActivity() {

    companion object

    private lateinit var mStructures: ArrayList<NoonStructure>
    private var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null
    private var homeControlFrag: HomeControlFragment? = null
    private var mIsHomeGrid = false
    private var mIsSpaceGrid = true
    private var mIsHomeControl = false
    private var current: NoonStructure? = null

    private fun homeControlToggleEditCancelAndDoneButtons() {
        // A missing fragment counts as not editing.
        val isEditingWholeHomeSceneMode: Boolean = if (homeControlFrag != null) homeControlFrag!!.mEditWholeHomeSceneMode else false
        if (isEditingWholeHomeSceneMode) {
            findViewById<TextView>(R.id.cancel).visibility = View.GONE
            findViewById<TextView>(R.id.cancel).alpha = 0f
            findViewById<TextView>(R.id.cancel).setOnClickListener { v ->
                if (mIsHomeControl) {
                    if (homeControlFrag != null && homeControlFrag!!.mEditWholeHomeSceneMode) {
                        homeControlFrag?.cancelClicked()
                        findViewById<TextView>(R.id.edit).text = resources.getString(R.string.edit)
                        // Clearing the listener makes further taps during the fade do nothing.
                        findViewById<TextView>(R.id.cancel).setOnClickListener { }
                        // Only alpha is animated, so cancel stays VISIBLE at zero alpha.
                        findViewById<TextView>(R.id.cancel).animate().setStartDelay(300).alpha(0f).start()
                    }
                }
            }
            findViewById<TextView>(R.id.edit).text = resources.getString(R.string.edit)
            findViewById<TextView>(R.id.edit).setOnClickListener {
                if (mIsHomeControl && homeControlFrag != null) {
                    homeControlFrag!!.editClicked()
                }
                // editClicked runs first, so this re-run lays out the buttons for the fragment's
                // new mode.
                homeControlToggleEditCancelAndDoneButtons()
            }
        } else if (!isEditingWholeHomeSceneMode) {
            findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).text = resources.getString(R.string.done)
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

            // In this state edit only re-runs the layout and does not call editClicked.
            findViewById<TextView>(R.id.edit).setOnClickListener {
                homeControlToggleEditCancelAndDoneButtons()
            }
        }
    }

    internal fun handleStructurePage() {
        val leases = NoonModelService.getInstance().model.leases
        // Rebuilt from the leases on every call, in lease order.
        mStructures = ArrayList<NoonStructure>()
        for (l in leases) {
            mStructures!!.add(l.structure)
        }
        // indexOf gives -1 when current is null or not among the leased structures, and -1 / 4
        // truncates to page 0; index 9 gives page 2.
        val index = mStructures!!.indexOf(current)
        // Four structures are shown per page
        structuresPagerAdapter?.setCurrentPage(index / 4)
        structuresPagerAdapter?.setStructures(mStructures)
        structuresPagerAdapter?.notifyDataSetChanged()
        // Jumps without animation; page 0 when there is no adapter.
        findViewById<SwipingViewPager>(R.id.structures).setCurrentItem(structuresPagerAdapter?.currentPage ?: 0, false)
        // Only the first set flag applies, checked in this order; with none set the adapter gets
        // view state 4.
        if (mIsSpaceGrid){
            structuresPagerAdapter?.homeControlCallback = { -> showHideHomeControlAndSpaces() }
            structuresPagerAdapter?.setViewState(1)
            structuresPagerAdapter?.fadeOut()
        }else if (mIsHomeControl){
            structuresPagerAdapter?.homeControlCallback = { -> showHideHomeControlAndSpaces() }
            structuresPagerAdapter?.setViewState(3)
            structuresPagerAdapter?.animateCurrentStructureToHomeControl()
        }else if (mIsHomeGrid){
            // The home grid alone sets callback instead of homeControlCallback and refreshes the
            // page indicator.
            structuresPagerAdapter?.callback = { -> showHideStructuresAndSpaces() }
            structuresPagerAdapter?.setViewState(2)
            structuresPagerAdapter?.setVisible()
            updatePageIndicator(structuresPagerAdapter?.currentPage ?: 0, structuresPagerAdapter?.count)
        }else{
            structuresPagerAdapter?.homeControlCallback = { -> showHideHomeControlAndSpaces() }
            structuresPagerAdapter?.setViewState(4)
            structuresPagerAdapter?.fadeStructuresOutToScenesView()
        }
    }

}
