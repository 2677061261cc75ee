/*
 * Runs ModelUtils, the schedule and day formatters, and DaysOfWeekView against small models parsed
 * with Gson, under a plain Application. Model look-ups go through the NoonModelService singleton.
 * Each test that needs them calls init, loads the leases (and preferences) and picks the current
 * home before calling ModelUtils. The night-light test swaps the default time zone and restores it
 * in finally.
 */
package co.evbedex.alaska.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.ui.DaysOfWeekView;

/** The look-ups and formatting the screens rest on: ModelUtils, schedule times, days of week. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsRulesTest {

    /**
     * Home H1 holds two rooms. Kitchen s1 has subspace Nook a1, lines l1, l2 (a Hue bulb) and l3,
     * an online master d1 on l1 and an offline switch d2 on l3. Hall s2 has an offline master d3
     * on l4. The space-order preference lists s2, s1 and a guid that no room has.
     */
    private static final String MODEL = "{\"preferences\":[{\"key\":\"space-order\","
            + "\"value\":\"{#uuid \\\"H1\\\" [#uuid \\\"s2\\\" #uuid \\\"s1\\\" #uuid \\\"gone\\\"]}\"}],"
            + "\"leases\":[{\"structure\":{\"guid\":\"H1\",\"name\":\"Home\",\"spaces\":["
            + "{\"guid\":\"s1\",\"name\":\"Kitchen\",\"subspaces\":[{\"guid\":\"a1\",\"name\":\"Nook\"}],"
            + "\"lines\":[{\"guid\":\"l1\"},{\"guid\":\"l2\",\"bulbType\":\"hue\"},{\"guid\":\"l3\"}],"
            + "\"devices\":[{\"guid\":\"d1\",\"isMaster\":true,\"isOnline\":true,\"line\":{\"guid\":\"l1\"}},"
            + "{\"guid\":\"d2\",\"isOnline\":false,\"line\":{\"guid\":\"l3\"}}]},"
            + "{\"guid\":\"s2\",\"name\":\"Hall\",\"devices\":[{\"guid\":\"d3\",\"isMaster\":true,\"isOnline\":false,"
            + "\"line\":{\"guid\":\"l4\"}}],\"lines\":[{\"guid\":\"l4\"}]}]}}]}";

    private static Context context() {
        // Because @Config names a plain Application, the app's own Application class is not run.
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void modelLookUpsFindStructuresSpacesSubspacesAndOnlineLines() {
        NoonModel model = new Gson().fromJson(MODEL, NoonModel.class);
        // The singleton is reset and filled before ModelUtils reads it.
        NoonModelService.init();
        NoonModelService.getInstance().alterLeases(new ArrayList<>(model.getLeases()));
        NoonModelService.getInstance().setCurrentStructure("H1", context());

        // "h1" finds H1, so structure guids match whatever their case; an empty guid finds
        // nothing.
        assertSame(model.getLeases().get(0).getStructure(), ModelUtils.findStructure("h1", model));
        assertNull(ModelUtils.findStructure("", model));
        NoonSpace kitchen = ModelUtils.findSpace("s1", model);
        assertEquals("Kitchen", kitchen.getName());
        NoonSpace nook = ModelUtils.findSpace("a1", model);
        assertEquals("Nook", nook.getName());
        assertNotSame(kitchen.getSubspaces().get(0), nook);
        assertEquals("d2", ModelUtils.findDevice("d2", model).getGuid());
        // Lines are looked up in the current home.
        assertEquals("l4", ModelUtils.findLine("l4", model).getGuid());
        // With a home that has no lease as the current one, l4 is not found. H1 is then picked
        // again for the online checks.
        NoonModelService.getInstance().setCurrentStructure("other", context());
        assertNull(ModelUtils.findLine("l4", model));
        NoonModelService.getInstance().setCurrentStructure("H1", context());

        // A line is online when the room's master is and one of its own switches is; smart bulbs always are.
        assertTrue(ModelUtils.isOnline(ModelUtils.findLine("l1", model), kitchen));
        // l1 is online because master d1 is online and sits on l1. l3's only switch, d2, is
        // offline. l2 is a Hue bulb with no switch. In the hall, master d3 is offline, so l4 is
        // not online.
        assertFalse(ModelUtils.isOnline(ModelUtils.findLine("l3", model), kitchen));
        assertTrue(ModelUtils.isOnline(ModelUtils.findLine("l2", model), kitchen));
        NoonSpace hall = ModelUtils.findSpace("s2", model);
        assertFalse(ModelUtils.isOnline(ModelUtils.findLine("l4", model), hall));
    }

    @Test
    public void theRoomOrderPreferenceOrdersTheCurrentHomesRooms() {
        NoonModelService.init();
        NoonModel model = new Gson().fromJson(MODEL, NoonModel.class);
        NoonModelService models = NoonModelService.getInstance();
        models.alterLeases(new ArrayList<>(model.getLeases()));
        models.alterPreferences(new ArrayList<>(model.getPreferences()));
        models.setCurrentStructure("H1", context());

        List<NoonSpace> order = ModelUtils.getSpaceOrder(models.getStructure("H1"));

        // s2 comes before s1, as the preference lists them. The unknown guid has no room, so two
        // remain.
        assertEquals(2, order.size());
        assertEquals("s2", order.get(0).getGuid());
        assertEquals("s1", order.get(1).getGuid());
    }

    @Test
    public void aRoomsLightLinesHoldEachSmartBulbLineOnceAndABulbLineWithNoLightsReadsAsItsKind() {
        NoonSpace room = new Gson().fromJson("{\"lines\":[{\"guid\":\"b\",\"bulbType\":\"lifx\","
                + "\"lights\":[{\"fixtureType\":\"ceiling\"}]},{\"guid\":\"h\",\"bulbType\":\"hue\"},"
                + "{\"guid\":\"f\",\"lights\":[{\"fixtureType\":\"ceilingFan\"}]}]}", NoonSpace.class);

        // b (a LIFX line) and h (a Hue line) come back in room order. f, a line with a ceiling-fan
        // light and no bulb type, is left out.
        List<NoonLine> lights = ModelUtils.getLightLines(room);
        assertEquals(2, lights.size());
        assertEquals("b", lights.get(0).getGuid());
        assertEquals("h", lights.get(1).getGuid());
        // h has no lights, so its fixture description is the Hue label.
        assertEquals(context().getString(R.string.settings_hue), ModelUtils.getFixtureListFromLine(context(), lights.get(1)));
    }

    @Test
    public void nightLightHoursThatCrossMidnightGoOnUntilTheOffTime() {
        NoonModel model = new Gson().fromJson("{\"leases\":[{\"structure\":{\"guid\":\"H1\",\"nightLightMode\":{"
                + "\"enabled\":true,\"scheduleOn\":{\"hour\":22,\"minute\":0},\"scheduleOff\":{\"hour\":6,\"minute\":0}}}}]}",
                NoonModel.class);
        NoonModelService.init();
        NoonModelService.getInstance().alterLeases(new ArrayList<>(model.getLeases()));
        NoonModelService.getInstance().setCurrentStructure("H1", context());
        TimeZone zone = TimeZone.getDefault();
        // The offset is 3 h minus the time elapsed since UTC midnight, so local time reads 03:00.
        // At 14:20 UTC the offset is 10,800,000 − 51,600,000 = −40,800,000 ms, and 14:20 − 11:20 =
        // 03:00. The magnitude stays under a day's 86,400,000 ms, so it fits in an int. A
        // SimpleTimeZone with no rules has no daylight saving to shift it.
        try {
            // A zone where it is 03:00 now.
            TimeZone.setDefault(new SimpleTimeZone((int) (3 * 3600_000L - System.currentTimeMillis() % 86400_000L), "night"));
            // 03:00 falls within 22:00 to 06:00 across midnight, so the night-light hours are in
            // force.
            assertTrue(ModelUtils.isInNightlightHours("s1"));
        } finally {
            // Restoring the default keeps the changed zone from leaking into other tests in the
            // same JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void displayNamesSortByTextThenByNumber() {
        List<String> names = new ArrayList<>(List.of("Switch 10", "lamp", "switch 2", "Switch 1"));
        names.sort(ModelUtils::compareDisplayNames);
        // Text compares without regard to case and numbers compare by value, so "lamp" sorts
        // before "Switch" and 2 before 10.
        assertEquals(List.of("lamp", "Switch 1", "switch 2", "Switch 10"), names);
    }

    @Test
    public void scheduleTimesReadInTwelveHourForm() {
        // Hour 0 reads as 12 AM, 12 as 12 PM and 13 as 1 PM. A null minute reads as 00, and a null
        // hour and minute read as 12:00 AM.
        assertEquals("12:05 AM", NoonScheduleUtils.formatScheduleTime(context(), 0L, 5L));
        assertEquals("11:59 AM", NoonScheduleUtils.formatScheduleTime(context(), 11L, 59L));
        assertEquals("12:30 PM", NoonScheduleUtils.formatScheduleTime(context(), 12L, 30L));
        assertEquals("1:00 PM", NoonScheduleUtils.formatScheduleTime(context(), 13L, null));
        assertEquals("12:00 AM", NoonScheduleUtils.formatScheduleTime(context(), null, null));
    }

    @Test
    public void daysOfWeekReadAsLabels() {
        // Days run from 1 (Monday) to 7 (Sunday) and may come in any order; an empty list gives an
        // empty string.
        assertEquals("", NoonDaysOfWeekUtils.getDescriptionForDaysOfWeek(context(), Collections.emptyList()));
        assertEquals("Every day", NoonDaysOfWeekUtils.getDescriptionForDaysOfWeek(context(),
                List.of(7L, 6L, 5L, 4L, 3L, 2L, 1L)));
        assertEquals("Weekdays", NoonDaysOfWeekUtils.getDescriptionForDaysOfWeek(context(),
                List.of(5L, 4L, 3L, 2L, 1L)));
        assertEquals("Weekends", NoonDaysOfWeekUtils.getDescriptionForDaysOfWeek(context(), List.of(7L, 6L)));
        assertEquals("Wednesdays", NoonDaysOfWeekUtils.getDescriptionForDaysOfWeek(context(), List.of(3L)));
        // A set with no name gives each day's short label followed by a space, Monday first, so 4,
        // 1, 2 read "M Tu Th ".
        assertEquals("M Tu Th ", NoonDaysOfWeekUtils.getDescriptionForDaysOfWeek(context(), List.of(4L, 1L, 2L)));
    }

    @Test
    public void theDaysOfWeekViewHoldsTheDaysShownAndTapped() {
        DaysOfWeekView view = new DaysOfWeekView(context());
        assertEquals(List.of(), view.getSelectedDaysOfWeek());

        // 9 lies outside 1–7 and is dropped; the rest come back sorted.
        view.updateSelectedDaysOfWeek(List.of(7L, 1L, 9L));
        assertEquals(List.of(1L, 7L), view.getSelectedDaysOfWeek());

        // Tapping Tuesday selects 2, and tapping Monday, already selected, clears 1, leaving [2,
        // 7].
        view.findViewById(R.id.tuesday).performClick();
        view.findViewById(R.id.monday).performClick();
        assertEquals(List.of(2L, 7L), view.getSelectedDaysOfWeek());
    }
}
