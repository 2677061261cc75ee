/*
 * Tests, under Robolectric with a plain Application, the 12-hour conversions in
 * NightLightModeUtils and TimeType's reading of a schedule. They fix the edge cases: midnight and
 * noon, unreadable text and an out-of-range hour or minute falling back to 12:00, and a relative
 * schedule with no anchor read as sunset.
 */
package co.evbedex.alaska.settings.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import co.evbedex.alaska.model.NoonSchedule;
import co.evbedex.alaska.model.NoonScheduleOn;
import co.evbedex.alaska.model.NoonScheduleRequest;
import co.evbedex.alaska.utils.NightLightModeUtils;

/** The 12-hour times of night light and schedules, and how a schedule's time reads as sunrise/sunset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleRulesTest {

    @Test
    public void twelveHourTimesFormatAndParseBackToTheHourOfDay() {
        // The default locale is set to US so the AM/PM text is fixed.
        Locale.setDefault(Locale.US);
        assertEquals("11:05 PM", NightLightModeUtils.format12HourTime(23, 5));
        assertEquals("12:00 AM", NightLightModeUtils.format12HourTime(0, 0));
        assertEquals("12:30 PM", NightLightModeUtils.format12HourTime(12, 30));

        NoonScheduleRequest evening = NightLightModeUtils.getNoonScheduleRequestFrom("7:30 PM");
        assertEquals(Long.valueOf(19), evening.getHour());
        assertEquals(Long.valueOf(30), evening.getMinute());
        // 12:10 AM parses to hour 0, not 12.
        assertEquals(Long.valueOf(0), NightLightModeUtils.getNoonScheduleRequestFrom("12:10 AM").getHour());
    }

    @Test
    public void unreadableOrOutOfRangeTimesFallBackToNoon() {
        NoonScheduleRequest garbled = NightLightModeUtils.getNoonScheduleRequestFrom("late");
        assertEquals(Long.valueOf(12), garbled.getHour());
        assertEquals(Long.valueOf(0), garbled.getMinute());

        // Hour -1 and minute 61 are both out of range and give 12:00, while 23:00 passes through
        // unchanged.
        NoonScheduleRequest bad = NightLightModeUtils.getNoonScheduleRequestFrom(new NoonScheduleOn(-1L, 61L));
        assertEquals(Long.valueOf(12), bad.getHour());
        assertEquals(Long.valueOf(0), bad.getMinute());
        NoonScheduleRequest good = NightLightModeUtils.getNoonScheduleRequestFrom(new NoonScheduleOn(23L, 0L));
        assertEquals(Long.valueOf(23), good.getHour());
    }

    @Test
    public void aScheduleTimeReadsAsTimeOfDaySunriseSunsetOrNone() {
        // An absolute type reads as time of day. A relative type reads by its relativeTo, with
        // null treated as sunset. A null schedule or any other type, such as weekly, is NO_TIME.
        assertEquals(TimeType.TIME_OF_DAY, TimeType.getTimeTypeFromSchedule(new NoonSchedule(null, 7L, 0L, "absolute", null)));
        assertEquals(TimeType.SUNRISE, TimeType.getTimeTypeFromSchedule(new NoonSchedule(null, 0L, -15L, "relative", "sunrise")));
        assertEquals(TimeType.SUNSET, TimeType.getTimeTypeFromSchedule(new NoonSchedule(null, 0L, 30L, "relative", "sunset")));
        assertEquals(TimeType.SUNSET, TimeType.getTimeTypeFromSchedule(new NoonSchedule(null, 0L, 0L, "relative", null)));
        assertEquals(TimeType.NO_TIME, TimeType.getTimeTypeFromSchedule(null));
        assertEquals(TimeType.NO_TIME, TimeType.getTimeTypeFromSchedule(new NoonSchedule(null, 7L, 0L, "weekly", null)));
        assertEquals("relative", TimeType.SUNRISE.getScheduleType());
        assertEquals("sunrise", TimeType.SUNRISE.getRelativeTo());
    }
}
