/*
 * Opens the Den's scene pager and checks two things. Moving the pager to another page makes that
 * scene active in the cloud and updates the shown scene name. A nightLight-type scene is left out
 * of the pager's positions when counting where the active scene sits.
 */
package co.evbedex.alaska.home.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.HomeScreen;
import co.evbedex.alaska.home.SceneViewPager;

public class ScenesFragmentTest extends HomeScreen {

    @Test
    public void swipingToAnotherSceneSwitchesTheRoomsActiveScene() throws Exception {
        newHome();
        JsonObject room = room("Den", "Bright", "Relax");
        String relax = guid(cloud.find(guid(room)).getAsJsonArray("scenes").get(1).getAsJsonObject());
        Activity screen = openRoom(signIn(), "Den");

        ((SceneViewPager) screen.findViewById(R.id.scene_pager)).setCurrentItem(1);

        // The cloud's active scene is checked first and the on-screen name after it, since each
        // updates on its own.
        assertTrue(waitFor(() -> relax.equals(activeScene(room))));
        assertTrue(waitFor(() -> "Relax".equals(((TextView) screen.findViewById(R.id.scene_name)).getText().toString())));
        assertEquals(1, ((SceneViewPager) screen.findViewById(R.id.scene_pager)).getCurrentItem());
    }

    @Test
    public void outsideNightLightHoursThePagerCountsPositionsWithoutTheNightLightScene() throws Exception {
        newHome();
        JsonObject room = room("Den", "Bright");
        // The scenes are now Bright, Night Light, Relax and Dim, in that order; without Night
        // Light, Relax would sit at pager position 1 instead of 2.
        cloud.addScene(guid(room), "Night Light", "nightLight", 5);
        String relax = guid(cloud.addScene(guid(room), "Relax", "default", 40));
        cloud.addScene(guid(room), "Dim", "default", 20);
        JsonObject active = new JsonObject();
        active.addProperty("guid", relax);
        // activeScene is set on the cloud record before sign-in, so the room screen opens on
        // Relax.
        cloud.find(guid(room)).add("activeScene", active);

        Activity screen = openRoom(signIn(), "Den");

        // Position 1 rather than 2 shows the nightLight scene is left out: Bright is 0, Relax is
        // 1, Dim is 2.
        assertEquals(1, ((SceneViewPager) screen.findViewById(R.id.scene_pager)).getCurrentItem());
        assertEquals("Relax", ((TextView) screen.findViewById(R.id.scene_name)).getText().toString());
    }
}
