/*
 * Keeps the structures pager adapter in step with the selected page: it records the page,
 * refreshes the page indicator, rebinds the structures/spaces toggle callback and asks the adapter
 * to show itself.
 */
package co.evbedex.alaska.home

import androidx.viewpager.widget.ViewPager

class StructuresPageChangeListener(private val activity: GridViewActivity) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        activity.structuresPagerAdapter?.currentPage = position
        activity.updatePageIndicator(position, activity.structuresPagerAdapter?.count)
        // StructuresLayoutListener also sets this callback on each layout pass.
        activity.structuresPagerAdapter?.setCallback { activity.showHideStructuresAndSpaces() }
        activity.structuresPagerAdapter?.setVisible()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
