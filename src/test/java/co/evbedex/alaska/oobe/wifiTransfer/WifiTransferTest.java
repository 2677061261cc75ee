/*
 * Drives the Wi-Fi transfer screens and DirectorPairingActivity against a StandInSwitch. A
 * StandInSwitch is built from the cloud, a MAC address and a number, and it shows up to the app's
 * Bluetooth LE scan once advertise() is called. Most tests sign in a new user and grant both
 * location permissions before opening a screen; pairingSwitch bundles that setup, and adapter
 * gives access to the shadowed Bluetooth adapter. One test follows the full path from
 * WifiIntroActivity through the SSID, password and summary screens to the values the director
 * receives. The others each check one pairing or network behaviour.
 */
package co.evbedex.alaska.oobe.wifiTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.UUID;

import cloudstandin.StandInSwitch;
import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.settings.homeTransfer.HomeTransferTest;

/** Moving a home's switches to a new Wi-Fi network, against a stand-in director of the home. */
public class WifiTransferTest extends AppTest {

    @Test
    public void theNewNetworkGoesFromTheWifiScreensToTheDirector() throws Exception {
        String email = newUser();
        // The switch becomes this home's director only once the device record below, marked master
        // and online, sits in the first room of the user's first home.
        StandInSwitch director = new StandInSwitch(cloud, "00:11:22:33:44:66", 185);
        JsonObject device = new JsonObject();
        device.addProperty("guid", director.guid);
        device.addProperty("serial", "SN-director");
        device.addProperty("type", "sativa");
        device.addProperty("isMaster", true);
        device.addProperty("isOnline", true);
        // The device is added before signIn, so the home the app loads at sign-in already includes
        // it.
        cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject().getAsJsonArray("devices").add(device);
        HomeTransferTest.signIn(email);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("New Net 5G");
        // The connection info is set on the shadowed WifiManager before any screen opens, so the
        // SSID screen can read "New Net 5G" as the current network.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);

        // The intro screen opens with EXTRA_FROM_SETTINGS set. Its start button opens the next
        // screen, which start(null, 1000) then picks up, as it does for each later screen.
        start(new Intent(app(), WifiIntroActivity.class).putExtra("EXTRA_FROM_SETTINGS", true), 1000)
                .findViewById(R.id.start_update).performClick();
        Activity ssid = start(null, 1000);
        assertTrue(String.valueOf(ssid), ssid instanceof WifiTransferSSIDActivity);
        // The label may be filled in after the screen opens, so the test waits for it instead of
        // reading it once.
        assertTrue(waitFor(() -> ((TextView) ssid.findViewById(R.id.current_network)).getText().toString().contains("New Net 5G")));
        ssid.findViewById(R.id.next_button).performClick();
        Activity password = start(null, 1000);
        ((EditText) password.findViewById(R.id.wifi_password)).setText("new-pass-1");
        password.findViewById(R.id.next_button).performClick();
        Activity summary = start(null, 1000);
        assertEquals("New Net 5G", ((TextView) summary.findViewById(R.id.current_network)).getText().toString());
        // The pairing screen is started directly. The test waits until the app is scanning before
        // the director advertises.
        start(new Intent(app(), DirectorPairingActivity.class), 500);
        assertTrue("the app scans", waitFor(StandInSwitch::scanning));
        director.advertise();

        // The director must receive the SSID chosen on the first screen and then the Vader URL
        // from KushHelper.
        assertTrue(waitFor(() -> director.received(StandInSwitch.SSID).equals("New Net 5G")));
        assertEquals(KushHelper.getInstance().getVaderUrl(), director.received(StandInSwitch.VADER));
        // Next the app fetches the director's key and derives the shared key with utils/LRCrypto, whose hidden
        // algorithm names stop the flow there: no key points or password reach the director.
    }

    /** Signs a new user in with location allowed, beside a switch in pairing mode. */
    private static StandInSwitch pairingSwitch() throws Exception {
        // Each pairing test starts from its own new account.
        HomeTransferTest.signIn(newUser());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The returned switch stays silent until a test calls advertise().
        return new StandInSwitch(cloud, "00:11:22:33:44:77", 185);
    }

