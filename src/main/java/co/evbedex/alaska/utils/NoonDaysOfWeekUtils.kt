package co.evbedex.alaska.utils

import android.content.Context

/**
 * Utility class for Days of Week (used in Schedule table)
 */
class NoonDaysOfWeekUtils private constructor() {
    companion object {

        @JvmField
        var MONDAY: Long = 1
        @JvmField
        var TUESDAY: Long = 2
        @JvmField
        var WEDNESDAY: Long = 3
        @JvmField
        var THURSDAY: Long = 4
        @JvmField
        var FRIDAY: Long = 5
        @JvmField
        var SATURDAY: Long = 6
        @JvmField
        var SUNDAY: Long = 7

        /**
         * The map is built once from the day values as they are when the companion object loads.
         * Reassigning MONDAY..SUNDAY afterwards leaves the old keys here, and the lookup with !!
         * further down then throws.
         */
        private val weekdayNamesMap = mapOf(MONDAY to co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_m,
                                            TUESDAY to co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_tu,
                                            WEDNESDAY to co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_w,
                                            THURSDAY to co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_th,
                                            FRIDAY to co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_f,
                                            SATURDAY to co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_sa,
                                            SUNDAY to co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_su)

        /**
         * Returns a string representing the passed in days of week.
         *
         * Ex 1: If all of the days are selected, "Every Day" will be returned.
         * Ex 2: If all the days from Monday to Friday are selected, "Weekdays" will be returned
         * Ex 3: If days are selected in a different pattern (e.g. Monday, Tuesday, Thursday) "M Tu Th" will be returned
         *
         * @param context Context object
         * @param daysOfWeek List of chosen weekdays (represented by a long value, M = 1 - Sunday = 7)
         */
        @JvmStatic
        fun getDescriptionForDaysOfWeek(context: Context, daysOfWeek: List<Long>): String {
            // An empty selection gives an empty string, not a label.
            if (daysOfWeek.isEmpty()) return ""
            // Only the count is checked, so this assumes the list holds seven distinct days.
            if (daysOfWeek.size == 7) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_everyday)
            // Each check needs an exact match: [1,2,3,4,5] gives the weekdays label, but
            // [1,2,3,4,5,6] falls through to the per-day listing.
            if (onlyContains(daysOfWeek, listOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY))) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_weekdays)
            if (onlyContains(daysOfWeek, listOf(SATURDAY, SUNDAY))) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_weekends)

            if (onlyContains(daysOfWeek, MONDAY)) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_mondays)
            if (onlyContains(daysOfWeek, TUESDAY)) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_tuesdays)
            if (onlyContains(daysOfWeek, WEDNESDAY)) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_wednesdays)
            if (onlyContains(daysOfWeek, THURSDAY)) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_thursdays)
            if (onlyContains(daysOfWeek, FRIDAY)) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_fridays)
            if (onlyContains(daysOfWeek, SATURDAY)) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_saturdays)
            if (onlyContains(daysOfWeek, SUNDAY)) return context.getString(co.evbedex.alaska.R.string.settings_schedule_list_days_of_week_sundays)

            // Iterating this fixed list prints days Monday-first whatever the input order, and
            // drops values outside 1..7. For example, [4,1,2] gives the M, Tu and Th labels in
            // that order, each followed by a space, so a trailing space is kept.
            val weekdays = listOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY)
            val stringBuilder = StringBuilder()
            weekdays.filter { daysOfWeek.contains(it) }.forEach {
                stringBuilder.append(context.getString(weekdayNamesMap[it]!!)).append(" ")
            }

            return stringBuilder.toString()
        }

        /**
         * Same size plus containsAll means the same set, as long as there are no repeats.
         * [1,1,2,3,4] has size 5 but lacks FRIDAY, so it does not match.
         */
        private fun onlyContains(list: List<*>, elements: Collection<*>): Boolean {
            return list.size == elements.size && list.containsAll(elements)
        }

        private fun <T> onlyContains(list: List<T>, element: T): Boolean {
            return list.size == 1 && list.contains(element)
        }
    }
}
