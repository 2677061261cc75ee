/*
 * Drives WholeHomeSceneEditActivity and checks what the app sends to the cloud: the scene's name,
 * its control spaces, and for each room either a scene guid or allOff. A scene comes in one of two
 * ways: as a NoonWholeHomeScene object in the intent, or as the guid of a scene the cloud already
 * holds together with an edit flag. The cloud stores room entries with the keys "space" and
 * "scene", while the app sends "spaceGuid" and "sceneGuid", as the checks read. The room list is a
 * RecyclerView laid out by hand before its rows are searched.
 */
package co.evbedex.alaska.home.WholeHomeControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.HomeScreen;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.model.NoonWholeHomeSceneControlSpace;
import co.evbedex.alaska.model.NoonWholeHomeSceneSpace;

public class WholeHomeSceneEditActivityTest extends HomeScreen {

    /**
     * One room entry of a whole-home scene, built from the cloud JSON of a room and one of its
     * scenes; allOff is a Boolean, so a caller may pass null.
     */
    private static NoonWholeHomeSceneSpace space(JsonObject room, JsonObject scene, Boolean allOff) {
        NoonWholeHomeSceneSpace s = new NoonWholeHomeSceneSpace();
        s.setSpaceGuid(guid(room));
        s.setSceneGuid(guid(scene));
        s.setAllOff(allOff);
        return s;
    }

    @Test
    public void aNewSceneIsSentWithItsDirectorsAndEachRoomsSceneOrAllOffAlone() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright", "Relax");
        JsonObject hall = room("Hall", "Bright");
        // Relax is the Den's second scene, so a choice other than the first is visible in what is
        // sent.
        JsonObject relax = cloud.find(guid(den)).getAsJsonArray("scenes").get(1).getAsJsonObject();
        JsonObject hallBright = cloud.find(guid(hall)).getAsJsonArray("scenes").get(0).getAsJsonObject();
        signIn();
        NoonWholeHomeScene scene = new NoonWholeHomeScene();
        scene.setName("Evening");
        NoonWholeHomeSceneControlSpace director = new NoonWholeHomeSceneControlSpace();
        // The Hall is the scene's only control space.
        director.setGuid(guid(hall));
        scene.setControlSpaces(new ArrayList<>(Arrays.asList(director)));
        // the hall is all off: its scene guid, though set, is not sent
        scene.setSpaces(new ArrayList<>(Arrays.asList(space(den, relax, false), space(hall, hallBright, true))));

        // The scene object goes in the intent under EXTRA_WHOLE_HOME_SCENE, and Done is pressed as
        // soon as the screen settles, with no edits.
        start(new Intent(app(), WholeHomeSceneEditActivity.class).putExtra("EXTRA_WHOLE_HOME_SCENE", scene), 1000)
                .findViewById(R.id.done_button).performClick();

