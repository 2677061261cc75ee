package co.evbedex.alaska.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.home.GridViewActivity;

public class SignInTest extends AppTest {

    @Test
    public void aNewInstallStartsAtSignIn() throws Exception {
        assertEquals(AccountActivity.class, launch().getClass());
    }

    @Test
    public void aKnownUserLogsInToTheHomeScreen() throws Exception {
        String email = newUser();
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();

        Activity home = showing();

        assertTrue(String.valueOf(home), home instanceof GridViewActivity);
    }
}
