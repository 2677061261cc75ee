/*
 * Walks room setup screen by screen against the cloud data each test builds, from a home that
 * starts with no rooms. freshSetup resets the SetupModel and sampling singletons and creates a new
 * user and home. line() and device() write lines and switches straight into the cloud room JSON,
 * and signIn waits until the app's model shows that many rooms. hubOf and settled return whichever
 * screen is in front, so many tests check where the hub routed a room. The later tests call
 * CurrentSamplingHelper directly, through samplingOf, to check the bulb-detection rules.
 */
package co.evbedex.alaska.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.CurrentSamplingHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonBulbDetectionResponse;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobe.ui.AddDevicesToRoomActivity;
import co.evbedex.alaska.oobe.ui.OpenPlanAreaActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.ModelUtils;

/** Setting up a room from a home with no rooms: intro, Wi-Fi, the room, its fixtures and bulbs, the hub, scenes. */
public class RoomSetupTest extends AppTest {

    /**
     * Set fresh for each test by freshSetup; the home starts with no rooms.
     */
    private String email;
    private String home;

    @Before
    public void freshSetup() {
        // SetupModel and CurrentSamplingHelper are process-wide singletons, so they are reset
        // before each test. The random email keeps users apart in the shared cloud.
        SetupModel.initInstance();
        CurrentSamplingHelper.getInstance().cleanup();
        email = "setup-" + UUID.randomUUID() + "@example.com";
        cloud.addUser(email, "secret123", "User", true);
        home = cloud.addHome(email, "Home").get("guid").getAsString();
    }

    /**
     * Counts the home's rooms in the cloud, then polls every 500 ms for up to 30 s until the app's
     * model has that many. One more 1500 ms wait lets the routing screen appear.
     */
    private Activity signIn() throws Exception {
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        int rooms = cloud.homesOf(email).get(0).getAsJsonArray("spaces").size();
        long end = System.currentTimeMillis() + 30_000;
        start(null, 1500);
        while (!loaded(rooms) && System.currentTimeMillis() < end) {
            start(null, 500);
        }
        assertTrue("the home is loaded", loaded(rooms));
        return start(null, 1500);
    }

    private boolean loaded(int rooms) {
        NoonStructure loaded = ModelUtils.findStructure(home, NoonModelService.getInstance().getModel());
        // A structure with null spaces counts as 0 rooms, but only once it is loaded. A home with
        // no rooms therefore matches only after the model holds it.
        return loaded != null && (loaded.getSpaces() == null ? 0 : loaded.getSpaces().size()) == rooms;
    }

    /** The activity showing once nothing new has started for a second. */
    private static Activity settled() throws Exception {
        // Returns whatever is in front, so callers can see that no new screen came up.
        return start(null, 1000);
    }

    // ---- the stand-in's home, as the switches and earlier steps left it ----

    private static JsonObject line(JsonObject room, String bulbType, String... fixtureTypes) {
        // A line with a random guid, off, at dimming 100, with one light of bulbQuantity 1 per
        // fixture type. A null bulbType is stored as JSON null, so the line has no bulb type.
        JsonObject line = new JsonObject();
        line.addProperty("guid", UUID.randomUUID().toString());
        line.addProperty("bulbType", bulbType);
        line.addProperty("lineState", "off");
        line.addProperty("dimmingLevel", 100);
        JsonArray lights = new JsonArray();
        for (String fixture : fixtureTypes) {
            JsonObject light = new JsonObject();
            light.addProperty("guid", UUID.randomUUID().toString());
            light.addProperty("fixtureType", fixture);
            light.addProperty("bulbQuantity", 1);
            lights.add(light);
        }
        line.add("lights", lights);
        line.add("externalDevices", new JsonArray());
        room.getAsJsonArray("lines").add(line);
        return line;
    }

