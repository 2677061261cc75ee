/*
 * Provides a seven-day picker in which tapping a day label toggles that day's circle image, and
 * the circle's visibility is the only record of whether the day is selected. Every constructor
 * inflates the day layout into this view and wires the label clicks. updateSelectedDaysOfWeek
 * marks days from a list of NoonDaysOfWeekUtils day constants, and selectedDaysOfWeek reads them
 * back by checking which circles are visible. No separate selection list is kept, so the view
 * hierarchy itself is the state shared by clicks, setup and readout.
 */
package co.evbedex.alaska.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.utils.NoonDaysOfWeekUtils

class DaysOfWeekView : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    /**
     * Inflating with this as root attaches the layout's children here, so the findViewById lookups
     * that follow can find them; wiring listeners first would find nothing.
     */
    private fun init(context: Context) {
        inflate(context, R.layout.view_days_of_week, this)
        setupCircleClickListeners()
    }

    private fun setupCircleClickListeners() {
        findViewById<TextView>(R.id.monday).setOnClickListener {
            toggleVisibility(findViewById<ImageView>(R.id.mondayCircle))
        }
        findViewById<TextView>(R.id.tuesday).setOnClickListener {
            toggleVisibility(findViewById<ImageView>(R.id.tuesdayCircle))
        }
        findViewById<TextView>(R.id.wednesday).setOnClickListener {
            toggleVisibility(findViewById<ImageView>(R.id.wednesdayCircle))
        }
        findViewById<TextView>(R.id.thursday).setOnClickListener {
            toggleVisibility(findViewById<ImageView>(R.id.thursdayCircle))
        }
        findViewById<TextView>(R.id.friday).setOnClickListener {
            toggleVisibility(findViewById<ImageView>(R.id.fridayCircle))
        }
        findViewById<TextView>(R.id.saturday).setOnClickListener {
            toggleVisibility(findViewById<ImageView>(R.id.saturdayCircle))
        }
        findViewById<TextView>(R.id.sunday).setOnClickListener {
            toggleVisibility(findViewById<ImageView>(R.id.sundayCircle))
        }
    }

    /**
     * Only INVISIBLE turns into VISIBLE; a GONE circle becomes INVISIBLE on its first tap and
     * shows only on the second.
     */
    private fun toggleVisibility(view: View) {
        view.visibility = if (view.visibility == INVISIBLE) VISIBLE else INVISIBLE
    }

    /**
     * Only ever shows circles and never hides any, so days marked earlier stay selected; an empty
     * list or repeated days change nothing extra.
     */
    fun updateSelectedDaysOfWeek(days: List<Long>) {
        days.forEach { updateSelectedDay(it) }
    }

    /**
     * Builds a fresh list on each read, ordered Monday to Sunday whatever the tap order, e.g.
     * visible Friday and Monday circles give [MONDAY, FRIDAY].
     */
    val selectedDaysOfWeek: List<Long> get() {
        val daysOfWeek = mutableListOf<Long>()
        collectSelectedDays(daysOfWeek)
        return daysOfWeek
    }

    /**
     * Values matching none of the seven constants fall into the empty else branch and are silently
     * ignored.
     */
    private fun updateSelectedDay(day: Long) = when (day) {
        NoonDaysOfWeekUtils.MONDAY -> {
            findViewById<ImageView>(R.id.mondayCircle).visibility = VISIBLE
        }
        NoonDaysOfWeekUtils.TUESDAY -> {
            findViewById<ImageView>(R.id.tuesdayCircle).visibility = VISIBLE
        }
        NoonDaysOfWeekUtils.WEDNESDAY -> {
            findViewById<ImageView>(R.id.wednesdayCircle).visibility = VISIBLE
        }
        NoonDaysOfWeekUtils.THURSDAY -> {
            findViewById<ImageView>(R.id.thursdayCircle).visibility = VISIBLE
        }
        NoonDaysOfWeekUtils.FRIDAY -> {
            findViewById<ImageView>(R.id.fridayCircle).visibility = VISIBLE
        }
        NoonDaysOfWeekUtils.SATURDAY -> {
            findViewById<ImageView>(R.id.saturdayCircle).visibility = VISIBLE
        }
        NoonDaysOfWeekUtils.SUNDAY -> {
            findViewById<ImageView>(R.id.sundayCircle).visibility = VISIBLE
        }
        else -> {
        }
    }

    /**
     * The fixed order of these calls is what fixes the Monday-first order of the returned list.
     */
    private fun collectSelectedDays(daysOfWeek: MutableList<Long>) {
        findViewById<ImageView>(R.id.mondayCircle).appendListIfViewIsVisible(
            daysOfWeek,
            NoonDaysOfWeekUtils.MONDAY
        )
        findViewById<ImageView>(R.id.tuesdayCircle).appendListIfViewIsVisible(
            daysOfWeek,
            NoonDaysOfWeekUtils.TUESDAY
        )
        findViewById<ImageView>(R.id.wednesdayCircle).appendListIfViewIsVisible(
            daysOfWeek,
            NoonDaysOfWeekUtils.WEDNESDAY
        )
        findViewById<ImageView>(R.id.thursdayCircle).appendListIfViewIsVisible(
            daysOfWeek,
            NoonDaysOfWeekUtils.THURSDAY
        )
        findViewById<ImageView>(R.id.fridayCircle).appendListIfViewIsVisible(
            daysOfWeek,
            NoonDaysOfWeekUtils.FRIDAY
        )
        findViewById<ImageView>(R.id.saturdayCircle).appendListIfViewIsVisible(
            daysOfWeek,
            NoonDaysOfWeekUtils.SATURDAY
        )
        findViewById<ImageView>(R.id.sundayCircle).appendListIfViewIsVisible(
            daysOfWeek,
            NoonDaysOfWeekUtils.SUNDAY
        )
    }

    private fun View.appendListIfViewIsVisible(
        daysOfWeek: MutableList<Long>,
        elementToAdd: Long
    ) {
        // Needs exactly VISIBLE, so both INVISIBLE and GONE circles count as unselected.
        if (hasVisibility(VISIBLE)) {
            daysOfWeek.add(elementToAdd)
        }
    }

    private fun View.hasVisibility(that: Int): Boolean {
        return visibility == that
    }
}
