package co.evbedex.alaska.kush.beacons;

import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;

/** A room's scene follows how near its switch's iBeacon is. */
public class BeaconTest extends AppTest {

    private static final String UUID = "dbaadbaa-3925-43d0-90a9-1e39aadbaadb";

    @Test
    public void aBeaconRangedNearARoomTurnsItsSceneOnAndFarTurnsItOff() throws Exception {
        String email = newUser();
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        String kitchen = cloud.find(home).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
        JsonObject line = cloud.addLine(kitchen, "Cans", "led");
        String scene = cloud.addScene(kitchen, "Bright", "default", 100).get("guid").getAsString();
        JsonObject active = new JsonObject();
        active.addProperty("guid", scene);
        cloud.find(kitchen).add("activeScene", active);
        cloud.find(kitchen).addProperty("lightsOn", false);
        String serial = cloud.find(kitchen).getAsJsonArray("devices").get(0).getAsJsonObject().get("serial").getAsString();

        android.app.Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        start(null, 1000);

        // the region BeaconIntentService watches for this switch: major and minor from its serial
        int n = serial.length();
        Region region = new Region("device", Identifier.parse(UUID),
                Identifier.fromBytes(serial.substring(n - 5, n - 3).getBytes(), 0, 2, false),
                Identifier.fromBytes(serial.substring(n - 3, n - 1).getBytes(), 0, 2, false));
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        BeaconIntentService service = Robolectric.buildService(BeaconIntentService.class).create().get();

        service.didRangeBeaconsInRegion(List.of(beacon(-59)), region);
        assertTrue(waitFor(() -> cloud.find(kitchen).get("lightsOn").getAsBoolean()
                && scene.equals(cloud.find(kitchen).getAsJsonObject("activeScene").get("guid").getAsString())));

        waitFor(() -> false, 500);
        service.didRangeBeaconsInRegion(List.of(beacon(-95)), region);
        assertTrue(waitFor(() -> !cloud.find(kitchen).get("lightsOn").getAsBoolean()));
    }

    @Test
    public void bootStartsTheBeaconJob() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job ->
                job.getService().getClassName().equals(BeaconIntentService.class.getName())));
    }

    private static Beacon beacon(int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").setTxPower(-59).setRssi(rssi).build();
    }
}
