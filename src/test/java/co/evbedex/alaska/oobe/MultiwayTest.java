/*
 * Checks that confirming two switches on the multiway summary puts both on one new line, and that
 * setup then moves to fixture identification. Each switch is found in the cloud by the line that
 * addLine gave it. Both switch guids go into SetupModel's multiway list before the summary opens.
 * The assertions then poll the cloud until both devices point to the same new line.
 */
package co.evbedex.alaska.oobe;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.ui.MultiwaySummaryActivity;
import co.evbedex.alaska.oobemodel.SetupModel;

/** A multi-way circuit: two switches of a room confirmed on the summary become one shared line. */
public class MultiwayTest extends AppTest {

    @Test
    public void twoSwitchesConfirmedOnTheSummaryShareOneNewLine() throws Exception {
        String email = newUser();
        String room = AddSwitchTest.setUpRoom(email);
        // Each addLine call also puts a switch in the room; switchOf finds the one on that line.
        String hall = switchOf(room, cloud.addLine(room, "Hall", "led"));
        String stairs = switchOf(room, cloud.addLine(room, "Stairs", "led"));
        AddSwitchTest.signIn(email);
        assertTrue(waitFor(AppTest::viperConnected));                 // the directors' reports reach the app
        // The current room is set again after sign-in, right before the multiway list is filled.
        AddSwitchTest.setUpRoom(email);
        // Cleared first, so the list holds exactly these two switches.
        SetupModel.getInstance().clearDevicesInMultiway();
        SetupModel.getInstance().getDevicesInMultiway().add(hall);
        SetupModel.getInstance().getDevicesInMultiway().add(stairs);

        Activity summary = start(new Intent(app(), MultiwaySummaryActivity.class), 500);
        // The no button is the one that confirms the circuit on this summary.
        summary.findViewById(R.id.noButton).performClick();

        // lineOf gives "" for a device without a line, so the non-empty check keeps two line-less
        // devices from counting as sharing.
        assertTrue(waitFor(() -> !lineOf(hall).isEmpty() && lineOf(hall).equals(lineOf(stairs))));
        // The shared line's guid must appear in the room's lines.
        assertTrue(cloud.find(room).getAsJsonArray("lines").toString().contains(lineOf(hall)));
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        Activity next = showing();                          // once the directors report the new lines
        assertTrue(String.valueOf(next), next instanceof IdentifyFixturesIntroActivity);
    }

    /** The switch the stand-in put on this line. */
    private static String switchOf(String room, JsonObject line) {
        // Returns null when no device in the room points to that line.
        for (JsonElement d : cloud.find(room).getAsJsonArray("devices")) {
            if (line.get("guid").getAsString().equals(lineOf(d.getAsJsonObject().get("guid").getAsString()))) {
                return d.getAsJsonObject().get("guid").getAsString();
            }
        }
        return null;
    }

    private static String lineOf(String device) {
        JsonObject d = cloud.find(device);
        return d.has("line") ? d.getAsJsonObject("line").get("guid").getAsString() : "";
    }
}
