/*
 * Keeps the spaces pager adapter in step with the swiped-to page: it records the page, refreshes
 * the indicator, and rebinds the callbacks for choosing a space and dismissing the scene view.
 */
package co.evbedex.alaska.home

import androidx.viewpager.widget.ViewPager

class SpacesPageChangeListener(private val activity: GridViewActivity) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        activity.spacesPagerAdapter?.currentPage = position
        activity.updatePageIndicator(position, activity.spacesPagerAdapter?.count)

        // The chosen space's scenes are shown before mCurrentSpace is updated to it.
        activity.spacesPagerAdapter?.setCallback { space -> activity.showSelectedSpaceScenes(space); activity.mCurrentSpace = space }

        activity.spacesPagerAdapter
                ?.setDismissSceneViewCallback { activity.onBackPressed() }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
