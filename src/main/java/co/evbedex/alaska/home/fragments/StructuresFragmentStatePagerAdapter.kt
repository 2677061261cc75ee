/*
 * Splits a list of NoonStructure items into ViewPager pages of four, each shown by a
 * StructuresGridFragment that the adapter caches in a list indexed by page. getItem fills that
 * cache on demand, and the broadcast methods forward animation, visibility, view-state and
 * callback calls to every cached fragment, so pages that getItem has not yet built miss them.
 * getItemPosition returning POSITION_NONE makes the pager rebuild its pages on every
 * notifyDataSetChanged. resetFragments removes the cached fragments from the FragmentManager and
 * empties the cache, so later getItem calls create fresh fragments.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import co.evbedex.alaska.model.NoonStructure

import kotlin.math.ceil

class StructuresFragmentStatePagerAdapter(
        private val fm: FragmentManager,
        var structures: ArrayList<NoonStructure>
) : FragmentStatePagerAdapter(fm) {

    /**
     * Page index that fadeCurrentStructureIconBackInFromScenesView passes to getItem to choose the
     * grid it animates back in.
     */
    var currentPage = 0

    /**
     * Cache indexed by page number; resetFragments(viewState) sets entries to null before clearing
     * the list.
     */
    private val mStructureFragments: ArrayList<StructuresGridFragment?> = arrayListOf()

    // Creates any missing grid fragments up to the requested page; each page holds 4 structures
    override fun getItem(position: Int): StructuresGridFragment {
        for (i in 0..position) {
            if (mStructureFragments.getOrNull(i) == null) {
                // The offset is the first structure index for the page, so page 2 starts at
                // structure 8.
                mStructureFragments.add(i, StructuresGridFragment.newInstance(i * 4))
            }

            if (i == position) {
                return mStructureFragments[i]!!
            }
        }
        return mStructureFragments[position]!!
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Pages are ceil(size / 4), so 9 structures give 3 pages; fewer than 4 structures, including
     * none, still give 1 page.
     */
    override fun getCount(): Int {
        return if (structures.size / 4 > 0)
            (ceil(structures.size.toDouble() / 4).toInt())
        else
            1
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        // The pager may pass either a Fragment or a view, so a fragment's view is unwrapped before
        // cleanup.
        val page = (obj as? Fragment)?.view ?: obj
        if (page is ViewGroup) {
            for (i in 0..page.childCount) {
                // Detach background drawable callbacks before the views are removed
                page.getChildAt(i)?.background?.callback = null
            }
            // Child backgrounds are detached first because their views are dropped here.
            page.removeAllViews()
        }
        if (page is View) {
            page.background?.callback = null
        }
    }

    fun fadeOut() {

        mStructureFragments.forEach {
            it?.fadeHomesOut()
            it?.animateCurrentStructureToHomePosition()
        }
    }

    fun fadeStructuresOutToScenesView() {
        mStructureFragments.forEach {
            it?.animateCurrentStructureToScenesView()
        }
    }

    fun fadeCurrentStructureIconBackInFromScenesView() {
        // getItem builds and caches the fragment if the page is not cached yet; onResume is called
        // directly before the animation starts.
        getItem(currentPage)?.apply {
            onResume()
            animateCurrentStructureFromScenesView()
        }
    }

    fun animateCurrentStructureToHomeControl() {
        mStructureFragments.forEach {
            it?.animateCurrentStructureToHomeControl()
        }
    }

    fun animateCurrentStructureToHomePosition() {
        mStructureFragments.forEach {
            it?.animateCurrentStructureToHomePosition()
        }
    }

    fun setCurrentStructureToHomePosition() {
        mStructureFragments.forEach {
            it?.setCurrentStructureToHomeControlPosition()
        }
    }

    fun fadeIn() {

        mStructureFragments.forEach {
            it?.fadeHomesIn()
            it?.animateCurrentStructureToGridPosition()
        }
    }

    fun setCallback(func: () -> Unit) {
        mStructureFragments.forEach {
            it?.setStructuresFadeOutCallback(func)
        }
    }

    fun setVisible() {
        mStructureFragments.forEach {
            it?.setVisible()
        }
    }

    fun setHomeControlCallback(func: () -> Unit) {
        mStructureFragments.forEach {
            it?.setHomeControlCallback(func)
        }
    }

    fun setViewState(state: Int) {

        mStructureFragments.forEach {
            it?.setViewState(state)
        }
    }

    fun resetFragments(viewState: Int) {

        if (mStructureFragments.isNullOrEmpty().not()) {
            for (i in 0 until mStructureFragments.size) {
                mStructureFragments[i]?.apply {
                    // commitNowAllowingStateLoss removes the fragment at once, even after the
                    // host's state has been saved.
                    fm.beginTransaction().remove(this).commitNowAllowingStateLoss()
                }
                mStructureFragments[i] = null
            }
        }

        mStructureFragments.clear()
    }

    fun resetFragments() {
        if (mStructureFragments.isNullOrEmpty().not()) {
            for (i in 0 until mStructureFragments.size) {
                mStructureFragments[i]?.apply {
                    // Unlike the overload above, entries are not nulled one by one; clear() below
                    // empties the cache anyway.
                    fm.beginTransaction().remove(this).commitNowAllowingStateLoss()
                }
            }
        }

        mStructureFragments.clear()
    }
}
