/*
 * Each test first waits until KushHelper reports READY on its own, then sets the status or an
 * incoming link and starts HomeActivity. It then checks which activity, or which dialog, follows.
 * A status change reaches the waiting launcher as a local broadcast whose action is the status
 * string.
 */
package co.evbedex.alaska.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.KushStatus;
import co.evbedex.alaska.oobe.AccountActivity;

/** The launcher routes on the cloud client's status: it waits, reports the service down, or goes on to sign-in. */
public class HomeActivityTest extends AppTest {

    @Test
    public void theSplashWaitsUntilTheServiceIsReady() throws Exception {
        assertTrue(waitFor(() -> KushHelper.getInstance().getKushStatus() == KushStatus.READY));
        // NOT_READY is forced after the client is ready, so the launcher stays on the splash
        // instead of routing.
        KushHelper.getInstance().setKushStatus(KushStatus.NOT_READY);

        assertEquals(HomeActivity.class, launch().getClass());

        KushHelper.getInstance().setKushStatus(KushStatus.READY);
        // The broadcast with READY's action is what the waiting splash reacts to; showing() then
        // follows the start of AccountActivity.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(KushStatus.READY.getStatus()));
        assertEquals(AccountActivity.class, showing().getClass());
    }

    @Test
    public void aFailedServiceIsReportedInsteadOfSignIn() throws Exception {
        assertTrue(waitFor(() -> KushHelper.getInstance().getKushStatus() == KushStatus.READY));
        // With FAIL the launcher stays on the splash and shows the service-error dialog,
        // identified by its title string.
        KushHelper.getInstance().setKushStatus(KushStatus.FAIL);

        Activity splash = launch();

        assertEquals(HomeActivity.class, splash.getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(splash.getString(R.string.dialog_service_error_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aLinkWithTheEmailAloneGoesOnToSignInWithIt() throws Exception {
        assertTrue(waitFor(() -> KushHelper.getInstance().getKushStatus() == KushStatus.READY));
        Intent link = new Intent(app(), HomeActivity.class)
                .setData(Uri.parse("https://alaska.example/transfer?email=guest@example.com"));

        // The activity is built directly rather than through launch(), so its intent carries the
        // link; the next start is then only read from the application shadow, not run.
        Robolectric.buildActivity(HomeActivity.class, link).setup();

        assertTrue(waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        // The link holds only the email query parameter, which must be passed on as EXTRA_EMAIL.
        assertEquals("guest@example.com", next.getStringExtra("EXTRA_EMAIL"));
    }
}
