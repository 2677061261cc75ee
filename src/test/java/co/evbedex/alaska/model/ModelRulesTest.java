/*
 * Holds the model classes to the rules the app's jobs use. Gson must read a JSON tree shaped like
 * the cloud query into NoonModel down to bulbs and OTA state. Structures and devices must come
 * back equal after a write and read through an Android Parcel. equals and hashCode must follow the
 * fields that define a lease or an invitation. All parcel tests use roundTrip, and the JSON tests
 * share MODEL_JSON.
 */
package co.evbedex.alaska.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The model rules the app's jobs rest on: parcels, JSON of the query's shape, equality. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

    /**
     * One user, one preference and one lease whose structure holds one space. That space has an
     * active scene, a line whose multiway master is given only by guid, and a device with an OTA
     * state and one smart bulb.
     */
    private static final String MODEL_JSON = "{\"user\":{\"guid\":\"u1\",\"name\":\"Ann\",\"emailValid\":true},"
            + "\"preferences\":[{\"key\":\"order\",\"value\":\"s1\"}],"
            + "\"leases\":[{\"grants\":[\"owner\"],\"structure\":{\"guid\":\"h1\",\"name\":\"Home\","
            + "\"nightLightMode\":{\"scheduleOn\":{\"hour\":23,\"minute\":0}},"
            + "\"spaces\":[{\"guid\":\"s1\",\"name\":\"Kitchen\",\"lightsOn\":true,"
            + "\"activeScene\":{\"guid\":\"sc1\",\"name\":\"Bright\"},"
            + "\"lines\":[{\"guid\":\"l1\",\"displayName\":\"Ceiling\",\"dimmingLevel\":80,"
            + "\"multiwayMaster\":{\"guid\":\"l0\"}}],"
            + "\"devices\":[{\"guid\":\"d1\",\"serial\":\"S-1\",\"isOnline\":true,"
            + "\"otaState\":{\"installState\":\"idle\",\"percentDownloaded\":12.5},"
            + "\"smartBulbs\":[{\"guid\":\"b1\",\"name\":\"Lamp\"}]}]}]}}]}";

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T copy = (T) parcel.readParcelable(value.getClass().getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void gsonReadsTheQueryShapeIntoTheModelTree() {
        NoonModel model = new Gson().fromJson(MODEL_JSON, NoonModel.class);

        assertEquals("Ann", model.getUser().getName());
        assertEquals("order", model.getPreferences().get(0).getKey());
        NoonStructure home = model.getLeases().get(0).getStructure();
        // Hours and dimming levels are read as Long. An int literal would box to Integer and never
        // be equal.
        assertEquals(Long.valueOf(23), home.getNightLightMode().getScheduleOn().getHour());
        NoonSpace kitchen = home.getSpaces().get(0);
        assertEquals("Bright", kitchen.getActiveScene().getName());
        NoonLine line = kitchen.getLines().get(0);
        assertEquals(Long.valueOf(80), line.getDimmingLevel());
        assertEquals("l0", line.getMultiwayMaster().getGuid());
        NoonDevice device = kitchen.getDevices().get(0);
        assertEquals(Boolean.TRUE, device.isOnline());
        // A delta of 0 requires the 12.5 to survive exactly.
        assertEquals(12.5, device.getOtaState().getPercentDownloaded(), 0.0);
        assertEquals("Lamp", device.getSmartBulbs().get(0).getName());
    }

    @Test
    public void theModelTreeSurvivesAParcel() {
        NoonModel model = new Gson().fromJson(MODEL_JSON, NoonModel.class);
        NoonStructure home = model.getLeases().get(0).getStructure();

        NoonStructure copy = roundTrip(home);

        // The whole structure must compare equal after the parcel. The following lines also check
        // a nested reference and a device list one level down.
        assertEquals(home, copy);
        NoonSpace kitchen = copy.getSpaces().get(0);
        assertEquals("l0", kitchen.getLines().get(0).getMultiwayMaster().getGuid());
        assertEquals(home.getSpaces().get(0).getDevices(), kitchen.getDevices());
    }

    @Test
    public void parcelizeModelsKeepEveryValue() {
        // A beacon item with two readings of 1.5 and 2.5 is attached to the device, so lists of
        // doubles inside a nested parcelable are covered too.
        NoonBeaconItem beacon = new NoonBeaconItem("uuid", "1", "2", 3,
                new java.util.ArrayList<>(Arrays.asList(1.5, 2.5)), 2.0);
        NoonDevice device = new NoonDevice();
        device.setGuid("d1");
        device.setBatteryLevel(90L);
        device.setLine(new NoonLine());
        device.setOtaState(new NoonOtaState("ota", "o1", 2L, "downloading", 40.0));
        device.setBeaconItem(beacon);

        NoonDevice copy = roundTrip(device);

        assertEquals(device, copy);
        assertEquals(beacon, copy.getBeaconItem());
        // smartBulbs was never set, so it must come back null, not as an empty list.
        assertNull(copy.getSmartBulbs());
    }

    @Test
    public void equalityFollowsTheFieldsThatDefineIt() {
        NoonStructure home = new NoonStructure();
        home.setGuid("h1");
        // a and b share the same home and equal one-element grant lists; other differs only in its
        // grant, so grants take part in equality.
        NoonLease a = new NoonLease(home, Collections.singletonList("owner"));
        NoonLease b = new NoonLease(home, Collections.singletonList("owner"));
        NoonLease other = new NoonLease(home, Collections.singletonList("guest"));

        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, other);
        // Comparing with null must give false rather than throw.
        assertNotEquals(a, null);

        NoonOutgoingInvitation sent = new NoonOutgoingInvitation();
        sent.setGuid("i1");
        NoonOutgoingInvitation same = new NoonOutgoingInvitation();
        same.setGuid("i1");
        // contains relies on equals, so two invitations that share only a guid count as the same.
        assertTrue(Collections.singletonList(sent).contains(same));
    }
}
