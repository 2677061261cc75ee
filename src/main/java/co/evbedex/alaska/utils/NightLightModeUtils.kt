/*
 * Builds night light requests for the current or a given structure, sends them through
 * KushHelper.alterStructure, and converts schedule times between 12-hour strings, hour/minute
 * pairs and schedule objects. All companion methods share one SimpleDateFormat with the pattern
 * "h:mm a", so formatting and parsing use the same text form. setNightLightMode reads the stored
 * structure and its night light settings before sending, while setNightLightHours also writes the
 * new hours into the local model.
 */
package co.evbedex.alaska.utils

import android.annotation.SuppressLint
import android.content.Context
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonNightLightMode
import co.evbedex.alaska.model.NoonScheduleOff
import co.evbedex.alaska.model.NoonScheduleOn
import co.evbedex.alaska.model.NoonScheduleRequest
import co.evbedex.alaska.model.NoonStructure
import retrofit2.Callback
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class NightLightModeUtils private constructor() {
    companion object {
        @SuppressLint("SimpleDateFormat")
        private val twelveHourFormatter = SimpleDateFormat("h:mm a")

        @JvmStatic
        fun setNightLightMode(context: Context, on: Boolean, callback: Callback<NoonStructure>) {
            // The structure may be null; its guid then reaches alterStructure as null.
            val noonStructure = ModelUtils.getCurrentStructure(context, NoonModelService.instance.model)
            val noonNightLightMode = noonStructure?.nightLightMode
            // Spaces come from the night light mode, else from every space of the structure, else
            // an empty list; a mode whose spaces are null also falls through to the structure's
            // spaces.
            val nightSpaces = noonNightLightMode?.spaces?.map {
                it.guid
            } ?: noonStructure?.spaces?.map {
                it.guid
            } ?: emptyList()
            // Without a night light mode the schedule defaults to on at 23:00 and off at 7:00.
            val noonScheduleOn = getNoonScheduleOn(noonNightLightMode)
            val noonScheduleOff = getNoonScheduleOff(noonNightLightMode)
            val nas = NoonAlterStructureRequest()
            nas.nightLightOn = on
            nas.nightLightSpaces = nightSpaces
            nas.nightLightTimeOn = NoonScheduleRequest(noonScheduleOn.hour, noonScheduleOn.minute)
            nas.nightLightTimeOff = NoonScheduleRequest(noonScheduleOff.hour, noonScheduleOff.minute)
            nas.vacationSpaces = null
            KushHelper.getInstance()
                .alterStructure(noonStructure?.guid, nas, callback)
        }

        @JvmStatic
        fun setNightLightHours(
                structure: NoonStructure,
                scheduleRequestOn: NoonScheduleRequest,
                scheduleRequestOff: NoonScheduleRequest,
                callback: Callback<NoonStructure> = SimpleCallback("NightLight hours set")
        ) {
            // Keeps the structure's current spaces and enabled flag (false when there is no mode)
            // and replaces only the on and off times.
            KushHelper.getInstance().alterStructure(structure.guid,
                    NoonAlterStructureRequest().apply {
                        nightLightSpaces = structure.nightLightMode?.spaces?.map {
                            it.guid
                        } ?: emptyList()
                        nightLightOn = structure.nightLightMode?.enabled ?: false
                        nightLightTimeOn = scheduleRequestOn
                        nightLightTimeOff = scheduleRequestOff
                    }, callback)

            // Runs right after alterStructure returns, not from the callback, so the local model
            // takes the new hours whatever the server answers.
            NoonModelService.instance
                    .alterNightLightHours(structure.guid, NoonScheduleOn().apply {
                        hour = scheduleRequestOn.hour
                        minute = scheduleRequestOn.minute
                    }, NoonScheduleOff().apply {
                        hour = scheduleRequestOff.hour
                        minute = scheduleRequestOff.minute
                    })
        }

        @JvmStatic
        fun format12HourTime(hourOfDay: Int, minute: Int): String {
            // Starts from the current date and replaces only hour and minute; e.g. (19, 30)
            // formats as "7:30 PM", with the AM/PM markers of the default locale.
            val scheduleDate = Calendar.getInstance()
            scheduleDate[Calendar.HOUR_OF_DAY] = hourOfDay
            scheduleDate[Calendar.MINUTE] = minute
            return twelveHourFormatter.format(scheduleDate.time)
        }

        @JvmStatic
        fun getNoonScheduleRequestFrom(twelveHourTimeString: String): NoonScheduleRequest {
            val calendarInstance = Calendar.getInstance()
            return try {
                // Parsing "7:30 PM" gives HOUR_OF_DAY 19 and MINUTE 30; text that doesn't match
                // the pattern throws ParseException.
                calendarInstance.setTime(twelveHourFormatter.parse(twelveHourTimeString))
                NoonScheduleRequest().apply {
                    hour = calendarInstance[Calendar.HOUR_OF_DAY].toLong()
                    minute = calendarInstance[Calendar.MINUTE].toLong()
                }
            } catch (e: ParseException) {
                // Fall back to 12:00 when the string can't be parsed
                NoonScheduleRequest().apply {
                    hour = 12
                    minute = 0
                }
            }
        }

        @JvmStatic
        fun getNoonScheduleRequestFrom(noonScheduleOn: NoonScheduleOn): NoonScheduleRequest {
            return NoonScheduleRequest().apply {
                // Hours outside 0..24 become 12 and minutes outside 0..60 become 0, so hour -1
                // with minute 75 yields 12:00.
                hour = if (noonScheduleOn.getHour() >= 0 && 24 >= noonScheduleOn.getHour()) noonScheduleOn.getHour() else 12L
                minute = if (noonScheduleOn.getMinute() >= 0 && 60 >= noonScheduleOn.getMinute()) noonScheduleOn.getMinute() else 0L
            }
        }

        @JvmStatic
        fun getNoonScheduleRequestFrom(noonScheduleOff: NoonScheduleOff): NoonScheduleRequest {
            return NoonScheduleRequest().apply {
                hour = if (noonScheduleOff.getHour() >= 0 && 24 >= noonScheduleOff.getHour()) noonScheduleOff.getHour() else 12L
                minute = if (noonScheduleOff.getMinute() >= 0 && 60 >= noonScheduleOff.getMinute()) noonScheduleOff.getMinute() else 0L
            }
        }

        /**
         * A present mode's schedule is returned as is; only a missing mode gets the default.
         */
        private fun getNoonScheduleOn(nightLightMode: NoonNightLightMode?): NoonScheduleOn = if (nightLightMode != null) nightLightMode.scheduleOn
                else NoonScheduleOn(23, 0)

        private fun getNoonScheduleOff(nightLightMode: NoonNightLightMode?): NoonScheduleOff = if (nightLightMode != null) nightLightMode.scheduleOff
                else NoonScheduleOff(7, 0)
    }
}
