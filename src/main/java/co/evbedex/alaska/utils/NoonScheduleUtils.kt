/*
 * Formats a schedule's 24-hour hour and minute as a 12-hour time with an AM or PM label, filling a
 * string-resource pattern; the NoonSchedule overload just unpacks its fields.
 */
package co.evbedex.alaska.utils

import android.content.Context
import co.evbedex.alaska.R
import co.evbedex.alaska.model.NoonSchedule

class NoonScheduleUtils {
    companion object {

        @JvmStatic
        fun formatScheduleTime(context: Context, noonSchedule: NoonSchedule?) =
            formatScheduleTime(context, noonSchedule?.hour, noonSchedule?.minute)

        @JvmStatic
        fun formatScheduleTime(context: Context, hour: Long?, minute: Long?): String {
            // A missing hour counts as 0, which is midnight.
            var hour = hour ?: 0
            val amOrPMStringResource = if (hour < 12) {
                // Hour 0 shows as 12 AM; hours 1 to 11 stay as they are.
                if (hour == 0L) hour = 12L
                co.evbedex.alaska.R.string.schedule_time_am
            } else {
                // For example, 13 becomes 1 PM, while 12 stays 12 PM.
                if (hour > 12) hour -= 12
                co.evbedex.alaska.R.string.schedule_time_pm
            }
            val amOrPm = context.getString(amOrPMStringResource)
            val time = hour.toString()
            // A missing minute becomes "0", which is later padded to "00".
            val minutes = minute?.toString() ?: "0"
            // handle the case where we get a number like 6:7 and format to 6:07 instead
            return context.getString(R.string.schedule_time,
                    time,
                    if (minutes.length == 1) "0" + minutes else minutes,
                    amOrPm)
        }
    }
}