    /**
     * Tests use this adapter to turn Bluetooth off and on and to reach the LE scanner's registered
     * callbacks.
     */
    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void aShortAdvertisementOfAnotherMakerDeviceLeavesThePairingGoing() throws Exception {
        StandInSwitch director = pairingSwitch();
        DirectorPairingActivity pairing = Robolectric.buildActivity(DirectorPairingActivity.class).setup().get();
        assertTrue(waitFor(StandInSwitch::scanning));
        // Manufacturer data under the app's maker ID, three bytes long.
        ScanResult other = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:99"),
                ScanRecord.parseFromBytes(new byte[]{6, (byte) 0xFF, 0x03, 0x05, 1, 2, 3}), -60, System.nanoTime());
        // Iterating over a copy keeps the loop valid even if a callback adds or removes scan
        // callbacks while it handles the result.
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, other);
        }

        // After the foreign record has been handled, the real director must still be found and
        // connected, so the short advertisement must not end the pairing.
        director.advertise();
        assertTrue("the app connects to the director", waitFor(() -> pairing.getMGatt() != null));
    }

    @Test
    public void turningBluetoothOnFromItsPromptStartsTheScan() throws Exception {
        pairingSwitch();
        // With Bluetooth off, setup() must ask the user to turn it on with ACTION_REQUEST_ENABLE
        // for a result, instead of scanning.
        shadowOf(adapter()).setEnabled(false);
        DirectorPairingActivity pairing = Robolectric.buildActivity(DirectorPairingActivity.class).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(pairing).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());

        // The adapter is turned on before the OK result arrives. The scan must then start from the
        // result alone, without the screen being opened again.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(pairing).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertTrue("the app scans", waitFor(StandInSwitch::scanning));
    }

    @Test
    public void turningStatusNotificationsOnWritesOnlyTheClientConfiguration() throws Exception {
        StandInSwitch director = pairingSwitch();
        DirectorPairingActivity pairing = Robolectric.buildActivity(DirectorPairingActivity.class).setup().get();
        assertTrue(waitFor(StandInSwitch::scanning));
        director.advertise();
        // Waiting for the service means discovery is done before the status characteristic is read
        // from it.
        assertTrue(waitFor(() -> pairing.getSLocoService() != null));
        BluetoothGattCharacteristic status = pairing.getSLocoService().getCharacteristic(StandInSwitch.STATUS);
        // A second descriptor is attached to the status characteristic so the test can tell which
        // one enabling notifications writes.
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(
                UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ);
        status.addDescriptor(description);

        pairing.enableStatusCharacteristicNotifications(true);
        // Only the client configuration descriptor must hold the enable value; the added
        // description keeps a null value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                status.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());
        assertNull("the user description is left alone", description.getValue());
    }

    @Test
    public void leavingThePairingScreenStopsTheScanAndClosesTheConnection() throws Exception {
        StandInSwitch director = pairingSwitch();
        ActivityController<DirectorPairingActivity> scanning = Robolectric.buildActivity(DirectorPairingActivity.class).setup();
        assertTrue(waitFor(StandInSwitch::scanning));
        // Back is pressed before the lifecycle runs down, so whichever of these steps stops the
        // scan, it must have stopped by the end.
        scanning.get().onBackPressed();
        scanning.pause().stop().destroy();
        assertFalse("the scan stops", StandInSwitch.scanning());

        // The exit is repeated after a connection exists. The BluetoothGatt taken before leaving
        // must be closed by the end.
        ActivityController<DirectorPairingActivity> connected = Robolectric.buildActivity(DirectorPairingActivity.class).setup();
        assertTrue(waitFor(StandInSwitch::scanning));
        director.advertise();
        assertTrue(waitFor(() -> connected.get().getMGatt() != null));
        BluetoothGatt gatt = connected.get().getMGatt();
        connected.get().onBackPressed();
        connected.pause().stop().destroy();
        assertTrue("the connection closes", shadowOf(gatt).isClosed());
    }

    @Test
    public void aNetworkFoundAfterTheScreenOpensAndAPasswordWithSpacesGoOn() throws Exception {
        HomeTransferTest.signIn(newUser());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager phone = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the SSID screen has nothing to offer. After the connectivity
        // broadcast, the next button must stay unclickable.
        shadowOf(phone).setActiveNetworkInfo(null);
        Activity ssid = start(new Intent(app(), WifiTransferSSIDActivity.class).putExtra("EXTRA_FROM_SETTINGS", true), 1000);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("no network yet", waitFor(() -> !ssid.findViewById(R.id.next_button).isClickable()));

        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("New Net 5G");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
        // No second broadcast is sent here. The button must become clickable once the screen picks
        // up the connected Wi-Fi network.
        shadowOf(phone).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue("the network is found", waitFor(() -> ssid.findViewById(R.id.next_button).isClickable()));

        ssid.findViewById(R.id.next_button).performClick();
        Activity password = start(null, 1000);
        ((EditText) password.findViewById(R.id.wifi_password)).setText(" new pass ");
        password.findViewById(R.id.next_button).performClick();
        // The password is stored exactly as typed, with its leading, inner and trailing spaces, so
        // nothing trims it between the field and SetupModel.
        assertEquals(" new pass ", SetupModel.getInstance().getWiFiPassword());
    }
}
