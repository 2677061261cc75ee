/*
 * Drives the smart-bulb, Hue bridge and voice-assistant settings screens under Robolectric against
 * the AppTest cloud, then checks both the cloud's JSON and the app's local model. Each test seeds
 * its user through newUser and the cloud helpers before signIn, so the screens find that data when
 * they load. The bulb tests share pickBulb and assertOneLine. pickBulb lays out the picker's
 * RecyclerView, ticks a row by its label and dismisses the closing dialog. assertOneLine polls the
 * cloud and then reads the app's model. Other tests call the LifxSettingsItem and HueSettingsItem
 * navigation helpers directly and check which activity showing() returns.
 */
package co.evbedex.alaska.settings;

import static co.evbedex.alaska.settings.RoomSettingsTest.latestDialog;
import static co.evbedex.alaska.settings.RoomSettingsTest.roomWithLine;
import static co.evbedex.alaska.settings.RoomSettingsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.philips.lighting.standin.HueBridgeDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.oobe.DetectHueActivity;
import co.evbedex.alaska.oobe.IdentifySmartBulbsActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.settings.worksWith.AlexaSettingsActivity;
import co.evbedex.alaska.settings.worksWith.GoogleAssistantSettingsActivity;
import co.evbedex.alaska.settings.worksWith.HueSettingsItem;
import co.evbedex.alaska.settings.worksWith.LifxSettingsItem;
import co.evbedex.alaska.settings.worksWith.SmartBulbSettingsActivity;
import co.evbedex.alaska.utils.ModelUtils;

/** Smart bulbs, the Hue bridge and the account-linked services against the stand-ins. */
public class WorksWithTest extends AppTest {

