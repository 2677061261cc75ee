package co.evbedex.alaska.home

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import com.noonhome.alaska.R
import kotlinx.coroutines.launch

// This file shows one section of the GridViewActivity class: the logic that switches the
// home screen between the spaces grid and the structures grid, and updates the related views.
// Members from other sections that this code uses:
//   fun showHideHomeControlAndSpaces()
//   fun updatePageIndicator(currentPage: Int, total: Int?)
//   private fun getSettingsIcon(type: String?): Int
//   private fun checkWholeHomeScenes()
//   fun getAllUsersForStructure(structureGuid: String?)
//   suspend fun queryStructure()
class GridViewActivity : SetupBaseActivity() {

    private var mAccountSettingsDialog: AccountSettingsDialog? = null

    internal var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null
    internal var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null
    internal var mIsSpaceGrid = true
    internal var mIsHomeGrid = false
    internal var current: NoonStructure? = null

    private var mainHomeTargetX: Float = 0f
    private var mainHomeTargetY: Float = 0f

    /**
     * This must be assigned before switching back to the space grid, or the size check below
     * throws.
     */
    private lateinit var mStructures: ArrayList<NoonStructure>

    /**
     * toggle between home grid and space grid
     */
    fun showHideStructuresAndSpaces() {
        // mIsSpaceGrid and mIsHomeGrid are kept opposite; if both were false, this method would do
        // nothing.
        if (mIsSpaceGrid) {
            mIsSpaceGrid = false
            mIsHomeGrid = true

            // The drawer stays closed while the home grid is shown and is unlocked on return.
            drawer.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED
            )
            spacesPagerAdapter?.fadeSpacesGridOut()
            structuresPagerAdapter?.setViewState(2)
            structuresPagerAdapter?.setCallback { showHideStructuresAndSpaces() }
            structuresPagerAdapter?.fadeIn()
            // The zero pair marks "not yet measured", so space_1's screen position is read only on
            // the first switch to the home grid.
            if (mainHomeTargetX == 0f && mainHomeTargetY == 0f) {
                val items = IntArray(2)
                space_1.getLocationOnScreen(items)
                mainHomeTargetX = items[0].toFloat()
                mainHomeTargetY = items[1].toFloat()
            }
            structuresPagerAdapter?.setHomeControlCallback { showHideHomeControlAndSpaces() }

            add_home_icon.visibility = View.VISIBLE
            add_home_icon.animate().setStartDelay(225L).scaleX(1f).scaleY(1f).setDuration(300L).start()

            structures.alpha = 1F
            structures.visibility = View.VISIBLE
            structures.setSwipePagingEnabled(true)
            // Raising structures above spaces lets the structures grid take touches while it is
            // shown.
            structures.z = 2f
            spaces.z = 1f
            spaces.setSwipePagingEnabled(false)
            spaces.isClickable = false

            home_dropdown.animate().rotation(180f).start()
            settings.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(300L).start()
            account_icon.isClickable = false
            account_icon.animate().alpha(0f).scaleX(0f).scaleY(0f).z(0f).setDuration(300L).start()
            updatePageIndicator(structuresPagerAdapter?.currentPage ?: 0, structuresPagerAdapter?.count)
        } else if (mIsHomeGrid){
            mIsHomeGrid = false
            mIsSpaceGrid = true

            drawer.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_UNLOCKED)
            // This restores the icon above the other views after it was sent to z 0 on the way
            // into the home grid.
            account_icon.z = 10f
            account_icon.setOnClickListener{
                // The grid is checked when the click happens, so clicks are ignored while the home
                // grid is shown; one dialog is created and reused.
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
                current = NoonModelService.instance.getCurrentStructure(this)
                launch {
                    queryStructure()
                }
                // Lease access users of the old structure are cleared before users for the new one
                // are fetched.
                NoonModelService.instance.setLeaseAccessUsers(arrayListOf())
                //clear and get new
                getAllUsersForStructure(current?.guid)
            }
            // Structures are paged four per grid page. The current structure's position is made
            // 1-based, so index 5 gives 6 and page (6-1)/4 = 1, while indexes 0–3 give page 0. If
            // current is not found, the position stays 0, becomes 1, and page 0 is shown. With
            // four or fewer structures the page is left as is.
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
            structuresPagerAdapter?.setViewState(1)
            structuresPagerAdapter?.fadeOut()
            spacesPagerAdapter?.fadeSpacesGridIn()
            structures.z = 0f
            spaces.z = 0f
            // Null current or null spaces gives an empty list, which clears the spaces grid.
            val noonSpaces: ArrayList<NoonSpace> = ArrayList()
            current?.spaces?.forEach {
                noonSpaces.add(it)
            }
            spacesPagerAdapter?.setSpaces(noonSpaces)
            spacesPagerAdapter?.notifyDataSetChanged()
            updatePageIndicator(spacesPagerAdapter?.currentPpage ?: 0, spacesPagerAdapter?.count)
            checkWholeHomeScenes()
        }
    }

    companion object
}
