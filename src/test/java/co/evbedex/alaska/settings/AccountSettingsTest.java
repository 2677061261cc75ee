/*
 * Signs a user in through AccountActivity and checks two ways of leaving the account. One is
 * logging out from AccountSettingsActivity after confirming the dialog. The other is picking a
 * different service stack in DeveloperSettingsActivity. Both tests check that KushHelper holds no
 * token afterwards, and the stack test also checks that the picked stack stays active.
 */
package co.evbedex.alaska.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.KushStack;
import co.evbedex.alaska.oobe.AccountActivity;

/** Leaving the account: log out from account settings, and switching the service stack in developer settings. */
public class AccountSettingsTest extends AppTest {

    /**
     * Switches the account screen to its sign-in form, fills in the email and the fixed test
     * password, and logs in. It fails unless the screen that opens is the home grid.
     */
    static Activity signIn(String email) throws Exception {
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        // Login opens the next screen only after it completes, so the test waits until an activity
        // is queued before start(null, ...) picks it up.
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        Activity home = start(null, 1000);
        org.junit.Assert.assertTrue(String.valueOf(home), home instanceof co.evbedex.alaska.home.GridViewActivity);
        return home;
    }

    @Test
    public void loggingOutFromAccountSettingsReturnsToSignIn() throws Exception {
        signIn(newUser());
        Activity settings = start(new Intent(app(), AccountSettingsActivity.class), 1000);

        settings.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Picks up the screen started by the logout, which lets the settings screen finish.
        start(null, 1000);

        assertTrue(settings.isFinishing());
        assertNull(KushHelper.getInstance().getToken());
        // A fresh launch opens AccountActivity, which shows that no session survived the logout.
        assertEquals(AccountActivity.class, launch().getClass());
    }

    @Test
    public void switchingTheServiceStackSignsOutAndKeepsTheNewStack() throws Exception {
        signIn(newUser());
        KushStack before = KushHelper.getInstance().getServiceStack();
        Activity developer = start(new Intent(app(), DeveloperSettingsActivity.class), 1000);

        developer.findViewById(R.id.stack).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] stacks = KushStack.getStacks();
        // The dialog opens with the current stack checked, and stacks gives the name for each
        // position.
        assertEquals(before.getName(), stacks[choice.getListView().getCheckedItemPosition()]);
        // The test picks index 2 when the current stack is DEV and index 0 otherwise.
        int other = before == KushStack.DEV ? 2 : 0;
        choice.getListView().performItemClick(choice.getListView().getAdapter().getView(other, null, null), other, other);

        // Switching stacks ends with the developer screen finishing. This wait is given a longer
        // limit of 3000.
        assertTrue(waitFor(developer::isFinishing, 3000));
        assertNull(KushHelper.getInstance().getToken());
        // whichStack turns the picked name back into its KushStack, which must now be the active
        // stack.
        assertEquals(KushStack.whichStack(stacks[other]), KushHelper.getInstance().getServiceStack());
    }
}
