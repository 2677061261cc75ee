/*
 * A ViewPager whose touch paging is off by default and can be turned on with
 * setSwipePagingEnabled.
 */
package co.evbedex.alaska.home

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class SwipingViewPager : ViewPager {

    /**
     * While false, both touch handlers return false without calling the pager, so drags neither
     * change pages nor are taken from child views.
     */
    private var swipeEnabled: Boolean = false


    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) super.onTouchEvent(event) else false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) super.onInterceptTouchEvent(event) else false
    }

    fun setSwipePagingEnabled(swipeEnabled: Boolean) {
        this.swipeEnabled = swipeEnabled
    }
}
