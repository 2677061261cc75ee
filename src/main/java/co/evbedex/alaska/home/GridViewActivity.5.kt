package co.evbedex.alaska.home

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.HomeControlFragment
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.ui.TabIndicatorLayout
import co.evbedex.alaska.utils.LocoColor

class GridViewActivity : SetupBaseActivity() {

    companion object

    private var current: NoonStructure? = null

    private var mIsHomeControl = false
    private var homeControlFrag: HomeControlFragment? = null

    private lateinit var fm: FragmentManager

    private var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null
    private var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null

    private var mIsSpaceGrid = true

    /**
     * Switches between the spaces grid and home control. If both flags are false, nothing happens.
     */
    internal fun showHideHomeControlAndSpaces() {
        if (mIsHomeControl) {
            mIsSpaceGrid = true
            mIsHomeControl = false
            // Translate hcg then translate z to -0.05 and hide it
            if(homeControlFrag?.mEditWholeHomeSceneMode == true) {
                // Whole-home scene edit mode is left before hiding, so the edit and cancel buttons
                // return to their normal state.
                homeControlToggleEditCancelAndDoneButtons()
                homeControlFrag?.toggleEditMode()
            }

            findViewById<DrawerLayout>(R.id.drawer).let {
                it.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            // Cancelling drops a pending show animation and its start delay, so it can't bring the
            // panel back after this hide. A cancelled animation skips its end action.
            findViewById<LinearLayout>(R.id.home_control).animate().cancel()
            findViewById<LinearLayout>(R.id.home_control).animate().translationY(-100f).translationZ(-0.05f).alpha(0f).setInterpolator(LinearInterpolator()).setDuration(300).setStartDelay(0).withEndAction {
                findViewById<LinearLayout>(R.id.home_control).visibility = View.GONE

                // The fragment is removed only after the 300 ms fade ends. If the show branch
                // cancels this animation first, this never runs, so the show branch removes any
                // leftover fragment itself.
                if (homeControlFrag != null) {
                    fm.beginTransaction().remove(homeControlFrag as Fragment).commitNow()
                    homeControlFrag = null
                }
            }.start()

            findViewById<SwipingViewPager>(R.id.spaces).setSwipePagingEnabled(true)
            // The 300 ms delay matches the home-control fade, so the spaces grid appears only
            // after the panel is gone.
            findViewById<SwipingViewPager>(R.id.spaces).animate().alpha(1f).setStartDelay(300L).setInterpolator(AccelerateInterpolator()).start()

            findViewById<ImageView>(R.id.settings).let {
                it.visibility = View.VISIBLE
                it.animate().alpha(1f).withEndAction {
                    findViewById<TextView>(R.id.cancel).setOnClickListener { }
                }.start()
            }

            findViewById<ImageView>(R.id.account_icon).let {
                it.isClickable = true
                it.visibility = View.VISIBLE
                it.animate().alpha(1f).z(10f).start()
            }

            // Undoes the -60 shift applied to top and bottom when home control was shown.
            findViewById<ConstraintLayout>(R.id.top).animate().setStartDelay(25L).setDuration(300L).translationY(0f).setInterpolator(LinearInterpolator()).start()
            findViewById<ConstraintLayout>(R.id.bottom).animate().setStartDelay(25L).setDuration(300L).translationY(0f).setInterpolator(LinearInterpolator()).start()

            structuresPagerAdapter?.setViewState(1)

            // The callback is set again on every toggle, so the adapter always calls back into
            // this method.
            structuresPagerAdapter?.setHomeControlCallback {
                showHideHomeControlAndSpaces()
            }
            structuresPagerAdapter?.animateCurrentStructureToHomePosition()

            findViewById<ImageView>(R.id.home_dropdown).let {
                it.visibility = View.VISIBLE
                it.animate().alpha(1f).start()
            }
            findViewById<TabIndicatorLayout>(R.id.tab_layout).animate().alpha(1f).start()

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

            homeControlFrag?.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }
        } else if (mIsSpaceGrid) {
            mIsSpaceGrid = false
            mIsHomeControl = true

            // Inflate hcg then translate z to 0.05
            if (homeControlFrag != null) {
                // commitNow removes any earlier fragment at once, so only one instance is in
                // R.id.home_control when the new one is added.
                fm.beginTransaction().remove(homeControlFrag as Fragment).commitNow()
                homeControlFrag = null
            }
            homeControlFrag = HomeControlFragment.newInstance()
            fm.beginTransaction().add(com.noonhome.alaska.R.id.home_control, homeControlFrag as Fragment).commit()

            // The !! cannot fail here because the fragment was assigned just above.
            homeControlFrag!!.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }

            findViewById<DrawerLayout>(R.id.drawer).let {
                // The drawer stays closed while home control is shown. The hide branch unlocks it
                // again.
                it.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

            spacesPagerAdapter?.fadeSpacesGridOut()

            structuresPagerAdapter?.setViewState(3)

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

            findViewById<SwipingViewPager>(R.id.structures).setSwipePagingEnabled(true)
            // Spaces paging is turned off while home control covers it. The hide branch turns it
            // back on.
            findViewById<SwipingViewPager>(R.id.spaces).setSwipePagingEnabled(false)
            findViewById<SwipingViewPager>(R.id.spaces).animate().alpha(0f).setInterpolator(AccelerateInterpolator()).withEndAction {
                findViewById<SwipingViewPager>(R.id.spaces).visibility = View.GONE
            }.start()

            homeControlFrag?.checkNightlight()
            homeControlFrag?.checkVacationMode()
            homeControlFrag?.setEditButtonListener {
                homeControlToggleEditCancelAndDoneButtons()
            }


            findViewById<LinearLayout>(R.id.home_control).let {
                it.visibility = View.VISIBLE
                // Cancelling a running hide also drops its end action, so the panel isn't set to
                // GONE and the new fragment isn't removed.
                it.animate().cancel()

                // The 400 ms delay lets the 300 ms fades finish before the panel slides to the
                // bottom bar's y.
                it.animate().alpha(1f)
                            .translationZ(0.05f).setInterpolator(OvershootInterpolator()).y(findViewById<ConstraintLayout>(R.id.bottom).y).setStartDelay(400).setDuration(500).start()
            }

            findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.edit).text = resources.getString(R.string.edit)
            findViewById<TextView>(R.id.edit).setTextColor(LocoColor.WHITE.color)
            findViewById<TextView>(R.id.edit).setOnClickListener {
                // Home control grid
                homeControlFrag?.toggleEditMode()
                // The buttons are swapped only when the toggle actually entered whole-home scene
                // edit mode.
                if (homeControlFrag?.mEditWholeHomeSceneMode == true) {
                    homeControlToggleEditCancelAndDoneButtons()
                }
            }
            findViewById<TextView>(R.id.edit).animate().setStartDelay(300L).alpha(1f).start()
            // Shifts the bars up by 60. They are reset to 0 when home control is hidden.
            findViewById<ConstraintLayout>(R.id.bottom).animate().translationY(-60f).setInterpolator(LinearInterpolator()).start()
            findViewById<ConstraintLayout>(R.id.top).animate().translationY(-60f).setInterpolator(LinearInterpolator()).start()

            findViewById<ImageView>(R.id.home_dropdown).animate().alpha(0f).withEndAction {
                findViewById<ImageView>(R.id.home_dropdown).visibility = View.GONE
            }.start()

            findViewById<TabIndicatorLayout>(R.id.tab_layout).animate().alpha(0f).start()

            findViewById<TextView>(R.id.structure_name).text = resources.getString(R.string.home_control)
        }
    }
}