    /**
     * Measuring with unspecified specs and laying out into a 1000 by 4000 box gives the list room
     * to bind a view holder for its rows. RecyclerView only binds rows that fit, so without this
     * findViewHolderForAdapterPosition would return null and the row loops would fail on itemView.
     */
    private static void laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
    }

    /** Ticks the bulb with this label in a bulb picker and presses Next. */
    private static void pickBulb(Activity picker, String label) throws Exception {
        RecyclerView list = picker.findViewById(R.id.bulbList);
        // The adapter fills after the screen starts, so wait for at least one row before laying
        // out; laying out an empty list would bind nothing.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0));
        laidOut(list);
        boolean found = false;
        // Every row is checked, not just the first match, so two bulbs with the same label would
        // both be ticked.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (label.equals(((TextView) row.findViewById(R.id.room_type_label)).getText().toString())) {
                row.performClick();
                found = true;
            }
        }
        // The label doubles as the failure message when no row matched.
        assertTrue(label, found);
        // Next starts making the lines for the ticked bulbs.
        picker.findViewById(R.id.nextButton).performClick();
        // the progress dialog gives way to the "scenes updated" message once the lines are made
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positive_button) != null));
        // Pressing the message's positive button closes it, so the caller sees whatever screen
        // follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
    }

    /**
     * Checks the space's line of the given bulb type, first in the cloud and then in the app's
     * model through ModelUtils.findSpace. Only the first cloud line with that bulbType is
     * compared. If that line has another name the poll answers false at once and does not look
     * further, so a second matching line would not count.
     */
    private static void assertOneLine(String space, String bulbType, String name) throws Exception {
        assertTrue(waitFor(() -> {
            for (JsonElement line : cloud.find(space).getAsJsonArray("lines")) {
                if (bulbType.equals(line.getAsJsonObject().get("bulbType").getAsString())) {
                    return name.equals(line.getAsJsonObject().get("displayName").getAsString());
                }
            }
            return false;
        }));
        // Once the cloud has the line, the model must hold one of that type with the same name.
        // get() throws NoSuchElementException when the model has none.
        NoonLine line = ModelUtils.findSpace(space).getLines().stream()
                .filter(l -> bulbType.equals(l.getBulbType())).findFirst().get();
        assertEquals(name, line.getDisplayName());
    }

    /**
     * The LIFX path starts from a room's settings: the smart-bulb chooser, its LIFX entry, a
     * screen whose Next leads to BulbSelectActivity, and then pickBulb. The bulb is added with
     * false as its first flag (the Hue tests pass true) and the user gets a lifx OAuth client
     * before signing in.
     */
    @Test
    public void lifxBulbsPickedForARoomBecomeItsLines() throws Exception {
        String email = newUser();
        String space = roomWithLine(email).get("guid").getAsString();
        cloud.addSmartBulb(false, "d073d5000001", "Desk lamp");
        cloud.addOAuthClient(email, "lifx");
        signIn(email);
        Activity room = RoomSettingsTest.roomSettings(space);
        room.findViewById(R.id.add_smart_bulb).performClick();
        Activity bulbs = showing();
        assertTrue(String.valueOf(bulbs), bulbs instanceof SmartBulbSettingsActivity);
        bulbs.findViewById(R.id.lifx).performClick();
        showing().findViewById(R.id.nextButton).performClick();
        Activity picker = showing();
        assertTrue(String.valueOf(picker), picker instanceof BulbSelectActivity);

        pickBulb(picker, "Desk lamp");

        assertOneLine(space, "lifx", "Desk lamp");
    }

    /**
     * Starts from the top-level WorksWithActivity rather than a room's settings. The new line must
     * appear in the first space of the user's first home, the guid read from the cloud before
     * signing in.
     */
    @Test
    public void hueBulbsFromTheCloudPickedForARoomBecomeItsLines() throws Exception {
        String email = newUser();
        String space = cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject()
                .get("guid").getAsString();
        cloud.addSmartBulb(true, "hue-00:17:88:01", "Sofa light");
        cloud.addOAuthClient(email, "hue");
        signIn(email);
        start(new Intent(app(), WorksWithActivity.class), 3000).findViewById(R.id.hue).performClick();
        showing().findViewById(R.id.nextButton).performClick();
        Activity picker = showing();
        assertTrue(String.valueOf(picker), picker instanceof HueBulbSelectActivity);

        pickBulb(picker, "Sofa light");

        assertOneLine(space, "hue", "Sofa light");
    }

    /**
     * The detect screen enables Next once it has stored a Hue username in the ALASKA_PREFS
     * preferences, and HueBridgeDevice.onNetwork must accept that username as authorised.
     */
    @Test
    public void theHueBridgeIsFoundAuthorisedAndItsLightsListed() throws Exception {
        String email = newUser();
        String space = roomWithLine(email).get("guid").getAsString();
        signIn(email);
        // The current room is put on the SetupModel singleton before the detect screen starts, so
        // the flow begins with a room already chosen.
        SetupModel.getInstance().setCurrentRoomById(space);
        Activity detect = start(new Intent(app(), DetectHueActivity.class), 3000);
        assertTrue(waitFor(() -> detect.findViewById(R.id.next_btn).isEnabled()));
        String username = app().getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE)
                .getString(DetectHueActivity.HUE_USERNAME, null);
        assertTrue(HueBridgeDevice.onNetwork.isAuthorised(username));

        detect.findViewById(R.id.next_btn).performClick();

        Activity identify = showing();
        assertTrue(String.valueOf(identify), identify instanceof IdentifySmartBulbsActivity);
        RecyclerView lights = identify.findViewById(R.id.bulb_list);
        // The identify screen must list exactly one row per light the bridge reports.
        assertEquals(HueBridgeDevice.onNetwork.getLights().size(), lights.getAdapter().getItemCount());
    }

    @Test
    public void disconnectingAnAccountLinkedServiceRemovesIt() throws Exception {
        String email = newUser();
        // addOAuthClient returns the account's array of linked clients, and the test later watches
        // that same array shrink to zero.
        JsonArray linked = cloud.addOAuthClient(email, "alexa");
        signIn(email);
        Activity alexa = start(new Intent(app(), AlexaSettingsActivity.class), 3000);
        SettingsItemView row = alexa.findViewById(R.id.connectAlexa);
        // The right-hand icon shows only once the screen knows the link exists. Clicking it opens
        // a dialog whose negative button removes the link.
        assertTrue(waitFor(() -> row.mIconRight.getVisibility() == View.VISIBLE));

        row.mIconRight.performClick();
        latestDialog().findViewById(R.id.negative_button).performClick(); // "Remove"

        // Both the cloud array emptying and the icon going GONE are waited on, because the removal
        // and the row refresh complete after the click returns.
        assertTrue(waitFor(() -> linked.size() == 0));
        assertTrue(waitFor(() -> row.mIconRight.getVisibility() == View.GONE));
    }

    // ---- rules: which integrations show as connected ----

    @Test
    public void onlyTheLinkedServiceShowsAsConnected() throws Exception {
        // Only a client named google-home-test is linked. The Google screen reuses the
        // connectAlexa row id, and once it shows connected, the Alexa screen must still show its
        // icon GONE.
        String email = newUser();
        cloud.addOAuthClient(email, "google-home-test");
        signIn(email);

        Activity google = start(new Intent(app(), GoogleAssistantSettingsActivity.class), 3000);
        SettingsItemView googleRow = google.findViewById(R.id.connectAlexa);
        assertTrue(waitFor(() -> googleRow.mIconRight.getVisibility() == View.VISIBLE));
        google.finish();
        Activity alexa = start(new Intent(app(), AlexaSettingsActivity.class), 3000);

        // Read straight after start without waitFor, so the Alexa row must already show GONE.
        assertEquals(View.GONE, ((SettingsItemView) alexa.findViewById(R.id.connectAlexa)).mIconRight.getVisibility());
    }

    // ---- rules: the navigation helpers' routing ----

    @Test
    public void withSeveralRoomsTheHelpersAskForTheRoomFirst() throws Exception {
        String email = newUser();
        // A second room, of type hallway, is added to the first home. With null as the room, each
        // helper then opens a room picker: RoomSelectActivity for LIFX, and HueRoomSelectActivity
        // for Hue when called from that picker.
        cloud.addRoom(cloud.homesOf(email).get(0).get("guid").getAsString(), "Hall", "hallway");
        Activity home = signIn(email);

        LifxSettingsItem.LifxNavigation(home, null);
        assertTrue(String.valueOf(showing()), showing() instanceof RoomSelectActivity);
        HueSettingsItem.HueNavigation(showing(), null);
        assertTrue(String.valueOf(showing()), showing() instanceof HueRoomSelectActivity);
    }

    @Test
    public void anOpenPlanRoomGoesToItsAreasAndAnOrdinaryRoomToItsBulbs() throws Exception {
        String email = newUser();
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        String open = cloud.addRoom(home, "Living", "openPlan").get("guid").getAsString();
        String kitchen = cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject()
                .get("guid").getAsString();
        Activity homeScreen = signIn(email);

        HueSettingsItem.HueNavigation(homeScreen, open);
        assertTrue(String.valueOf(showing()), showing() instanceof HueAreaSelectActivity);
        assertEquals(open, SetupModel.getInstance().getCurrentRoom().getUuid());
        LifxSettingsItem.LifxNavigation(showing(), kitchen);
        Activity bulbs = showing();
        assertTrue(String.valueOf(bulbs), bulbs instanceof BulbSelectActivity);
        assertEquals(kitchen, bulbs.getIntent().getStringExtra("extra_space_guid"));
    }

    @Test
    public void withNoRoomTheHelpersWarnAndGoNowhere() throws Exception {
        // The user is built by hand rather than with newUser so its home has no rooms. nanoTime
        // keeps the email distinct from other users made in the same run.
        String email = "noroom" + System.nanoTime() + "@example.com";
        cloud.addUser(email, "secret123", "User", true);
        cloud.addHome(email, "Home");
        Activity home = signIn(email);

        LifxSettingsItem.LifxNavigation(home, null);

        // latestDialog is called for the warning it fetches and its result is unused. The home
        // screen must then still be showing, so no activity was started.
        latestDialog();
        assertEquals(home, showing());
    }

    @Test
    public void aHueBulbJustMadeALineShowsAsTakenWhenBulbsArePickedAgain() throws Exception {
        String email = newUser();
        String space = cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject()
                .get("guid").getAsString();
        cloud.addSmartBulb(true, "hue-00:17:88:02", "Desk light");
        cloud.addOAuthClient(email, "hue");
        signIn(email);
        // The same intent is started twice: once to make the bulb a line, then again to see that
        // bulb marked.
        Intent pick = new Intent(app(), HueBulbSelectActivity.class).putExtra("extra_space_guid", space);
        pickBulb(start(pick, 3000), "Desk light");
        showing();

        RecyclerView list = start(pick, 3000).findViewById(R.id.bulbList);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0));
        laidOut(list);
        boolean taken = false;
        // Uses the same row walk as pickBulb but reads visibility instead of clicking. If several
        // rows had the label, the last one would decide.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if ("Desk light".equals(((TextView) row.findViewById(R.id.room_type_label)).getText().toString())) {
                taken = row.findViewById(R.id.area_type_label).getVisibility() == View.VISIBLE;
            }
        }
        assertTrue(taken);
    }
}