        JsonArray stored = cloud.find(guid(home)).getAsJsonArray("scenes");
        // The home's scenes array is taken before the wait and polled, so this passes only if the
        // new scene is added to that same array object.
        assertTrue(waitFor(() -> stored.size() == 1));
        JsonObject evening = stored.get(0).getAsJsonObject();
        assertEquals("Evening", evening.get("name").getAsString());
        assertEquals(1, evening.getAsJsonArray("controlSpaces").size());
        assertEquals(guid(hall), guid(evening.getAsJsonArray("controlSpaces").get(0).getAsJsonObject()));
        JsonObject first = evening.getAsJsonArray("spaces").get(0).getAsJsonObject();
        JsonObject second = evening.getAsJsonArray("spaces").get(1).getAsJsonObject();
        assertEquals(guid(relax), first.get("sceneGuid").getAsString());
        // For a room with a scene, allOff may be either absent or false; both pass.
        assertFalse(first.has("allOff") && first.get("allOff").getAsBoolean());
        assertTrue(second.get("allOff").getAsBoolean());
        // For the all-off Hall, sceneGuid must be absent or JSON null, although hallBright was set
        // on its entry.
        assertTrue(second.get("sceneGuid") == null || second.get("sceneGuid").isJsonNull());
    }

    /**
     * Measures and lays the list out at 1080 by 1920 so that RecyclerView creates its visible
     * rows; without a layout pass getChildCount is 0. Returns the first row whose views show the
     * text, and fails otherwise.
     */
    private static View row(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void changingOneRoomsSceneKeepsTheOtherRoomsScene() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright", "Relax");
        JsonObject hall = room("Hall", "Bright");
        JsonObject relax = cloud.find(guid(den)).getAsJsonArray("scenes").get(1).getAsJsonObject();
        String hallBright = guid(cloud.find(guid(hall)).getAsJsonArray("scenes").get(0).getAsJsonObject());
        JsonArray spaces = new JsonArray();
        // Each room gets its first scene, Bright, under the keys "space" and "scene", with no
        // allOff key.
        for (JsonObject r : new JsonObject[]{den, hall}) {
            JsonObject s = new JsonObject();
            s.addProperty("space", guid(r));
            s.add("scene", cloud.find(guid(r)).getAsJsonArray("scenes").get(0).getAsJsonObject().get("guid"));
            spaces.add(s);
        }
        JsonObject evening = cloud.addWholeHomeScene(guid(home), "Evening", spaces);
        signIn();

        Activity edit = start(new Intent(app(), WholeHomeSceneEditActivity.class)
                .putExtra("EXTRA_WHOLE_HOME_SCENE_GUID", guid(evening))
                .putExtra("EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE", true), 1000);
        // The Den row's container opens the scene picker; Relax is chosen and saved, which returns
        // to the edit screen, where Done sends the scene.
        row(edit, "Den").findViewById(R.id.container).performClick();
        Activity pick = start(null, 1000);
        row(pick, "Relax").performClick();
        pick.findViewById(R.id.save_button).performClick();
        start(null, 1000).findViewById(R.id.done_button).performClick();

        // Only the first entry, the Den, should change to Relax; the Hall entry must keep Bright
        // and stay not all off.
        assertTrue(waitFor(() -> guid(relax).equals(cloud.find(guid(evening)).getAsJsonArray("spaces").get(0)
                .getAsJsonObject().get("sceneGuid").getAsString())));
        JsonObject untouched = cloud.find(guid(evening)).getAsJsonArray("spaces").get(1).getAsJsonObject();
        assertEquals(hallBright, untouched.get("sceneGuid").getAsString());
        assertFalse(untouched.has("allOff") && untouched.get("allOff").getAsBoolean());
    }

    @Test
    public void aSceneWhoseRoomWasRemovedOpensAndKeepsARoomsSceneThatIsNotAllOff() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright", "Relax");
        JsonObject hall = room("Hall", "Bright");
        String relax = guid(cloud.find(guid(den)).getAsJsonArray("scenes").get(1).getAsJsonObject());
        JsonArray spaces = new JsonArray();
        JsonObject s = new JsonObject();
        s.addProperty("space", guid(den));
        s.addProperty("scene", relax);
        // The Den entry carries allOff false explicitly, while the Hall entry below has no allOff
        // key.
        s.addProperty("allOff", false);
        spaces.add(s);
        JsonObject gone = new JsonObject();
        gone.addProperty("space", guid(hall));
        gone.add("scene", cloud.find(guid(hall)).getAsJsonArray("scenes").get(0).getAsJsonObject().get("guid"));
        spaces.add(gone);
        JsonObject evening = cloud.addWholeHomeScene(guid(home), "Evening", spaces);
        // the hall has been removed from the home since
        cloud.find(guid(home)).getAsJsonArray("spaces").remove(cloud.find(guid(hall)));
        signIn();

        Activity edit = start(new Intent(app(), WholeHomeSceneEditActivity.class)
                .putExtra("EXTRA_WHOLE_HOME_SCENE_GUID", guid(evening))
                .putExtra("EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE", true), 1000);
        row(edit, "Den");
        // The spaces array is kept by reference, so the wait below sees the cloud replace it and
        // compares by identity, not by content.
        JsonArray stored = cloud.find(guid(evening)).getAsJsonArray("spaces");
        edit.findViewById(R.id.done_button).performClick();

        // the cloud replaces the scene's spaces with those the app sends
        assertTrue(waitFor(() -> cloud.find(guid(evening)).getAsJsonArray("spaces") != stored));
        // The Den is the first entry sent; its sceneGuid is compared as a JsonPrimitive, so it
        // must be exactly Relax's guid, and allOff must not be true.
        JsonObject sent = cloud.find(guid(evening)).getAsJsonArray("spaces").get(0).getAsJsonObject();
        assertEquals(guid(den), sent.get("spaceGuid").getAsString());
        assertEquals(new JsonPrimitive(relax), sent.get("sceneGuid"));
        assertFalse(sent.has("allOff") && sent.get("allOff").getAsBoolean());
    }
}
