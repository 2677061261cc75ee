/*
 * Tests home-level settings against the home JSON the cloud stores: vacation mode, night-light
 * hours and scene, a geofence arrival turning vacation off, and the home location pinned on a map.
 * Its signIn waits for login to queue an activity and requires that activity to be the
 * GridViewActivity home grid. CupertinoGeocoder takes over Geocoder only in the map test that
 * names it in @Config. That test hands the map screen a GoogleMap built on a reflection proxy
 * whose only answered call is getCameraPosition.
 */
package co.evbedex.alaska.settings.homeControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.settings.AccountMapSettingActivity;
import co.evbedex.alaska.settings.HomeLocationSettingsIntroActivity;
import co.evbedex.alaska.settings.services.GeofenceTransitionsIntentService;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.SimpleCallback;

/** Vacation mode, night-light hours and the geofence arrival, against the cloud stand-in. */
public class HomeControlTest extends AppTest {

    /**
     * Signs in through the account screen's sign-in toggle with the fixed test password. Unlike
     * HomeTransferTest.signIn, it insists the screen reached is the home grid.
     */
    static Activity signIn(String email) throws Exception {
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        // The waitFor result is not asserted; start(null, …) then takes whichever activity was
        // queued.
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        Activity home = start(null, 1000);
        org.junit.Assert.assertTrue(String.valueOf(home), home instanceof co.evbedex.alaska.home.GridViewActivity);
        return home;
    }

    private static JsonObject home(String email) {
        return cloud.homesOf(email).get(0);
    }

