/*
 * Signs a new user in to the home screen through the app, then sets two cloud-client errors on
 * KushHelper in turn. After each error it checks which activity shows once the app settles. The
 * unknown error must leave the user signed in on GridViewActivity. Only the renewal error must end
 * the session and bring up AccountActivity in its log-in mode.
 */
package co.evbedex.alaska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import co.evbedex.alaska.home.GridViewActivity;
import co.evbedex.alaska.home.HomeScreen;
import co.evbedex.alaska.kush.KushError;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.oobe.AccountActivity;

/** When the session cannot be renewed (-97531) the application signs out and opens sign-in; other errors do not. */
public class ForcedSignOutTest extends HomeScreen {

    @Test
    public void onlyASessionThatCannotBeRenewedSignsOut() throws Exception {
        email = newUser();
        signIn();

        // An unknown error comes first, so the test shows that an error reaching the client does
        // not by itself sign the user out.
        KushHelper.getInstance().setKushError(new KushError(KushError.UNKNOWN));
        Activity still = showing();
        assertTrue(String.valueOf(still), still instanceof GridViewActivity);
        assertTrue(KushHelper.getInstance().isLoggedIn());

        KushHelper.getInstance().setKushError(new KushError(KushError.CANNOT_RENEW));
        Activity account = showing();

        assertTrue(String.valueOf(account), account instanceof AccountActivity);
        assertFalse(KushHelper.getInstance().isLoggedIn());
        // The mode is read from the intent extra, where -1 means the extra is missing; the visible
        // log-in button confirms the same mode on screen.
        assertEquals(AccountActivity.ACCOUNT_LOG_IN,
                account.getIntent().getIntExtra(AccountActivity.ACCOUNT_ACTION_TYPE, -1));
        assertEquals(View.VISIBLE, account.findViewById(R.id.login_account_button).getVisibility());
    }
}
