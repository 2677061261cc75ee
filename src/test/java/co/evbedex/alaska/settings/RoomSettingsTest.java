/*
 * Tests the room, line and device settings screens against the shared cloud object. Each test
 * shapes a new user's home JSON first, signs in, waits for the app's model to hold the room's
 * lines and then opens a screen. Afterwards it checks both the cloud record and the model through
 * ModelUtils. Helpers are usually chained as roomWithLine, then signIn, then modelHasLines or
 * roomSettings. The later tests cover room order and its stored text form, removing a director or
 * an extension, which rows show for a director's capabilities, and a line screen that outlives its
 * line.
 */
package co.evbedex.alaska.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonPreference;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.settings.homeControl.DirectorWholeHomeScensAccessSettingsActivity;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.RoomIcon;

/** Room, line and device settings against the cloud stand-in. */
public class RoomSettingsTest extends AppTest {

    /**
     * Unlike AccountSettingsTest.signIn, this does not wait for or check the home grid; it returns
     * whatever showing() gives right after the login click.
     */
    static Activity signIn(String email) throws Exception {
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        return showing();
    }

    /** A signed-in user whose home's one room (Kitchen) has a line on a master switch; returns the room. */
    static JsonObject roomWithLine(String email) throws Exception {
        // Callers read lines and devices from this same object after addLine, so they rely on it
        // being the record addLine changes.
        JsonObject room = cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject();
        cloud.addLine(room.get("guid").getAsString(), "Ceiling", "incandescent");
        return room;
    }

    static Dialog latestDialog() throws Exception {
        // Both conditions are checked because an older, dismissed dialog can still be the latest
        // one.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** The app's model holds the room's lines (a first, lighter model query may come without them). */
    static void modelHasLines(String spaceGuid) throws Exception {
        // All three checks are repeated inside the wait because, while the model loads, the space
        // can be missing, have null lines or have an empty list.
        assertTrue(waitFor(() -> ModelUtils.findSpaceInCurrentStructure(spaceGuid) != null
                && ModelUtils.findSpaceInCurrentStructure(spaceGuid).getLines() != null
                && !ModelUtils.findSpaceInCurrentStructure(spaceGuid).getLines().isEmpty()));
    }

    static Activity roomSettings(String spaceGuid) throws Exception {
        modelHasLines(spaceGuid);
        // The room's guid goes in as extra_space_guid, and the screen opens only after the model
        // holds its lines.
        return start(new Intent(app(), RoomSettingsActivity.class).putExtra("extra_space_guid", spaceGuid), 3000);
    }

    @Test
    public void aRenamedRoomKeepsItsNewNameInTheCloudAndTheModel() throws Exception {
        String email = newUser();
        String room = roomWithLine(email).get("guid").getAsString();
        signIn(email);
        RoomSettingsActivity settings = (RoomSettingsActivity) roomSettings(room);

        // The rename dialog is opened by calling the handler directly with a null argument.
        settings.displayRoomNameDialog(null);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.text_input)).setText("Pantry");
        dialog.findViewById(R.id.positive_button).performClick();

