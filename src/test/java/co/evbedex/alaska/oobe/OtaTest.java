/*
 * Runs a firmware update of a room's director through OtaActivity and its OtaViewModel. The cloud
 * says the director should run 2.0, the app is signed in with the ota-setup feature on, and the
 * screen's view model is read by reflection. The update counts as done once the view model shows
 * the next button, and the cloud device must then report 2.0. A second test opens the same screen
 * for a room with no director.
 */
package co.evbedex.alaska.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.lang.reflect.Field;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.mvvm.BaseViewModelActivity;
import co.evbedex.alaska.oobe.viewmodels.OtaViewModel;

/** A firmware update of a room's director whose version is old, from start to the new version. */
public class OtaTest extends AppTest {

    @Test
    public void anOldDirectorIsUpdatedUntilItReportsTheNewVersion() throws Exception {
        String email = newUser();
        // Turns on the ota-setup feature for this user, as both tests do.
        cloud.setFeature(email, "ota-setup", true);
        String room = AddSwitchTest.setUpRoom(email);
        cloud.addLine(room, "Hall", "led");
        String director = cloud.find(room).getAsJsonArray("devices").get(0).getAsJsonObject().get("guid").getAsString();
        // The director reports type sativa and an expected version of 2.0; the test ends when the
        // cloud device's softwareVersion is 2.0.
        cloud.deviceReports(director, "type", new JsonPrimitive("sativa"));
        cloud.deviceReports(director, "expectedSoftwareVersion", new JsonPrimitive("2.0"));
        AddSwitchTest.signIn(email);
        AddSwitchTest.setUpRoom(email);
        assertTrue(waitFor(AppTest::viperConnected));

        OtaActivity ota = (OtaActivity) start(new Intent(app(), OtaActivity.class), 500);
        // viewModel is a private field of BaseViewModelActivity, so it is read by reflection. A
        // renamed field fails the test here.
        Field model = BaseViewModelActivity.class.getDeclaredField("viewModel");
        model.setAccessible(true);
        OtaViewModel progress = (OtaViewModel) model.get(ota);

        // The next button becoming visible marks the end of the update, so the remaining checks
        // run only after it.
        assertTrue(waitFor(() -> Integer.valueOf(View.VISIBLE).equals(progress.getNextButtonVisibility().get())));
        assertEquals("2.0", cloud.find(director).get("softwareVersion").getAsString());
        assertEquals(ota.getString(co.evbedex.alaska.R.string.ota_header_text_update_complete), progress.getHeaderText().get());
        // Only a lower bound of 80 is required, not a full 100.
        assertTrue(progress.getOtaProgress().get() >= 80);
    }

    @Test
    public void aRoomWithNoDirectorShowsNextAndKeepsTheScreenOpen() throws Exception {
        String email = newUser();
        cloud.setFeature(email, "ota-setup", true);
        AddSwitchTest.signIn(email);
        AddSwitchTest.setUpRoom(email);

        OtaActivity ota = (OtaActivity) start(new Intent(app(), OtaActivity.class), 500);
        // The room has no line, so there is no director to update. Clicking must show next and
        // leave the activity open.
        ota.findViewById(co.evbedex.alaska.R.id.setupNewRoom).performClick();

        assertEquals(View.VISIBLE, ota.findViewById(co.evbedex.alaska.R.id.nextButton).getVisibility());
        assertFalse(ota.isFinishing());
    }
}
