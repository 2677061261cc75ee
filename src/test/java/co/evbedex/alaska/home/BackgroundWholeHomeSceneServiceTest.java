/*
 * Signing in to a home with rooms but no whole-home scenes must start
 * BackgroundWholeHomeSceneService. Running it must then create Welcome Home and Away in the cloud
 * and in the app's model. Robolectric only records a started service, so the test takes the
 * recorded intent and drives the service's lifecycle itself.
 */
package co.evbedex.alaska.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonStructure;

public class BackgroundWholeHomeSceneServiceTest extends HomeScreen {

    @Test
    public void aHomeWithoutWholeHomeScenesGetsWelcomeHomeAndAway() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright", "Relax");
        room("Hall", "Bright");
        signIn();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundWholeHomeSceneService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes no flags and start id 1, as for the first start of this
        // service.
        Robolectric.buildService(BackgroundWholeHomeSceneService.class, started).create().startCommand(0, 1);

        JsonArray scenes = cloud.find(guid(home)).getAsJsonArray("scenes");
        // The scenes array is taken once and polled, so this passes only if the new scenes are
        // added to that same array object; the model must also hold two scenes for the current
        // structure.
        assertTrue(waitFor(() -> scenes.size() == 2 && NoonModelService.getInstance().getModel() != null
                && structure().getScenes().size() == 2));
        JsonObject welcome = scenes.get(0).getAsJsonObject();
        JsonObject away = scenes.get(1).getAsJsonObject();
        assertEquals("Welcome Home", welcome.get("name").getAsString());
        assertEquals("Away", away.get("name").getAsString());
        // Both rooms made above are control spaces of Welcome Home, and its first space is the
        // Den; Away's first space is set to all off.
        assertEquals(2, welcome.getAsJsonArray("controlSpaces").size());
        assertEquals(guid(den), welcome.getAsJsonArray("spaces").get(0).getAsJsonObject().get("spaceGuid").getAsString());
        assertTrue(away.getAsJsonArray("spaces").get(0).getAsJsonObject().get("allOff").getAsBoolean());
        assertEquals("Welcome Home", structure().getScenes().get(0).getName());
    }

    /**
     * The structure the app currently shows, read from the model service with the application
     * context.
     */
    private NoonStructure structure() {
        return NoonModelService.getInstance().getCurrentStructure(app());
    }
}
