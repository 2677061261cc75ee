/*
 * Walks a room's scene list end to end: opens the Den, goes to SceneSelectionActivity, creates a
 * scene in SceneActivity, then reopens and renames it. After each save the test checks the cloud
 * record and the app's model. The editor finishes only once the room's device reports the new
 * scene list, which the test plays through the cloud and which reaches the app over the viper
 * websocket.
 */
package co.evbedex.alaska.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.settings.SettingsItemView;
import co.evbedex.alaska.utils.ModelUtils;

public class SceneSelectionActivityTest extends HomeScreen {

    @Test
    public void aSceneTheUserNamesIsAddedToTheRoomsListAndRenamedThere() throws Exception {
        newHome();
        JsonObject room = room("Den", "Bright");
        // The room's only line, taken from the cloud so its lineState can be polled after the
        // switch is flipped.
        JsonObject line = cloud.find(guid(room)).getAsJsonArray("lines").get(0).getAsJsonObject();
        Activity screen = openRoom(signIn(), "Den");
        screen.findViewById(R.id.edit).performClick();
        Activity list = start(null, 1000);
        assertTrue(String.valueOf(list), list instanceof SceneSelectionActivity);

        list.findViewById(R.id.add_scene).performClick();
        Activity editor = start(null, 1000);
        assertTrue(String.valueOf(editor), editor instanceof SceneActivity);
        CompoundButton lineSwitch = editor.findViewById(R.id.line_level_switch);
        // The switch is pressed and then clicked, as a touch would do.
        lineSwitch.setPressed(true);
        lineSwitch.performClick();
        // Flipping the switch while editing turns the line on in the cloud.
        assertTrue(waitFor(() -> "on".equals(line.get("lineState").getAsString())));
        editor.findViewById(R.id.scene_name_text_view).performClick();
        ((EditText) editor.findViewById(R.id.edit_scene_name_field)).setText("Reading");
        editor.findViewById(R.id.update_name_button).performClick();
        editor.findViewById(R.id.save_button).performClick();

        assertTrue(waitFor(() -> named(cloud.find(guid(room)), "Reading") != null));
        // The device reports are pushed over the viper websocket, so the test waits for it to be
        // open before sending them.
        assertTrue(waitFor(AppTest::viperConnected));
        // the room's switch takes the new scene list and says so
        String director = guid(cloud.find(guid(room)).getAsJsonArray("devices").get(0).getAsJsonObject());
        // The director is the room's first device; it reports equal expected and actual scene-list
        // guids, and the editor is expected to finish only after that, as the wait below checks.
        cloud.deviceReports(director, "expectedScenesGuid", new JsonPrimitive("scenes-2"));
        cloud.deviceReports(director, "actualScenesGuid", new JsonPrimitive("scenes-2"));
        assertTrue(waitFor(editor::isFinishing));
        // When the editor finishes, start hands its result to the list and resumes it, so the list
        // must be showing again.
        assertEquals(list, start(null, 1000));
        String stored = named(cloud.find(guid(room)), "Reading").get("guid").getAsString();
        boolean listed = false;
        for (NoonScene scene : ModelUtils.findSpace(guid(room), NoonModelService.getInstance().getModel()).getScenes()) {
            // The model must list the new scene under the guid the cloud stored, not only by name.
            listed |= "Reading".equals(scene.getName()) && stored.equals(scene.getGuid());
        }
        assertTrue(listed);

        // the user opens the scene again, renames it and saves: the reply is read, the result handed back
        View row = withText(list.getWindow().getDecorView(), "Reading");
        // withText finds the TextView; walking up its parents reaches the SettingsItemView row
        // that takes the click.
        while (!(row instanceof SettingsItemView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity edit = start(null, 1000);
        edit.findViewById(R.id.scene_name_text_view).performClick();
        ((EditText) edit.findViewById(R.id.edit_scene_name_field)).setText("Study");
        edit.findViewById(R.id.update_name_button).performClick();
        edit.findViewById(R.id.save_button).performClick();
        // The result code and the scene guid in key_active_scene_guid are read from the shadow
        // while the editor is still waiting for the device.
        assertTrue(waitFor(() -> shadowOf(edit).getResultCode() == SceneActivity.RESULT_CODE_UPDATE_SCENE));
        assertEquals(stored, shadowOf(edit).getResultIntent().getStringExtra("key_active_scene_guid"));
        assertEquals("Study", cloud.find(stored).get("name").getAsString());
        // A new list guid, different from scenes-2, so the app sees a list change again.
        cloud.deviceReports(director, "expectedScenesGuid", new JsonPrimitive("scenes-3"));
        cloud.deviceReports(director, "actualScenesGuid", new JsonPrimitive("scenes-3"));
        assertTrue(waitFor(edit::isFinishing));
    }

    @Test
    public void aRestoredSceneListClosesWithoutCrashing() {
        // create(new Bundle()) passes a saved state, as Android does on a restore; the list must
        // finish in onCreate, and destroy must then run without an exception.
        ActivityController<SceneSelectionActivity> restored = Robolectric.buildActivity(SceneSelectionActivity.class,
                new Intent(app(), SceneSelectionActivity.class)).create(new Bundle());
        assertTrue(restored.get().isFinishing());

        restored.destroy();
    }

    /**
     * Returns the first scene in the space's "scenes" array with this name, or null when none
     * matches.
     */
    private static JsonObject named(JsonObject space, String name) {
        for (JsonElement scene : space.getAsJsonArray("scenes")) {
            if (name.equals(scene.getAsJsonObject().get("name").getAsString())) {
                return scene.getAsJsonObject();
            }
        }
        return null;
    }
}
