/*
 * Robolectric tests that drive the account screen through its own views: each test starts with
 * launch(), types into the email and password fields, clicks a button and then checks the activity
 * returned by showing(). Some tests also check the cloud test backend, or whether KushHelper
 * reports a logged-in session. The user accounts come from newUser() or cloud.addUser, so a
 * password typed on screen must match the one the account was created with.
 */
package co.evbedex.alaska.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.home.GridViewActivity;
import co.evbedex.alaska.kush.KushHelper;

public class SignInTest extends AppTest {

    @Test
    public void aNewInstallStartsAtSignIn() throws Exception {
        assertEquals(AccountActivity.class, launch().getClass());
    }

    @Test
    public void aKnownUserLogsInToTheHomeScreen() throws Exception {
        String email = newUser();
        Activity account = launch();
        // The screen opens on the sign-up form, where create_account_button is used directly, so
        // every login test clicks this toggle first.
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();

        Activity home = showing();

        assertTrue(String.valueOf(home), home instanceof GridViewActivity);
    }

    @Test
    public void signingUpCreatesTheAccountAndWaitsForItsEmail() throws Exception {
        // The nanoTime suffix gives each run a new address, so sign-up never meets an account
        // already in cloud.
        String email = "new" + System.nanoTime() + "@example.com";
        Activity account = launch();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("Secret1234");
        account.findViewById(R.id.create_account_button).performClick();

        Activity gate = showing();

        assertTrue(String.valueOf(gate), gate instanceof AccountVerifyGateActivity);
        // The account exists with emailValid false while the client already counts as logged in,
        // so sign-up logs in before verification.
        assertFalse(cloud.user(email).get("emailValid").getAsBoolean());
        assertTrue(KushHelper.getInstance().isLoggedIn());
    }

    @Test
    public void theVerifyGateLetsTheUserInOnceTheEmailIsVerified() throws Exception {
        String email = "unverified" + System.nanoTime() + "@example.com";
        // The account is created unverified, so its login stops at the verify gate; the home with
        // one room is added before the gate hands over to the home screen.
        cloud.addUser(email, "secret123", "User", false);
        cloud.addRoom(cloud.addHome(email, "Home").get("guid").getAsString(), "Kitchen", "kitchen");
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        Activity gate = showing();
        assertTrue(String.valueOf(gate), gate instanceof AccountVerifyGateActivity);

        // The email is verified only once viperConnected holds; the gate must then finish with no
        // further clicks.
        assertTrue(waitFor(AppTest::viperConnected));
        cloud.verifyEmail(email);

        assertTrue(waitFor(gate::isFinishing));
        Activity home = showing();
        assertTrue(String.valueOf(home), home instanceof GridViewActivity);
    }

    @Test
    public void aPasswordResetIsRequestedForTheTypedEmail() throws Exception {
        String email = newUser();
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        // The email is typed only after the forgot-password click, into the field the reset form
        // uses.
        account.findViewById(R.id.forgot_password_btn).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        account.findViewById(R.id.reset_password_button).performClick();

        // Polls until the newest dialog is showing with the password-requested title.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title(ShadowDialog.getLatestDialog()).equals(account.getString(R.string.forgot_password_password_requested))));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // After the dialog's positive button, the login button must be visible again, so the
        // screen is back on the login form.
        showing();
        assertEquals(View.VISIBLE, account.findViewById(R.id.login_account_button).getVisibility());
    }

    @Test
    public void anEmptyOrMalformedEmailIsRefused() throws Exception {
        Activity account = launch();
        TextInputLayout emailLayout = account.findViewById(R.id.input_layout_email);
        ((EditText) account.findViewById(R.id.input_password)).setText("Secret1234");
        // Covers empty, blank, no @ and no dot after @; the email is the assertion message, so a
        // failure names the rejected input.
        for (String email : new String[]{"", "  ", "user.example.com", "user@example"}) {
            ((EditText) account.findViewById(R.id.input_email)).setText(email);
            account.findViewById(R.id.create_account_button).performClick();

            assertEquals(email, account.getString(R.string.err_msg_email), String.valueOf(emailLayout.getError()));
        }
        // After all four refusals the same activity is still showing and no session exists.
        assertSame(account, showing());
        assertFalse(KushHelper.getInstance().isLoggedIn());
    }

    /**
     * Returns "" when the dialog has no title view, so the poll above can call equals on any
     * dialog.
     */
    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }
}
