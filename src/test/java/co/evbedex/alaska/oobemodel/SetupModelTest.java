/*
 * Tests SetupModel, the setup flow's singleton state, directly rather than through screens. The
 * first test builds a one-home model from JSON, makes it current in NoonModelService and then
 * calls initInstance, so setCurrentRoomById looks rooms up in that home. The second test checks
 * how setWiFiSsid treats quotes around a network name.
 */
package co.evbedex.alaska.oobemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonModel;

/** The setup flow's state: the room being set up, the Wi-Fi name, whether a Room Director may be added. */
public class SetupModelTest extends AppTest {

    @Test
    public void theRoomToSetUpComesFromTheCurrentHome() {
        // Room s1 (Kitchen) has one device and s2 (Hall) has none; the director checks below
        // depend on that difference.
        NoonModel model = new Gson().fromJson("{\"leases\":[{\"structure\":{\"guid\":\"h1\",\"spaces\":["
                + "{\"guid\":\"s1\",\"name\":\"Kitchen\",\"type\":\"kitchen\",\"devices\":[{\"guid\":\"d1\"}]},"
                + "{\"guid\":\"s2\",\"name\":\"Hall\",\"type\":\"hallway\",\"devices\":[]}]}}]}", NoonModel.class);
        NoonModelService.getInstance().alterLeases(new ArrayList<>(model.getLeases()));
        NoonModelService.getInstance().setCurrentStructure("h1", app());
        // initInstance is called only after h1 is made the current home.
        SetupModel.initInstance();
        SetupModel setup = SetupModel.getInstance();
        // The origin class is set here only to show that choosing a room clears it.
        setup.setOriginActivityClass(Object.class);

        setup.setCurrentRoomById("s2");
        assertEquals("Hall", setup.getCurrentRoom().getName());
        assertEquals("hallway", setup.getCurrentRoom().getType());
        assertEquals("s2", setup.getCurrentRoom().getUuid());
        assertNull(setup.getOriginActivityClass());

        // A room with no switch yet takes a Room Director; one that has a switch needs the multiple.rds feature.
        setup.setAddingDirector(true);
        assertTrue(setup.isAddingDirector());
        setup.setCurrentRoomById("s1");
        // With multiple.rds not enabled in this test, moving to s1, which already holds d1, turns
        // the flag off again.
        assertFalse(setup.isAddingDirector());

        // An unknown guid leaves no current room at all, rather than keeping s1.
        setup.setCurrentRoomById("unknown");
        assertNull(setup.getCurrentRoom());
    }

    @Test
    public void theWifiNameLosesOnePairOfQuotes() {
        SetupModel setup = SetupModel.getInstance();
        // Only the outer pair is removed: "Home "Net"" in quotes becomes Home "Net". A name
        // without quotes, like Plain, stays as it is.
        setup.setWiFiSsid("\"Home \"Net\"\"");
        assertEquals("Home \"Net\"", setup.getWiFiSsid());
        setup.setWiFiSsid("Plain");
        assertEquals("Plain", setup.getWiFiSsid());
    }
}