    /** A switch in the room; on the line when one is given. */
    private static JsonObject device(JsonObject room, JsonObject line, String type) {
        JsonObject device = new JsonObject();
        device.addProperty("guid", UUID.randomUUID().toString());
        // The serial is taken before the device is added: the first device of a room gets S0, the
        // second S1.
        device.addProperty("serial", "S" + room.getAsJsonArray("devices").size());
        device.addProperty("displayName", type);
        device.addProperty("type", type);
        // Only a sativa is marked as master; elvis devices are not.
        device.addProperty("isMaster", "sativa".equals(type));
        device.addProperty("isOnline", true);
        // The software and expected versions are both 1.0, so they are equal.
        device.addProperty("softwareVersion", "1.0");
        device.addProperty("expectedSoftwareVersion", "1.0");
        if (line != null) {
            // The device refers to its line only by guid, like the references the cloud returns.
            JsonObject ref = new JsonObject();
            ref.add("guid", line.get("guid"));
            device.add("line", ref);
        }
        room.getAsJsonArray("devices").add(device);
        return device;
    }

    private static String guid(JsonObject o) {
        return o.get("guid").getAsString();
    }

    /** Opens the room's setup hub (the Wi-Fi is known); returns what shows once it has settled. */
    private static Activity hubOf(JsonObject room) throws Exception {
        // Sets the room and the Wi-Fi name and password before opening the hub, as if the Wi-Fi
        // screens were already done.
        SetupModel.getInstance().setCurrentRoomById(guid(room));
        SetupModel.getInstance().setWiFiSsid("Home Net");
        SetupModel.getInstance().setWiFiPassword("pass-word-1");
        return start(new Intent(app(), AddDevicesSummaryActivity.class), 1500);
    }

    private static View item(RecyclerView list, int position) {
        // Lays the list out at 1080 by 20000 px, so the item at the position is bound. Without a
        // layout findViewHolderForAdapterPosition returns null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // ---- the jobs ----

    @Test
    public void aHomeWithNoRoomsStartsSetupAtTheIntroWhichLeadsToTheNetwork() throws Exception {
        // Fine location is granted before sign-in, so the Wi-Fi step after the intro can open.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity intro = signIn();
        assertTrue(String.valueOf(intro), intro instanceof OobeIntroActivity);

        intro.findViewById(R.id.nextButton).performClick();

        Activity wifi = settled();
        assertTrue(String.valueOf(wifi), wifi instanceof WiFiSelectionActivity);
    }

    @Test
    public void theNetworkNameAndPasswordAreTakenAndAnEmptyPasswordIsRefused() throws Exception {
        signIn();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Home Net");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connected);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        Activity wifi = start(new Intent(app(), WiFiSelectionActivity.class), 1000);
        assertTrue(((TextView) wifi.findViewById(R.id.network_name)).getText().toString().contains("Home Net"));
        assertEquals("Home Net", SetupModel.getInstance().getWiFiSsid());
        wifi.findViewById(R.id.nextButton).performClick();
        Activity password = settled();
        assertTrue(String.valueOf(password), password instanceof WiFiPasswordActivity);

        EditText field = password.findViewById(R.id.WifiPassword);
        // Next stays disabled while the field is empty. The keyboard's done action then shows the
        // empty-password toast, stores nothing and leaves the screen open.
        assertFalse(password.findViewById(R.id.nextButton).isEnabled());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(password.getString(R.string.wifi_password_empty_msg), ShadowToast.getTextOfLatestToast());
        assertNull(SetupModel.getInstance().getWiFiPassword());
        assertTrue(settled() instanceof WiFiPasswordActivity);

        field.setText("pass-word-1");
        assertTrue(password.findViewById(R.id.nextButton).isEnabled());
        password.findViewById(R.id.nextButton).performClick();

        Activity room = settled();
        assertTrue(String.valueOf(room), room instanceof SetupRoomSelectActivity);
        assertEquals("pass-word-1", SetupModel.getInstance().getWiFiPassword());
    }

    @Test
    public void aRoomNamedByTheUserIsCreatedAndItsHubShowsNoSwitchYet() throws Exception {
        signIn();
        SetupModel.getInstance().setWiFiSsid("Home Net");
        SetupModel.getInstance().setWiFiPassword("pass-word-1");
        SetupRoomSelectActivity select = (SetupRoomSelectActivity) start(new Intent(app(), SetupRoomSelectActivity.class), 1000);

        // addCustomRoom is called with a null view to open the room-name dialog directly.
        select.addCustomRoom(null);
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.text_input)).setText("Den");
        entry.findViewById(R.id.positive_button).performClick();

