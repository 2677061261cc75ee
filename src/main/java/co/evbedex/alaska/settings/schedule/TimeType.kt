/*
 * Maps a NoonSchedule's type and relativeTo strings to one of four time kinds. Each constant also
 * keeps its own pair of strings.
 */
package co.evbedex.alaska.settings.schedule

import co.evbedex.alaska.model.NoonSchedule

enum class TimeType (val scheduleType: String?, val relativeTo: String?) {
    TIME_OF_DAY ("absolute", null),
    SUNRISE ("relative", "sunrise"),
    SUNSET ("relative", "sunset"),
    NO_TIME (null, null);

    companion object {
        @JvmStatic
        fun getTimeTypeFromSchedule(schedule: NoonSchedule?): TimeType {
            when(schedule?.type) {
                "absolute" -> return TimeType.TIME_OF_DAY
                "relative" -> {
                    // Any relative schedule whose relativeTo is not exactly sunrise, including
                    // null, is treated as SUNSET.
                    if(schedule?.relativeTo == "sunrise") {
                        return TimeType.SUNRISE
                    } else {
                        return TimeType.SUNSET
                    }
                }
                else -> return TimeType.NO_TIME
            }
        }
    }
}
