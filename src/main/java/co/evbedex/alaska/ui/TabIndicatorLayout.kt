package co.evbedex.alaska.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * A row of page marks, one per tab; the mark at the selected position is shown selected
 * (the tab drawable picks its look from the selected state).
 */
class TabIndicatorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    private var tabDrawableResId = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setTabDrawableResId(resId: Int) {
        tabDrawableResId = resId
    }

    fun clearTabs() {
        removeAllViews()
    }

    fun addTabs(count: Int) {
        val margin = (4 * resources.displayMetrics.density).toInt()
        repeat(count) {
            val tab = ImageView(context)
            if (tabDrawableResId != 0) {
                tab.setImageResource(tabDrawableResId)
            }
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(margin, 0, margin, 0)
            addView(tab, params)
        }
    }

    fun selectTabAtPosition(position: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == position
        }
    }
}
