/*
 * Drives Bluetooth pairing of a room's director switch through the real setup screens, with a
 * StandInSwitch on the other end of the link. openRoomHub signs a new user in, makes the room
 * current and fills in the Wi-Fi screens. It opens pairing from the hub, waits for the app to scan
 * and only then makes the switch advertise. The tests then read what the switch received, such as
 * the network name and the cloud URL, or the chunks that carried them. signIn and setUpRoom are
 * package-wide helpers that other setup tests call too.
 */
package co.evbedex.alaska.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import cloudstandin.StandInSwitch;
import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;

/** Pairing a room's director switch over Bluetooth, from the room's setup hub, against the stand-in switch. */
public class AddSwitchTest extends AppTest {

    /** Signs the user in; the app shows their home. */
    static void signIn(String email) throws Exception {
        // The account screen starts on one form; the toggle link switches to sign-in before email
        // and password are typed. The password matches the one newUser() gives.
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        showing();
    }

    /** The user's room, made the one being set up as the rooms screen does; returns its guid. */
    static String setUpRoom(String email) {
        // The guid of the first space of the user's first home is put on a Room named "Kitchen",
        // whatever the cloud calls it, so the setup steps address that cloud room.
        String roomGuid = cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject()
                .get("guid").getAsString();
        Room room = new Room("Kitchen", "kitchen");
        room.setUuid(roomGuid);
        SetupModel.getInstance().setCurrentRoom(room);
        return roomGuid;
    }

    /** Signs a new user in and opens the setup hub of their room after the Wi-Fi screens; returns the switch. */
    private static StandInSwitch openRoomHub(int switchMtu) throws Exception {
        return openRoomHub(switchMtu, false);
    }

    /** As above; with leaveWhileScanning the user looks at another app for a moment while the app scans. */
    private static StandInSwitch openRoomHub(int switchMtu, boolean leaveWhileScanning) throws Exception {
        String email = newUser();
        signIn(email);
        setUpRoom(email);
        // Marks the pairing as one of a director, and sets the network name the switch must
        // receive.
        SetupModel.getInstance().setAddingDirector(true);
        SetupModel.getInstance().setWiFiSsid("Home Net 5G");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The last argument is the MTU the switch offers, which decides how large each write to it
        // may be.
        StandInSwitch director = new StandInSwitch(cloud, "00:11:22:33:44:55", switchMtu);
        ConnectivityManager phone = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network so the Wi-Fi password screen goes on to the hub.
        shadowOf(phone).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Activity password = start(new Intent(app(), WiFiPasswordActivity.class), 1000);
        ((EditText) password.findViewById(R.id.WifiPassword)).setText("pass-word-1");
        password.findViewById(R.id.nextButton).performClick();
        Activity hub = showing();
        assertTrue(String.valueOf(hub), hub instanceof AddDevicesSummaryActivity);
        android.animation.ValueAnimator.setDurationScale(0); // the pairing screen pulses its circles without end
        hub.findViewById(R.id.addButton).performClick();
        start(null, 500);
        // The switch advertises only after the app is scanning, so that the advertisement is not
        // sent before any scan exists.
        assertTrue("the app scans", waitFor(StandInSwitch::scanning));
        if (leaveWhileScanning) {
            // A plain Activity is opened and finished, which sends the app to the background and
            // back while it scans. The scan must then start again.
            start(new Intent(app(), Activity.class), 500).finish();
            start(null, 500);
            assertTrue("the app scans again", waitFor(StandInSwitch::scanning));
        }
        director.advertise();
        return director;
    }

    @Test
    public void pairingFindsTheSwitchAndSendsTheTypedNetwork() throws Exception {
        StandInSwitch director = openRoomHub(517);

        assertTrue(waitFor(() -> director.received(StandInSwitch.SSID).equals("Home Net 5G")));
        // The URL the switch received must equal the app's own cloud URL.
        assertEquals(KushHelper.getInstance().getVaderUrl(), director.received(StandInSwitch.VADER));
        assertEquals("pass-word-1", SetupModel.getInstance().getWiFiPassword());
        // The next step derives the shared key with utils/LRCrypto, whose hidden algorithm names stop it here.
    }

    @Test
    public void pairingGoesOnAfterTheUserLeavesTheAppWhileItScans() throws Exception {
        StandInSwitch director = openRoomHub(517, true);

        assertTrue(waitFor(() -> director.received(StandInSwitch.SSID).equals("Home Net 5G")));
    }

    @Test
    public void aSwitchWithASmallMtuGetsTheCloudUrlInChunksThatFitIt() throws Exception {
        // With an MTU of 10, at most 7 bytes fit in a write, because the ATT header takes 3. A URL
        // longer than that must go in several chunks and be rebuilt exactly.
        StandInSwitch director = openRoomHub(10);

        assertTrue(waitFor(() -> !director.received(StandInSwitch.SSID).isEmpty()));
        List<byte[]> chunks = director.chunks(StandInSwitch.VADER);
        assertTrue(chunks.size() > 1);
        for (byte[] chunk : chunks) {
            assertTrue(chunk.length <= 7);
        }
        assertEquals(KushHelper.getInstance().getVaderUrl(), director.received(StandInSwitch.VADER));
    }

    @Test
    public void aSetupStatusOfPkShowsTheCloudStage() throws Exception {
        StandInSwitch director = openRoomHub(517);
        assertTrue(waitFor(() -> director.received(StandInSwitch.SSID).equals("Home Net 5G")));
        Activity pairing = showing();

        // The switch sends a status whose c field is "pk". The header must switch to the
        // connecting-service text.
        director.notifyStatus("{\"p\":\"s\",\"c\":\"pk\"}");
        TextSwitcher header = pairing.findViewById(R.id.type_picker_header_text);
        // The TextSwitcher changes text after the status is handled, so its current view is polled
        // rather than read once.
        assertTrue(waitFor(() -> ((TextView) header.getCurrentView()).getText().toString()
                .equals(pairing.getString(R.string.switch_status_connecting_service))));
    }
}