        // The name is waited for separately in the cloud and in the model, since either can lag
        // behind the click.
        assertTrue(waitFor(() -> "Pantry".equals(cloud.find(room).get("name").getAsString())));
        assertTrue(waitFor(() -> "Pantry".equals(ModelUtils.findSpace(room).getName())));
    }

    @Test
    public void anIconPickedForTheRoomIsStored() throws Exception {
        String email = newUser();
        String room = roomWithLine(email).get("guid").getAsString();
        signIn(email);
        roomSettings(room).findViewById(R.id.room_icon_border).performClick();
        Activity choose = showing();
        assertTrue(String.valueOf(choose), choose instanceof ChooseIconActivity);
        RecyclerView icons = choose.findViewById(R.id.iconList);
        icons.measure(0, 0);
        // Measuring and laying out the list with a 1000 by 4000 area creates its view holders;
        // without that, findViewHolderForAdapterPosition would return null.
        icons.layout(0, 0, 1000, 4000);
        icons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.icon).performClick();

        // The expected icon is the second value of RoomIcon once ADD_ROOM is left out, matching
        // position 1 in the list.
        String chosen = java.util.Arrays.stream(RoomIcon.values()).filter(i -> i != RoomIcon.ADD_ROOM)
                .skip(1).findFirst().get().getApiName();
        assertTrue(showing() instanceof RoomSettingsActivity);
        assertTrue(waitFor(() -> cloud.find(room).has("icon") && chosen.equals(cloud.find(room).get("icon").getAsString())));
        assertEquals(chosen, ModelUtils.findSpace(room).getIcon());
    }

    @Test
    public void aBulbTypeChosenForALineIsSaved() throws Exception {
        String email = newUser();
        JsonObject room = roomWithLine(email);
        String space = room.get("guid").getAsString();
        JsonObject device = room.getAsJsonArray("devices").get(0).getAsJsonObject();
        // The device is given a dimmable capability before sign-in. The bulb screen then saves
        // elv, unlike the later test whose switch has no dimming info.
        device.add("base", JsonParser.parseString("{\"capabilities\":{\"dimming\":\"dimmable\"}}"));
        String line = room.getAsJsonArray("lines").get(0).getAsJsonObject().get("guid").getAsString();
        signIn(email);
        modelHasLines(space);
        Activity lineSettings = start(new Intent(app(), LineSettingsActivity.class).putExtra("extra_space_guid", space)
                .putExtra("extra_line_guid", line).putExtra("EXTRA_DEVICE_GUID", device.get("guid").getAsString()), 3000);
        lineSettings.findViewById(R.id.bulb).performClick();
        Activity bulbs = showing();
        assertTrue(String.valueOf(bulbs), bulbs instanceof BulbTypeSettingsActivity);

        bulbs.findViewById(R.id.bulb_elv).performClick();
        // Going back is what ends the choice; the cloud line and the model line must then both
        // show "elv".
        bulbs.onBackPressed();

        assertTrue(waitFor(() -> "elv".equals(cloud.find(line).get("bulbType").getAsString())));
        assertTrue(waitFor(() -> "elv".equals(ModelUtils.findLine(line, ModelUtils.findSpace(space)).getBulbType())));
        showing().finish(); // the line screen stops watching the model before the next test's sign-in
        showing();
    }

    @Test
    public void reorderedRoomsAreSavedInTheNewOrder() throws Exception {
        String email = newUser();
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        String second = cloud.addRoom(home, "Hall", "hallway").get("guid").getAsString();
        signIn(email);
        Activity rooms = start(new Intent(app(), AllRoomsSettingsActivity.class), 3000);
        BaseSettingsListAdapter<?> adapter = (BaseSettingsListAdapter<?>)
                ((RecyclerView) rooms.findViewById(R.id.rooms_recycler_view)).getAdapter();

        // Moving row 1 to row 0 puts Hall before Kitchen. The order is saved only after the
        // snackbar's action is clicked.
        adapter.onItemReordered(1, 0);
        adapter.onFinishReorder();
        assertTrue(waitFor(() -> rooms.getWindow().getDecorView().findViewById(R.id.snackbar_action) != null));
        rooms.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();

        JsonArray stored = cloud.find(home).getAsJsonArray("spaces");
        assertTrue(waitFor(() -> second.equals(stored.get(0).getAsJsonObject().get("guid").getAsString())));
        // Hall must end up first both in the cloud home's spaces and in the model's current
        // structure.
        assertTrue(waitFor(() -> second.equals(NoonModelService.getInstance().getCurrentStructure().getSpaces().get(0).getGuid())));
    }

    @Test
    public void theRoomOrderIsWrittenAndReadInTheStoredFormat() throws Exception {
        String email = newUser();
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        String kitchen = cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
        String hall = cloud.addRoom(home, "Hall", "hallway").get("guid").getAsString();
        signIn(email);
        NoonModelService models = NoonModelService.getInstance();
        // Any existing space-order preference is replaced by this object, which starts as an empty
        // map, so its value can be read back after alterSpaceOrder.
        NoonPreference order = new NoonPreference();
        order.setKey("space-order");
        order.setValue("{}");
        // The model may have no preference list at all after sign-in.
        if (models.getModel().getPreferences() == null) {
            models.getModel().setPreferences(new java.util.ArrayList<>());
        }
        models.getModel().getPreferences().removeIf(p -> "space-order".equals(p.getKey()));
        models.getModel().getPreferences().add(order);

        models.alterSpaceOrder(home, new java.util.ArrayList<>(java.util.Arrays.asList(
                ModelUtils.findSpace(hall), ModelUtils.findSpace(kitchen))));
        // The format is the home uuid followed by the room uuids in brackets, in the new order.
        // For example, home H with rooms A then B gives #uuid "H" (#uuid "A" #uuid "B").
        assertEquals("#uuid \"" + home + "\" (#uuid \"" + hall + "\" #uuid \"" + kitchen + "\")", order.getValue());

        // another home's entry is ignored, an unknown room skipped, a room left out keeps its place after the rest
        order.setValue("{#uuid \"other\" (#uuid \"x\"), #uuid \"" + home + "\" (#uuid \"gone\" #uuid \"" + hall + "\")}");
        // Tracing the value: the "other" entry is passed over, "gone" matches no room, hall takes
        // first place, and kitchen, missing from the list, comes after it, which gives hall then
        // kitchen.
        models.orderSpaces(home);
        assertEquals(java.util.Arrays.asList(hall, kitchen), models.getCurrentStructure().getSpaces().stream()
                .map(NoonSpace::getGuid).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void removingTheRoomsDirectorDeletesTheRoom() throws Exception {
        String email = newUser();
        String room = roomWithLine(email).get("guid").getAsString();
        signIn(email);
        RoomSettingsActivity settings = (RoomSettingsActivity) roomSettings(room);
        RecyclerView lines = settings.findViewById(R.id.recycler_view);
        lines.measure(0, 0);
        // The same layout step as in the icon test, so that row 0's view holder exists.
        lines.layout(0, 0, 1000, 4000);

        ((BaseSettingsListAdapter<?>) lines.getAdapter())
                .getOnMenuItemClickListener(
                        (SettingsItemViewHolder) lines.findViewHolderForAdapterPosition(0), 0)
                .onMenuItemClick(new RoboMenuItem(R.id.remove));
        latestDialog().findViewById(R.id.negative_button).performClick(); // "Remove"

        // Removing the director on the room's only line must make the room disappear from both the
        // cloud and the model.
        assertTrue(waitFor(() -> cloud.find(room) == null));
        assertTrue(waitFor(() -> ModelUtils.findSpace(room) == null));
    }

    @Test
    public void removingAnExtensionWaitsForTheDirectorsNewLinesThenShowsTheResetInstructions() throws Exception {
        String email = newUser();
        String room = roomWithLine(email).get("guid").getAsString();
        // Hall gets its own device, which is then turned into a non-master "elvis" extension
        // before sign-in.
        String hall = cloud.addLine(room, "Hall", "led").get("guid").getAsString();
        JsonObject extension = cloud.find(room).getAsJsonArray("devices").get(1).getAsJsonObject(); // alone on Hall
        extension.addProperty("type", "elvis");
        extension.addProperty("isMaster", false);
        signIn(email);
        RoomSettingsActivity settings = (RoomSettingsActivity) roomSettings(room);
        // The test waits for viperConnected before touching the menu.
        assertTrue(waitFor(AppTest::viperConnected));
        RecyclerView lines = settings.findViewById(R.id.recycler_view);
        lines.measure(0, 0);
        lines.layout(0, 0, 1000, 4000);
        BaseSettingsListAdapter<NoonLine> adapter = (BaseSettingsListAdapter<NoonLine>) lines.getAdapter();
        // The row is found from the model's line object, since the adapter's order need not match
        // the order in which lines were added.
        int row = adapter.getItems().indexOf(ModelUtils.findLine(hall, ModelUtils.findSpace(room)));

        adapter.getOnMenuItemClickListener((SettingsItemViewHolder) lines.findViewHolderForAdapterPosition(row), row)
                .onMenuItemClick(new RoboMenuItem(R.id.remove));
        latestDialog().findViewById(R.id.negative_button).performClick(); // "Remove"
        // The dialog that shows right after the confirmation must close by itself. The next dialog
        // must then carry the extension message, and the extension must be gone from the cloud.
        Dialog removing = latestDialog();

        assertTrue(waitFor(() -> !removing.isShowing()));
        assertEquals(settings.getString(R.string.switch_removed_extension_msg),
                ((TextView) latestDialog().findViewById(R.id.message)).getText().toString());
        assertNull(cloud.find(extension.get("guid").getAsString()));
    }

    // ---- rules: which rows show for which device capabilities ----

    private Activity lineSettingsForDirector(Long wholeHomeScenes) throws Exception {
        String email = newUser();
        JsonObject room = roomWithLine(email);
        JsonObject device = room.getAsJsonArray("devices").get(0).getAsJsonObject();
        if (wholeHomeScenes != null) {
            device.add("capabilities", JsonParser.parseString("{\"wholeHomeScenes\":" + wholeHomeScenes + "}"));
        }
        signIn(email);
        modelHasLines(room.get("guid").getAsString());
        return start(new Intent(app(), LineSettingsActivity.class)
                .putExtra("extra_space_guid", room.get("guid").getAsString())
                .putExtra("extra_line_guid", room.getAsJsonArray("lines").get(0).getAsJsonObject().get("guid").getAsString())
                .putExtra("EXTRA_DEVICE_GUID", device.get("guid").getAsString()), 3000);
    }

    @Test
    public void aDirectorWithWholeHomeScenesOpensItsAccessSettings() throws Exception {
        Activity line = lineSettingsForDirector(1L);
        // With the capability, the whole-home row shows, and clicking it opens the access settings
        // screen.
        assertEquals(View.VISIBLE, line.findViewById(R.id.whole_home_access).getVisibility());

        line.findViewById(R.id.whole_home_access).performClick();

        assertTrue(String.valueOf(showing()), showing() instanceof DirectorWholeHomeScensAccessSettingsActivity);
    }

    @Test
    public void aDirectorWithoutTheCapabilityAsksForAnUpdateInstead() throws Exception {
        Activity line = lineSettingsForDirector(null);
        SettingsItemView access = line.findViewById(R.id.whole_home_access);
        // Without the capability, the row's description is visible. Clicking the row shows a
        // dialog, and the line screen stays in front.
        assertEquals(View.VISIBLE, access.mDescription.getVisibility());

        access.performClick();

        assertNotNull(latestDialog());
        assertTrue(showing() instanceof LineSettingsActivity);
        line.finish();
        showing();
    }

    @Test
    public void leavingTheBulbTypeOfALineWhoseSwitchHasNoDimmingInfoClosesTheScreen() throws Exception {
        String email = newUser();
        JsonObject room = roomWithLine(email);
        String space = room.get("guid").getAsString();
        signIn(email);
        modelHasLines(space);
        Activity bulbs = start(new Intent(app(), BulbTypeSettingsActivity.class).putExtra("extra_space_guid", space)
                .putExtra("extra_line_guid", room.getAsJsonArray("lines").get(0).getAsJsonObject().get("guid").getAsString())
                .putExtra("EXTRA_DEVICE_GUID", room.getAsJsonArray("devices").get(0).getAsJsonObject().get("guid").getAsString()), 3000);

        // This device has no base capabilities. Picking elv and going back must simply finish the
        // screen.
        bulbs.findViewById(R.id.bulb_elv).performClick();
        bulbs.onBackPressed();

        assertTrue(bulbs.isFinishing());
    }

    @Test
    public void theLineScreenResumesAfterItsLineWasRemovedElsewhere() throws Exception {
        String email = newUser();
        JsonObject room = roomWithLine(email);
        String space = room.get("guid").getAsString();
        String line = room.getAsJsonArray("lines").get(0).getAsJsonObject().get("guid").getAsString();
        signIn(email);
        modelHasLines(space);
        Activity lineSettings = start(new Intent(app(), LineSettingsActivity.class).putExtra("extra_space_guid", space)
                .putExtra("extra_line_guid", line)
                .putExtra("EXTRA_DEVICE_GUID", room.getAsJsonArray("devices").get(0).getAsJsonObject().get("guid").getAsString()), 3000);
        // The line is deleted from the model behind the open screen. Opening and finishing the
        // account settings then makes the line screen resume without its line, and it must come
        // back to the front.
        NoonModelService.getInstance().deleteLine(space, line);
        showing();

        start(new Intent(app(), AccountSettingsActivity.class), 1000).finish();

        assertEquals(lineSettings, showing());
        lineSettings.finish(); // the line screen stops watching the model before the next test's sign-in
        showing();
    }
}
