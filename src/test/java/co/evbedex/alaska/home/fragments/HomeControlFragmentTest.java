package co.evbedex.alaska.home.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.HomeScreen;

public class HomeControlFragmentTest extends HomeScreen {

    private static JsonObject roomScene(JsonObject room, int index) {
        return cloud.find(guid(room)).getAsJsonArray("scenes").get(index).getAsJsonObject();
    }

    @Test
    public void applyingAWholeHomeSceneOfTwoRoomsSetsBothRoomsScenes() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright", "Relax");
        JsonObject hall = room("Hall", "Bright", "Dim");
        JsonArray spaces = new JsonArray();
        for (JsonObject[] pick : new JsonObject[][]{{den, roomScene(den, 1)}, {hall, roomScene(hall, 1)}}) {
            JsonObject s = new JsonObject();
            s.addProperty("space", guid(pick[0]));
            s.addProperty("scene", guid(pick[1]));
            spaces.add(s);
        }
        cloud.addWholeHomeScene(guid(home), "Evening", spaces);
        Activity screen = signIn();
        screen.findViewById(R.id.main_home).performClick();
        View decor = screen.getWindow().getDecorView();
        assertTrue(waitFor(() -> withText(decor, "Evening") != null));

        withText(decor, "Evening").performClick();

        assertTrue(waitFor(() -> guid(roomScene(den, 1)).equals(activeScene(den))
                && guid(roomScene(hall, 1)).equals(activeScene(hall))));
        assertTrue(cloud.find(guid(den)).get("lightsOn").getAsBoolean());
        assertTrue(cloud.find(guid(hall)).get("lightsOn").getAsBoolean());
    }
}
