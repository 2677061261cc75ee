/*
 * Tests handing a home to another user. An invitation sent from the transfer screens must appear
 * in the owner's cloud record and in the app's model as a sent transfer of that home. A
 * GridViewActivity started with an EXTRA_EMAIL for a different address must divert to a conflict
 * screen. Its signIn only fills in the login form and returns whatever activity is showing,
 * without checking which one.
 */
package co.evbedex.alaska.settings.homeTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.home.GridViewActivity;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonOutgoingInvitation;

/** Giving a home to another person: the transfer invitation, and the link meant for another account. */
public class HomeTransferTest extends AppTest {

    public static Activity signIn(String email) throws Exception {
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        return showing();
    }

    @Test
    public void aTransferInvitationToTheTypedEmailIsStoredAndPending() throws Exception {
        String owner = newUser();
        // The recipient is a second real user, and the address is typed into both fields so the
        // confirmation matches.
        String newOwner = newUser();
        String home = cloud.homesOf(owner).get(0).get("guid").getAsString();
        signIn(owner);
        Activity intro = start(new Intent(app(), TransferIntroActivity.class), 1000);
        intro.findViewById(R.id.edit_home).performClick();
        Activity enter = start(null, 1000);
        assertTrue(String.valueOf(enter), enter instanceof EnterEmailActivity);
        ((EditText) enter.findViewById(R.id.enter_email)).setText(newOwner);
        ((EditText) enter.findViewById(R.id.confirm_email)).setText(newOwner);
        // Dialogs already shown are counted so the search skips them and finds only the new
        // confirmation, the one with a positive button.
        int before = ShadowDialog.getShownDialogs().size();
        enter.findViewById(R.id.send_email_button).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().skip(before)
                .anyMatch(d -> d.findViewById(R.id.positive_button) != null)));
        Dialog sent = ShadowDialog.getShownDialogs().stream().skip(before)
                .filter(d -> d.findViewById(R.id.positive_button) != null).findFirst().get();
        assertEquals("Email sent to: " + newOwner, ((TextView) sent.findViewById(R.id.message)).getText().toString());
        sent.findViewById(R.id.positive_button).performClick();

        // Closing the confirmation must lead back to the transfer intro screen.
        Activity shown = start(null, 1000);
        assertTrue(String.valueOf(shown), shown instanceof TransferIntroActivity);
        JsonObject stored = cloud.user(owner).getAsJsonArray("outgoingInvitations").get(0).getAsJsonObject();
        assertEquals(newOwner, stored.get("recipient").getAsString());
        assertEquals("transfer", stored.get("type").getAsString());
        assertEquals("sent", stored.get("state").getAsString());
        assertEquals(home, stored.getAsJsonObject("structure").get("guid").getAsString());
        // The app model's first outgoing invitation must carry the same guid as the stored one and
        // the state sent.
        NoonOutgoingInvitation pending = NoonModelService.getInstance().getModel().getUser().getOutgoingInvitations().get(0);
        assertEquals(stored.get("guid").getAsString(), pending.getGuid());
        assertEquals("sent", pending.getState());
    }

    @Test
    public void aLinkForAnotherEmailShowsTheConflictAndLeadsBackToTheHome() throws Exception {
        signIn(newUser());
        // The link names an address other than the signed-in one.
        Intent link = new Intent(app(), GridViewActivity.class).putExtra("EXTRA_EMAIL", "someone.else@example.com");

        Activity conflict = start(link, 3000);

        assertTrue(String.valueOf(conflict), conflict instanceof TransferHomeEmailConflictActivity);
        assertTrue(((TextView) conflict.findViewById(R.id.header_sub_text)).getText().toString()
                .contains("someone.else@example.com"));
        conflict.findViewById(R.id.done_button).performClick();
        // Done must start the home grid without the email extra that led here, and finish the
        // conflict screen.
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(GridViewActivity.class.getName(), back.getComponent().getClassName());
        assertNull(back.getStringExtra("EXTRA_EMAIL"));
        assertTrue(conflict.isFinishing());
    }

    @Test
    public void aLinkForTheSignedInEmailShowsNoConflict() throws Exception {
        String email = newUser();
        signIn(email);

        // A link naming the signed-in address stays on the home grid.
        Activity home = start(new Intent(app(), GridViewActivity.class).putExtra("EXTRA_EMAIL", email), 3000);

        assertTrue(String.valueOf(home), home instanceof GridViewActivity);
    }
}