    @Test
    public void vacationModeSwitchedOnForTwoChosenRoomsIsStoredOnTheHome() throws Exception {
        String email = newUser();
        String home = home(email).get("guid").getAsString();
        String hall = cloud.addRoom(home, "Hall", "hall").get("guid").getAsString();
        String den = cloud.addRoom(home, "Den", "den").get("guid").getAsString();
        signIn(email);

        Activity vacation = start(new Intent(app(), VacationModeSettingsActivity.class), 1000);
        vacation.findViewById(R.id.enabledItem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(waitFor(() -> cloud.find(home).getAsJsonObject("vacationMode").get("enabled").getAsBoolean()));
        RecyclerView rooms = vacation.findViewById(R.id.recyclerView);
        // Exact 1080 by 1920 specs give the list a window for its rows. Only rows laid out as
        // children are visited by the getChildAt loop.
        rooms.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rooms.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            View row = rooms.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.roomName)).getText().toString();
            if (name.equals("Hall") || name.equals("Den")) {
                row.performClick();
                // A condition that is never true makes waitFor a plain pause of the given 300,
                // spacing out each click's update before the next.
                waitFor(() -> false, 300);
            }
        }

        assertTrue(waitFor(() -> spaces(cloud.find(home).getAsJsonObject("vacationMode")).equals(Set.of(hall, den))));
        assertTrue(cloud.find(home).getAsJsonObject("vacationMode").get("enabled").getAsBoolean());
    }

    /**
     * Accepts entries stored either as objects with a guid or as bare guid strings. Returning a
     * set makes order and duplicates irrelevant to the comparison.
     */
    private static Set<String> spaces(JsonObject mode) {
        Set<String> guids = new HashSet<>();
        for (JsonElement e : mode.getAsJsonArray("spaces")) {
            guids.add(e.isJsonObject() ? e.getAsJsonObject().get("guid").getAsString() : e.getAsString());
        }
        return guids;
    }

    @Test
    public void nightLightHoursSetWithTheTimePickerAreStored() throws Exception {
        String email = newUser();
        String home = home(email).get("guid").getAsString();
        signIn(email);

        Activity night = start(new Intent(app(), NightLightSettingsActivity.class), 1000);
        night.findViewById(R.id.turnOn).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> cloud.find(home).getAsJsonObject("nightLightMode")
                .getAsJsonObject("scheduleOn").get("hour").getAsLong() == 21));
        JsonObject mode = cloud.find(home).getAsJsonObject("nightLightMode");
        assertEquals(45, mode.getAsJsonObject("scheduleOn").get("minute").getAsLong());
        assertEquals(7, mode.getAsJsonObject("scheduleOff").get("hour").getAsLong());
        // Hour 21 with minute 45 in 12-hour form reads 9:45 PM.
        assertEquals("9:45 PM", ((TextView) night.findViewById(R.id.turnOn).findViewById(R.id.right_text))
                .getText().toString());
    }

    @Test
    public void theNightLightSceneSavedFromItsScreenClosesTheScreen() throws Exception {
        String email = newUser();
        String kitchen = home(email).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
        cloud.addLine(kitchen, "Cans", "led").addProperty("lineState", "on");
        cloud.addScene(kitchen, "Night Light", "nightLight", 10).addProperty("icon", "scene_night_light");
        signIn(email);

        Activity scene = start(new Intent(app(), NightLightSceneActivity.class).putExtra("extra_space", kitchen), 1000);
        scene.findViewById(R.id.saveButton).performClick();

        assertTrue(waitFor(scene::isFinishing));
    }

    @Test
    public void aGeofenceArrivalTurnsVacationOffInTheStoredModel() throws Exception {
        String email = newUser();
        String home = home(email).get("guid").getAsString();
        // Vacation is switched on in the cloud before sign-in, so the arrival has something to
        // turn off.
        cloud.find(home).getAsJsonObject("vacationMode").addProperty("enabled", true);
        signIn(email);

        // The fence's request id is the home guid, which ties the arrival to that home. Its centre
        // matches the triggering location set below.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(home).setCircularRegion(45.5, -122.6, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        // marshall copies the parcel's bytes out, so the parcel can be recycled before the intent
        // is built.
        parcel.recycle();
        Location here = new Location("fused");
        here.setLatitude(45.5);
        here.setLongitude(-122.6);
        // The transition, fence list and triggering location go under the extra keys used by the
        // geofencing intents of Google Play services' location library.
        Intent arrival = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", here);

        // onHandleWork is called directly on a created service instead of enqueuing work.
        Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get().onHandleWork(arrival);

        assertTrue(waitFor(() -> !cloud.find(home).getAsJsonObject("vacationMode").get("enabled").getAsBoolean()));
        // Besides the cloud flag, the service must record DID_SEND_ENTER as true in the shared
        // preferences of the same name.
        assertTrue(waitFor(() -> app().getSharedPreferences("DID_SEND_ENTER", 0).getBoolean("DID_SEND_ENTER", false)));
    }

    /** The platform geocoder, answering for the spot under the pin (the app makes a new Geocoder per lookup). */
    @Implements(Geocoder.class)
    public static class CupertinoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the exact point 37.323, -122.0322 yields an address, locality Cupertino with
            // postal code 95014. Any other point gets an empty list, so no address is found for
            // it.
            Address address = new Address(Locale.US);
            address.setLocality("Cupertino");
            address.setPostalCode("95014");
            return latitude == 37.323 && longitude == -122.0322 ? List.of(address) : List.of();
        }
    }

    @Test
    @Config(shadows = CupertinoGeocoder.class)
    public void aHomeLocationPinnedOnTheMapIsSavedPerHomeAndSendsZipAndTimeZone() throws Exception {
        String email = newUser();
        String home = home(email).get("guid").getAsString();
        signIn(email);
        // The location permission is granted after sign-in and before the map screen opens.
        org.robolectric.Shadows.shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

        Activity intro = start(new Intent(app(), HomeLocationSettingsIntroActivity.class), 1000);
        intro.findViewById(R.id.home_name).performClick();
        AccountMapSettingActivity map = (AccountMapSettingActivity) start(null, 1000);
        // The map Play services would hand over, its camera (under the pin at the centre) come to rest on the home.
        CameraPosition pinned = CameraPosition.fromLatLngZoom(new LatLng(37.323, -122.0322), 18f);
        // The proxy answers getCameraPosition with the pinned position and every other delegate
        // call with null, so the screen reads the pin's point from the camera.
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class},
                (proxy, method, args) -> method.getName().equals("getCameraPosition") ? pinned : null)));
        map.findViewById(R.id.confirm_button).performClick();

        assertTrue(waitFor(() -> cloud.find(home).has("zipcode")));
        assertEquals("95014", cloud.find(home).get("zipcode").getAsString());
        // The geocoder's Address sets no time zone, so the asserted time zone comes from the app's
        // own handling of the point.
        assertEquals("America/Los_Angeles", cloud.find(home).get("timezone").getAsString());
        // Latitude and longitude are stored as text, keyed by the home's guid, in two separate
        // preference files.
        assertEquals("37.323", app().getSharedPreferences("HOME_LOCATION_LAT", 0).getString(home, null));
        assertEquals("-122.0322", app().getSharedPreferences("HOME_LOCATION_LON", 0).getString(home, null));
    }

    @Test
    public void theNightLightSceneScreenOutlivesItsRoomDeletedElsewhere() throws Exception {
        String email = newUser();
        String kitchen = home(email).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
        String hall = cloud.addRoom(home(email).get("guid").getAsString(), "Hall", "hall").get("guid").getAsString();
        cloud.addLine(kitchen, "Cans", "led").addProperty("lineState", "on");
        cloud.addScene(kitchen, "Night Light", "nightLight", 10).addProperty("icon", "scene_night_light");
        signIn(email);
        NightLightSceneActivity scene = (NightLightSceneActivity) start(new Intent(app(), NightLightSceneActivity.class)
                .putExtra("extra_space", kitchen), 1000);
        // The screen waits for viperConnected before the deletes are sent.
        assertTrue(waitFor(AppTest::viperConnected));

        // the room goes, then another change follows
        KushHelper.getInstance().deleteSpace(kitchen, new SimpleCallback<>("deleteSpace"));
        assertTrue(waitFor(() -> ModelUtils.findSpace(kitchen) == null));
        KushHelper.getInstance().deleteSpace(hall, new SimpleCallback<>("deleteSpace"));
        assertTrue(waitFor(() -> ModelUtils.findSpace(hall) == null));
        // A fixed pause of 1000 lets later updates arrive before the screen's space is read.
        waitFor(() -> false, 1000);

        assertEquals(kitchen, scene.getSpace().getGuid());
    }
}
