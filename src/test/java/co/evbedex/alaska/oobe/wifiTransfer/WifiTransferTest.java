package co.evbedex.alaska.oobe.wifiTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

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
        StandInSwitch director = new StandInSwitch(cloud, "00:11:22:33:44:66", 185);
        JsonObject device = new JsonObject();
        device.addProperty("guid", director.guid);
        device.addProperty("serial", "SN-director");
        device.addProperty("type", "sativa");
        device.addProperty("isMaster", true);
        device.addProperty("isOnline", true);
        cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject().getAsJsonArray("devices").add(device);
        HomeTransferTest.signIn(email);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("New Net 5G");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);

        start(new Intent(app(), WifiIntroActivity.class).putExtra("EXTRA_FROM_SETTINGS", true), 1000)
                .findViewById(R.id.start_update).performClick();
        Activity ssid = start(null, 1000);
        assertTrue(String.valueOf(ssid), ssid instanceof WifiTransferSSIDActivity);
        assertTrue(waitFor(() -> ((TextView) ssid.findViewById(R.id.current_network)).getText().toString().contains("New Net 5G")));
        ssid.findViewById(R.id.next_button).performClick();
        Activity password = start(null, 1000);
        ((EditText) password.findViewById(R.id.wifi_password)).setText("new-pass-1");
        password.findViewById(R.id.next_button).performClick();
        Activity summary = start(null, 1000);
        assertEquals("New Net 5G", ((TextView) summary.findViewById(R.id.current_network)).getText().toString());
        start(new Intent(app(), DirectorPairingActivity.class), 500);
        assertTrue("the app scans", waitFor(StandInSwitch::scanning));
        director.advertise();

        assertTrue(waitFor(() -> director.received(StandInSwitch.SSID).equals("New Net 5G")));
        assertEquals(KushHelper.getInstance().getVaderUrl(), director.received(StandInSwitch.VADER));
        // Next the app fetches the director's key and derives the shared key with utils/LRCrypto, whose hidden
        // algorithm names stop the flow there: no key points or password reach the director.
    }

    @Test
    public void aNetworkFoundAfterTheScreenOpensAndAPasswordWithSpacesGoOn() throws Exception {
        HomeTransferTest.signIn(newUser());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager phone = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(phone).setActiveNetworkInfo(null);
        Activity ssid = start(new Intent(app(), WifiTransferSSIDActivity.class).putExtra("EXTRA_FROM_SETTINGS", true), 1000);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("no network yet", waitFor(() -> !ssid.findViewById(R.id.next_button).isClickable()));

        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("New Net 5G");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
        shadowOf(phone).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue("the network is found", waitFor(() -> ssid.findViewById(R.id.next_button).isClickable()));

        ssid.findViewById(R.id.next_button).performClick();
        Activity password = start(null, 1000);
        ((EditText) password.findViewById(R.id.wifi_password)).setText(" new pass ");
        password.findViewById(R.id.next_button).performClick();
        assertEquals(" new pass ", SetupModel.getInstance().getWiFiPassword());
    }
}
