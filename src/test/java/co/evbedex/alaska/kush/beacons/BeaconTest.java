/*
 * Checks that how near a switch's iBeacon is drives its room's lights in the cloud. In the first
 * test, a user with a kitchen, a line and an active scene signs in and Bluetooth LE is enabled.
 * BeaconIntentService then runs, the ScanJob it leads the beacon library to schedule is started by
 * hand, and built scan results are pushed into every registered scan callback until the cloud room
 * changes. A strong signal must turn the lights on with that scene, a weak one must turn them off,
 * and ranging must end once the beacon goes unseen. The other tests call didRangeBeaconsInRegion
 * directly and check that the boot broadcast schedules the job. The reflective reset after each
 * test keeps BeaconManager's singleton from reaching the next test.
 */
package co.evbedex.alaska.kush.beacons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.ScanJob;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;

/** A room's scene follows how near its switch's iBeacon is. */
public class BeaconTest extends AppTest {

    /**
     * The proximity UUID that advertise() encodes and that the second test's Region parses, so
     * both paths match the same beacon.
     */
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
        // The kitchen starts with this scene active and its lights off, so a near beacon has
        // something visible to change.
        cloud.find(kitchen).add("activeScene", active);
        cloud.find(kitchen).addProperty("lightsOn", false);
        String serial = cloud.find(kitchen).getAsJsonArray("devices").get(0).getAsJsonObject().get("serial").getAsString();

        android.app.Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        // Waits until sign-in has launched the next screen, then lets it run for a second before
        // Bluetooth is set up.
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        start(null, 1000);

        // Bluetooth LE on: the service binds the beacon library, which schedules its scan job; Android runs the job
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The library's distance calculator is static. With these coefficients and a ratio of rssi
        // to measured power of at least 1, distance is 0.42093·ratio^6.9476 + 0.54992. At -59 the
        // ratio is 1, about 0.97 m. At -95 it is about 1.61, about 12 m.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        BeaconIntentService service = Robolectric.buildService(BeaconIntentService.class).create().get();
        // onHandleWork is called directly, so the service's work runs synchronously on the test
        // thread.
        service.onHandleWork(new Intent(app(), BeaconIntentService.class));
        // get() throws if the beacon library scheduled no ScanJob, so the test fails here rather
        // than at a later scan.
        JobInfo job = app().getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(ScanJob.class.getName())).findFirst().get();
        // ScanJob is started as Android would start it, with the pending job's id and nulls or
        // defaults for the other parameters.
        Robolectric.buildService(ScanJob.class).create().get().onStartJob(
                new JobParameters(null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null));

        // this switch's iBeacon: major and minor from its serial
        int n = serial.length();
        // Major and minor come from the serial's characters just before its last one. For
        // "ABC12345" (n = 8) they are substring(3,5) "12" and substring(5,7) "34", and the final
        // "5" is left out. getBytes then gives four bytes when the characters are ASCII.
        byte[] id = (serial.substring(n - 5, n - 3) + serial.substring(n - 3, n - 1)).getBytes();
        // At -59, equal to the measured power byte, the beacon is at its nearest. The kitchen must
        // end up lit with the Bright scene active.
        assertTrue(advertise(adapter, id, -59, () -> cloud.find(kitchen).get("lightsOn").getAsBoolean()
                && scene.equals(cloud.find(kitchen).getAsJsonObject("activeScene").get("guid").getAsString())));

        // The same beacon at -95 must turn the kitchen's lights off.
        assertTrue(advertise(adapter, id, -95, () -> !cloud.find(kitchen).get("lightsOn").getAsBoolean()));

        // the phone leaves: the library reports the region's exit once the beacon goes unseen, and ranging it stops
        BeaconManager manager = BeaconManager.getInstanceForApplication(app());
        // No more results are pushed from here on, so the library must stop ranging the region by
        // itself.
        assertTrue(waitFor(() -> manager.getRangedRegions().isEmpty()));
    }

    @Test
    public void aRoomWithNoActiveSceneIsLeftAsItIsWhenItsBeaconIsNear() throws Exception {
        String email = newUser();
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        String kitchen = cloud.find(home).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
        cloud.addLine(kitchen, "Cans", "led");
        String serial = cloud.find(kitchen).getAsJsonArray("devices").get(0).getAsJsonObject().get("serial").getAsString();
        android.app.Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        start(null, 1000);
        BeaconIntentService service = Robolectric.buildService(BeaconIntentService.class).create().get();

        int n = serial.length();
        // The same two-character pieces of the serial as in the first test, made into 2-byte
        // identifiers, so the ranged beacon carries this switch's major and minor.
        Identifier major = Identifier.fromBytes(serial.substring(n - 5, n - 3).getBytes(), 0, 2, false);
        Identifier minor = Identifier.fromBytes(serial.substring(n - 3, n - 1).getBytes(), 0, 2, false);
        Beacon near = new Beacon.Builder().setId1(UUID).setId2(major.toString()).setId3(minor.toString())
                .setTxPower(-59).setRssi(-59).build();
        // The region's unique id is the kitchen's guid. With no active scene in the room, the
        // range event must leave lightsOn false.
        service.didRangeBeaconsInRegion(List.of(near), new Region(kitchen, Identifier.parse(UUID), major, minor));

        assertFalse(cloud.find(kitchen).get("lightsOn").getAsBoolean());
    }

    @Test
    public void bootStartsTheBeaconJob() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        // Runs the main looper so the boot receiver handles the broadcast before the scheduler is
        // checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job ->
                job.getService().getClassName().equals(BeaconIntentService.class.getName())));
    }

    /** The beacon library's manager, too, is made once per process. */
    @After
    public void endBeaconManager() throws Exception {
        // BeaconManager keeps its instance in this private static field. Nulling it makes the next
        // getInstanceForApplication build a new manager, and the test fails here if the field is
        // renamed.
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The switch advertises its iBeacon (measured power -59) at this rssi to the running scans until the condition holds. */
    private static boolean advertise(BluetoothAdapter adapter, byte[] majorMinor, int rssi, BooleanSupplier until)
            throws InterruptedException {
        java.util.UUID uuid = java.util.UUID.fromString(UUID);
        // Thirty bytes: the 9-byte header, 16 UUID bytes (two longs), the 4 major/minor bytes and
        // 1 measured-power byte of -59. The order of the puts is the order of the record.
        byte[] adv = ByteBuffer.allocate(30).put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .put(majorMinor).put((byte) -59).array();
        // One result is built once and delivered again on every poll. The nanosecond timestamp is
        // taken at creation.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(adv), rssi, System.nanoTime());
        return waitFor(() -> {
            // The callbacks are copied first, so a scan that is started or stopped while a result
            // is delivered does not change the list being iterated.
            for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            return until.getAsBoolean();
        });
    }
}