        Activity hub = settled();
        assertTrue(String.valueOf(hub), hub instanceof AddDevicesSummaryActivity);
        // The home had no rooms, so the only space is the one just created.
        JsonObject stored = cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject();
        assertEquals("Den", stored.get("name").getAsString());
        assertEquals("custom", stored.get("type").getAsString());
        assertEquals(guid(stored), SetupModel.getInstance().getCurrentRoom().getUuid());
        assertEquals("0", ((TextView) hub.findViewById(R.id.sativaCount)).getText().toString());
        assertEquals("0", ((TextView) hub.findViewById(R.id.elvisCount)).getText().toString());
        // without the multiple.rds feature the Done button is gone and Add stays at the bottom, clear of the toolbar
        View add = hub.findViewById(R.id.addButton);
        // The Add button must sit below the header and end at its parent's bottom edge.
        assertTrue(add.getTop() > hub.findViewById(R.id.header).getBottom());
        assertEquals(((View) add.getParent()).getHeight(), add.getBottom());
    }

    @Test
    public void theHubCountsDirectorsAndExtensionsOfAFinishedRoom() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        // One sativa and two elvis devices on one line, so the hub must count 1 and 2.
        JsonObject line = line(room, "led", "pendant");
        device(room, line, "sativa");
        device(room, line, "elvis");
        device(room, line, "elvis");
        signIn();

        Activity hub = hubOf(room);

        assertTrue(String.valueOf(hub), hub instanceof AddDevicesSummaryActivity);
        assertEquals("1", ((TextView) hub.findViewById(R.id.sativaCount)).getText().toString());
        assertEquals("2", ((TextView) hub.findViewById(R.id.elvisCount)).getText().toString());
    }

    @Test
    public void fixturesAndABulbTypeChosenByTheUserAreSavedOnTheLine() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, null);
        JsonObject director = device(room, line, "sativa");
        signIn();
        SetupModel.getInstance().setCurrentRoomById(guid(room));
        SetupModel.getInstance().setWiFiSsid("Home Net");
        SetupModel.getInstance().setWiFiPassword("pass-word-1");
        Activity fixtures = start(new Intent(app(), IdentifyFixturesActivity.class)
                .putExtra("EXTRA_LINE_GUID", guid(line)).putExtra("EXTRA_DEVICE_GUID", guid(director)), 1000);

        // Position 1 is recessed lights. Its count dialog starts at 1, one plus makes 2, and the
        // cloud must store bulbQuantity 2.
        item(fixtures.findViewById(R.id.fixture_grid), 1).performClick();   // recessed lights
        Dialog count = ShadowDialog.getLatestDialog();
        count.findViewById(R.id.plus).performClick();
        count.findViewById(R.id.done_button).performClick();
        fixtures.findViewById(R.id.nextButton).performClick();

        Activity intro = settled();
        assertTrue(String.valueOf(intro), intro instanceof CurrentSamplingIntroActivity);
        JsonObject light = cloud.find(guid(line)).getAsJsonArray("lights").get(0).getAsJsonObject();
        assertEquals("recessedDownlight", light.get("fixtureType").getAsString());
        assertEquals(2, light.get("bulbQuantity").getAsInt());
        // The line's display name becomes the chosen fixture's label.
        assertEquals(fixtures.getString(R.string.recessed_lights), cloud.find(guid(line)).get("displayName").getAsString());

        // The negative button skips detection and leads to the manual bulb list, where position 2
        // is LED.
        intro.findViewById(R.id.negative_button).performClick();
        Activity bulbs = settled();
        assertTrue(String.valueOf(bulbs), bulbs instanceof IdentifyBulbTypeActivity);
        item(bulbs.findViewById(R.id.bulb_type_list), 2).performClick();     // LED
        bulbs.findViewById(R.id.nextButton).performClick();

        Activity hub = settled();
        assertTrue(String.valueOf(hub), hub instanceof AddDevicesSummaryActivity);
        assertEquals("led", cloud.find(guid(line)).get("bulbType").getAsString());
        // The bulb type must reach both the cloud and the app's loaded model.
        assertEquals("led", ModelUtils.findLineInCurrentStructure(guid(line)).getBulbType());
    }

    @Test
    public void lightsTheCloudRefusedAreCreatedOnceWhenTheUserTriesAgain() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, null);
        JsonObject director = device(room, line, "sativa");
        signIn();
        SetupModel.getInstance().setCurrentRoomById(guid(room));
        Activity fixtures = start(new Intent(app(), IdentifyFixturesActivity.class)
                .putExtra("EXTRA_LINE_GUID", guid(line)).putExtra("EXTRA_DEVICE_GUID", guid(director)), 1000);
        item(fixtures.findViewById(R.id.fixture_grid), 1).performClick();   // recessed lights
        ShadowDialog.getLatestDialog().findViewById(R.id.done_button).performClick();
        JsonArray lines = cloud.find(guid(room)).getAsJsonArray("lines");
        // Removing the line from the room's JSON makes the cloud refuse the new lights; it is put
        // back before the retry.
        lines.remove(line);                                                 // the cloud refuses lights on it

        fixtures.findViewById(R.id.nextButton).performClick();

        String refused = fixtures.getString(R.string.setup_fixture_create_lights_error_title);
        assertTrue(waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
            return title != null && refused.equals(title.getText().toString());
        }));
        // After a refusal the fixtures screen stays in front, with only the error dialog over it.
        assertEquals(fixtures, settled());
        lines.add(line);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        fixtures.findViewById(R.id.nextButton).performClick();
        Activity intro = showing();
        assertTrue(String.valueOf(intro), intro instanceof CurrentSamplingIntroActivity);
        // Exactly one light, so the refused attempt left nothing and the retry created its lights
        // once.
        assertEquals(1, cloud.find(guid(line)).getAsJsonArray("lights").size());
    }

    @Test
    public void doneOnTheHubOfAFinishedRoomReviewsItsDefaultScenes() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, "led", "pendant");
        device(room, line, "sativa");
        signIn();
        Activity hub = hubOf(room);
        // Set after the hub opened, so only the Done step sees the changed flag.
        SetupModel.getInstance().setAddingDirector(false);

        hub.findViewById(R.id.done_adding_switches_button).performClick();

        Activity review = settled();
        assertTrue(String.valueOf(review), review instanceof ReviewScenesActivity);
        // Scenes are created and the pager filled afterwards, so both are polled together.
        assertTrue(waitFor(() -> cloud.find(guid(room)).getAsJsonArray("scenes").size() == 3
                && ((ViewPager) review.findViewById(R.id.scene_pager)).getAdapter() != null));
        NoonSpace space = ModelUtils.findSpaceInCurrentStructure(guid(room));
        List<String> names = new ArrayList<>();
        for (NoonScene scene : space.getScenes()) {
            names.add(scene.getName());
        }
        // The default scenes must come in this order: Bright, Relax, Night.
        assertEquals(List.of("Bright", "Relax", "Night"), names);
        assertEquals(3, ((ViewPager) review.findViewById(R.id.scene_pager)).getAdapter().getCount());
    }

    @Test
    public void samplingThatEndsAfterTheUserLeftTheHubStartsNoScreen() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, "led", "pendant");
        JsonObject director = device(room, null, "sativa");   // not on the line: no sample completes
        signIn();
        assertTrue(waitFor(AppTest::viperConnected));
        Activity hub = hubOf(room);
        SetupModel.getInstance().setAddingDirector(false);
        SetupModel.getInstance().setEditingExistingRoom(true);
        List<NoonBulbDetectionResponse> detected = new ArrayList<>();
        samplingOf(room, line, detected).startCurrentSampling();
        // Done waits for the running sampling. Back then leaves the hub before the sampling ends.
        hub.findViewById(R.id.done_adding_switches_button).performClick();   // waits for the sampling
        hub.onBackPressed();
        Activity left = settled();

        assertTrue(waitFor(() -> {
            // Failure is reported again on every poll, so each retry of the sampling also fails
            // until the helper gives up and calls back.
            cloud.deviceReports(guid(director), "currentSamplingState", new com.google.gson.JsonPrimitive("failure"));
            return !detected.isEmpty();
        }, 20_000));
        // The sampling's end must not bring up a screen over the one shown after leaving.
        assertEquals(left, settled());
    }

    @Test
    public void anAreaPickedForAnOpenPlanRoomIsCreatedInsideItBeforePairing() throws Exception {
        JsonObject room = cloud.addRoom(home, "Great Room", "openPlan");
        signIn();
        Activity hub = hubOf(room);
        android.animation.ValueAnimator.setDurationScale(0); // the pairing screen pulses its circles without end

        hub.findViewById(R.id.addButton).performClick();
        Activity areas = settled();
        assertTrue(String.valueOf(areas), areas instanceof OpenPlanAreaActivity);
        // Position 1 is Kitchen Area. The new subspace must take its label as name and kitchen as
        // type, and become the current subspace.
        item(areas.findViewById(R.id.areaNameList), 1).performClick();     // Kitchen Area
        areas.findViewById(R.id.nextButton).performClick();

        assertTrue(waitFor(() -> cloud.find(guid(room)).getAsJsonArray("subspaces").size() == 1));
        Activity pairing = settled();
        assertTrue(String.valueOf(pairing), pairing instanceof AddDevicesToRoomActivity);
        JsonObject area = cloud.find(guid(room)).getAsJsonArray("subspaces").get(0).getAsJsonObject();
        assertEquals(areas.getString(R.string.kitchen_area), area.get("name").getAsString());
        assertEquals("kitchen", area.get("type").getAsString());
        assertEquals(guid(area), SetupModel.getInstance().getCurrentSubspace());
    }

    @Test
    public void theBulbDetectionScreenShowsAndSavesWhatTheSwitchDetectedThenReturnsToTheHub() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, null, "pendant");
        device(room, line, "sativa");
        signIn();
        // Set in the cloud only after sign-in; the hub below still routes as if the line lacked
        // its bulb type.
        cloud.find(guid(line)).addProperty("bulbType", "cfl");   // what the switch's samples will match
        assertTrue(waitFor(AppTest::viperConnected));
        Activity intro = hubOf(room);                                         // the line lacks its bulb type
        assertTrue(String.valueOf(intro), intro instanceof CurrentSamplingIntroActivity);

        intro.findViewById(R.id.nextButton).performClick();                   // detect them for me
        Activity sampling = settled();
        assertTrue(String.valueOf(sampling), sampling instanceof CurrentSamplingActivity);
        // Detection can take up to 30 s; next is enabled only once a bulb type is shown.
        assertTrue(waitFor(() -> sampling.findViewById(R.id.nextButton).isEnabled(), 30_000));
        assertEquals(sampling.getString(R.string.bulb_type_cfl),
                ((TextView) sampling.findViewById(R.id.bulb_type_listing)).getText().toString());
        assertEquals("cfl", ModelUtils.findLineInCurrentStructure(guid(line)).getBulbType());
        sampling.findViewById(R.id.nextButton).performClick();

        Activity hub = settled();
        assertTrue(String.valueOf(hub), hub instanceof AddDevicesSummaryActivity);
        assertEquals("cfl", cloud.find(guid(line)).get("bulbType").getAsString());
    }

    @Test
    public void anExtensionHeldNearThePhoneIsBondedByTheDirectorAndAddedToItsLine() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, null);
        device(room, line, "sativa");
        signIn();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        assertTrue(waitFor(AppTest::viperConnected));
        Activity intro = hubOf(room);                                         // one switch: any extension?
        android.animation.ValueAnimator.setDurationScale(0); // the pairing screen pulses its circles without end

        intro.findViewById(R.id.yesButton).performClick();
        // Pressing next on the screen that follows yes begins the extension pairing.
        settled().findViewById(R.id.nextButton).performClick();               // hold the extension near the phone

        Activity next = showing();                                            // bonded; the director has the new lines
        assertTrue(String.valueOf(next), next instanceof MultiwayIntroActivity);
        // Exactly one device is queued for multiway: a new elvis the director put on the existing
        // line.
        assertEquals(1, SetupModel.getInstance().getDevicesInMultiway().size());
        String extension = SetupModel.getInstance().getDevicesInMultiway().get(0);
        assertEquals("elvis", cloud.find(extension).get("type").getAsString());
        assertEquals(guid(line), ModelUtils.findDeviceInCurrentStructure(extension).getLine().getGuid());
    }

    @Test
    public void aBulbTypeChosenForALineNoLongerInTheHomeReturnsToTheHub() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        signIn();
        SetupModel.getInstance().setCurrentRoomById(guid(room));
        SetupModel.getInstance().setWiFiSsid("Home Net");
        SetupModel.getInstance().setWiFiPassword("pass-word-1");
        // The line guid is random, so it matches nothing in the home. Choosing LED must still lead
        // back to the hub.
        Activity bulbs = start(new Intent(app(), IdentifyBulbTypeActivity.class)
                .putExtra("EXTRA_LINE_GUID", UUID.randomUUID().toString()), 1000);

        item(bulbs.findViewById(R.id.bulb_type_list), 2).performClick();     // LED
        bulbs.findViewById(R.id.nextButton).performClick();

        Activity hub = settled();
        assertTrue(String.valueOf(hub), hub instanceof AddDevicesSummaryActivity);
    }

    @Test
    public void theFixturesScreenClosesWhenNoRoomIsBeingSetUp() throws Exception {
        Activity shown = signIn();

        // freshSetup left no current room, so the fixtures screen closes at once and the same
        // activity stays in front.
        assertEquals(shown, start(new Intent(app(), IdentifyFixturesActivity.class), 1000));
    }

    // ---- the rules they rest on ----

    @Test
    public void theHubSendsEachUnfinishedRoomToItsNextStep() throws Exception {
        // Four rooms, each left one step short. One sativa on a line without fixtures goes to
        // multiway intro. A sativa and an elvis sharing a line without fixtures go to fixtures
        // intro. A pendant line without a bulb type goes to sampling intro. A light with no
        // fixture type goes to fixtures intro.
        JsonObject oneSwitch = cloud.addRoom(home, "One", "custom");
        device(oneSwitch, line(oneSwitch, null), "sativa");
        JsonObject multiway = cloud.addRoom(home, "Two", "custom");
        JsonObject shared = line(multiway, null);
        device(multiway, shared, "sativa");
        device(multiway, shared, "elvis");
        JsonObject noBulbType = cloud.addRoom(home, "Three", "custom");
        device(noBulbType, line(noBulbType, null, "pendant"), "sativa");
        JsonObject noFixture = cloud.addRoom(home, "Four", "custom");
        JsonObject unnamed = line(noFixture, "led", "pendant");
        // The only light loses its fixture type, so the line has a light but no fixture for it.
        unnamed.getAsJsonArray("lights").get(0).getAsJsonObject().remove("fixtureType");
        device(noFixture, unnamed, "sativa");
        signIn();

        assertEquals(MultiwayIntroActivity.class, hubOf(oneSwitch).getClass());
        assertEquals(IdentifyFixturesIntroActivity.class, hubOf(multiway).getClass());
        assertEquals(CurrentSamplingIntroActivity.class, hubOf(noBulbType).getClass());
        assertEquals(IdentifyFixturesIntroActivity.class, hubOf(noFixture).getClass());
    }

    @Test
    public void aRoomWhoseSwitchIsGoneOnlyGoesOnToItsLine() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        line(room, null);
        signIn();
        SetupModel.getInstance().setCurrentRoomById(guid(room));              // the Wi-Fi is not known yet

        // The hub is built directly, with no Wi-Fi set and a line with no switch.
        Robolectric.buildActivity(AddDevicesSummaryActivity.class).setup();

        assertEquals(MultiwayIntroActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // It must start the multiway intro and nothing after it; a second read finds no other
        // started activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void twoCompletedSamplesEndInTheDetectedBulbType() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, null, "pendant");
        device(room, line, "sativa");
        signIn();
        cloud.find(guid(line)).addProperty("bulbType", "cfl");   // what the switch's samples will match
        List<NoonBulbDetectionResponse> detected = new ArrayList<>();

        // The helper works on the room's space and line as the app loaded them; the callback
        // collects each result list.
        CurrentSamplingHelper helper = samplingOf(room, line, detected);
        helper.startCurrentSampling();

        assertTrue(waitFor(() -> !detected.isEmpty(), 20_000));
        assertEquals("cfl", detected.get(0).getBulbType());
        // Two completed samples give cfl, and the helper must mark sampling completed.
        assertTrue(helper.getCurrentSamplingCompleted());
    }

    @Test
    public void samplingThatKeepsFailingEndsAsUnknownAfterItsRetries() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, null, "pendant");
        JsonObject director = device(room, null, "sativa");   // not on the line: no sample completes
        signIn();
        List<NoonBulbDetectionResponse> detected = new ArrayList<>();

        CurrentSamplingHelper helper = samplingOf(room, line, detected);
        helper.startCurrentSampling();

        assertTrue(waitFor(() -> {
            cloud.deviceReports(guid(director), "currentSamplingState", new com.google.gson.JsonPrimitive("failure"));
            return !detected.isEmpty();
        }, 20_000));
        // However many failures are reported, there is exactly one result, with bulb type unknown.
        assertEquals(1, detected.size());
        assertEquals("unknown", detected.get(0).getBulbType());
    }

    @Test
    public void aFailedLightsOffSampleIsTakenAgainWithTheLightsOff() throws Exception {
        JsonObject room = cloud.addRoom(home, "Den", "custom");
        JsonObject line = line(room, null, "pendant");
        JsonObject director = device(room, null, "sativa");   // not on the line: no sample completes
        signIn();
        assertTrue(waitFor(AppTest::viperConnected));
        samplingOf(room, line, new ArrayList<>()).startCurrentSampling();
        // The condition is never true, so this only waits 4 s in real time. idleFor then moves the
        // main looper 6 s forward, so the delayed sample request runs.
        waitFor(() -> false, 4000);                                                     // the line reports off
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6)); // its sample is asked for

        cloud.deviceReports(guid(director), "currentSamplingState", new com.google.gson.JsonPrimitive("failure"));

        // The failed sample must be logged as a setup event whose message is the line's guid.
        // Comparing the JsonElements compares the strings.
        assertTrue(waitFor(() -> cloud.telemetry().stream().anyMatch(t -> t.has("setup-event")
                && line.get("guid").equals(t.getAsJsonObject("setup-event").get("event_message")))));
        // During the 3 s that follow, the line must never be switched on for the repeated sample.
        assertFalse(waitFor(() -> "on".equals(cloud.find(guid(line)).get("lineState").getAsString()), 3000));
    }

    /**
     * Fails early if the app's current structure lacks the room. The helper is the shared
     * singleton, and freshSetup cleans it before each test.
     */
    private static CurrentSamplingHelper samplingOf(JsonObject room, JsonObject line,
                                                    List<NoonBulbDetectionResponse> detected) {
        NoonSpace space = ModelUtils.findSpaceInCurrentStructure(guid(room));
        assertNotNull(space);
        CurrentSamplingHelper helper = CurrentSamplingHelper.getInstance();
        helper.setSpace(space);
        helper.setLine(ModelUtils.findLine(guid(line), space));
        helper.setCompletedCallback((List<NoonBulbDetectionResponse> list) -> detected.addAll(list));
        return helper;
    }
}
