/*
 * Pager adapter that splits the space list into pages of SpacesGridFragment, each starting at an
 * offset of page index times four, and forwards grid and selection commands to the fragments.
 * getItem caches fragments in mSpaceFragments and never removes them, so the broadcast methods
 * reach only pages already requested. The callback setters act on the fragment at currentPage and
 * create it if needed.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import co.evbedex.alaska.model.NoonSpace

class SpacesFragmentPagerAdapter(private val fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private val mSpaceFragments = ArrayList<SpacesGridFragment>()
    private var mSpaces: List<NoonSpace> = ArrayList()
    private var current: NoonSpace? = null
    private var isInGridView = false
    private var func: (() -> IntArray)? = null
    var currentPage = 0

    /**
     * Fills every slot up to position, each with an offset of index*4. Example: getItem(2) creates
     * offsets 0, 4 and 8.
     */
    override fun getItem(position: Int): SpacesGridFragment {
        (0..position).forEachIndexed { index, _ ->
            if (mSpaceFragments.getOrNull(index) == null) {
                mSpaceFragments.add(index, SpacesGridFragment.newInstance(index * 4))
            }
        }
        return mSpaceFragments[position]
    }

    override fun getCount(): Int {
        // Example: 3 spaces give 1 page, 4 give 2, 7 give 2, 8 give 3.
        return if (mSpaces.size >= 4 && mSpaces.size % 4 >= 0) {
            1 + (mSpaces.size / 4)
        } else {
            1
        }
    }

    fun setSpaces(updatedSpaces: ArrayList<NoonSpace>) {
        // Replaces the list without touching fragments; getCount reads it the next time the pager
        // asks.
        mSpaces = updatedSpaces
    }

    fun getSpaces(): ArrayList<NoonSpace> {
        return mSpaces as ArrayList<NoonSpace>
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)

        // Clears background drawable callbacks on the page's children and on the page itself, so
        // the drawables stop referring to those views.
        if (obj is ViewGroup) {
            for (i in 0..obj.childCount) {
                val child = obj.getChildAt(i)
                child?.background?.callback = null
            }
            obj.removeAllViews()
        }

        if (obj is View) {
            obj.background?.callback = null
        }
    }

    override fun getItemPosition(obj: Any): Int {
        // Returning POSITION_NONE makes ViewPager treat every page as changed on
        // notifyDataSetChanged and rebuild it.
        return POSITION_NONE
    }

    fun fadeSpacesGridOut() {
        mSpaceFragments.forEach {
            it.fadeAllSpaces()
        }
    }

    fun fadeSpacesGridIn() {
        mSpaceFragments.forEach {
            it.fadeAllSpacesIn()
        }
    }

    fun fadeSpacesInFromScenes() {
        mSpaceFragments.forEach {
            it.resetSelectedSpace()
        }
    }

    /**
     * getItem creates the fragment for currentPage if it does not exist yet.
     */
    fun setCallback(func: (NoonSpace) -> Unit) {
        this.getItem(currentPage).setRunnable(func)
    }

    fun toggleGridAndSpaceView() {
        // isInGridView starts false, so the first call fades the grids in and the next one fades
        // them out.
        if (isInGridView) {
            isInGridView = false
            fadeSpacesGridOut()
        } else {
            isInGridView = true
            fadeSpacesGridIn()
        }
    }

    fun setCurrentSpace(noonSpace: NoonSpace?) {
        current = noonSpace

        mSpaceFragments.forEach {
            // A null space throws here when any fragment exists.
            it.setCurrentSpace(current!!)
        }
    }

    fun setDismissSceneViewCallback(func: () -> Unit) {
        getItem(currentPage).exitSceneViewCallback(func)
    }

    fun resetCurrentSpace() {
        mSpaceFragments.forEach {
            it.resetSelectedSpace()
        }
    }

    fun hideViewsAfterStructureSwitch() {
        mSpaceFragments.forEach {
            it.hideViewsAfterStructureSwitch()
        }
    }

    fun transitionCurrentSpaceWithoutAnimation() {
        mSpaceFragments.forEach {
            it.fadeOutAllSpacesWithoutAnimation()
        }
    }

}
