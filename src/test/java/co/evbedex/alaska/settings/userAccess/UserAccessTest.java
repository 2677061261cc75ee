/*
 * Exercises sharing a home with another user through the access screens, while the cloud holds the
 * invitations. The invite helper signs a user in, types one address into both email fields and
 * sends it. It returns the first dialog shown afterwards that has a positive button, so each
 * refusal test only reads that dialog's title or message. Other tests create the invitation
 * straight in the cloud, then drive the guest's accept screen or the owner's user list, whose rows
 * are found by their email titles. ownerWithASwitch gives a home the switch that sharing needs.
 */
package co.evbedex.alaska.settings.userAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.home.GridViewActivity;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.settings.homeTransfer.HomeTransferTest;

/** Sharing a home: an access invitation from one user, accepted by the other, and the service's refusals. */
public class UserAccessTest extends AppTest {

    /** Signs the user in, invites this email from EnterNewUserEmailActivity and returns the dialog it answers with. */
    private static Dialog invite(String user, String email) throws Exception {
        HomeTransferTest.signIn(user);
        Activity enter = start(new Intent(app(), EnterNewUserEmailActivity.class), 1000);
        ((EditText) enter.findViewById(R.id.enter_email)).setText(email);
        ((EditText) enter.findViewById(R.id.confirm_email)).setText(email);
        // getShownDialogs keeps every dialog shown so far in the test. The count taken before the
        // click lets the search below skip the older ones.
        int before = ShadowDialog.getShownDialogs().size();
        enter.findViewById(R.id.send_email_button).performClick();
        // Only a dialog with a positive button counts as the answer; any other dialog shown in
        // between is passed over.
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().skip(before)
                .anyMatch(d -> d.findViewById(R.id.positive_button) != null)));
        // The wait above has already proved that a match exists, so get() finds it.
        Dialog answer = ShadowDialog.getShownDialogs().stream().skip(before)
                .filter(d -> d.findViewById(R.id.positive_button) != null).findFirst().get();
        return answer;
    }

    /** A new user whose home has a switch; returns the email. */
    private static String ownerWithASwitch() {
        String owner = newUser();
        // The line comes with a master switch in the home's first room. Without a switch, sharing
        // the home is refused, as the last test shows.
        cloud.addLine(cloud.homesOf(owner).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject()
                .get("guid").getAsString(), "Ceiling", "led");
        return owner;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void anAccessInvitationIsSentToTheTypedEmail() throws Exception {
        String owner = ownerWithASwitch();
        String guest = newUser();

        Dialog sent = invite(owner, guest);

        assertEquals("Email Sent", title(sent));
        // The invitation is read from the guest's incoming list, so this also proves the guest
        // account received it.
        JsonObject stored = cloud.user(guest).getAsJsonArray("incomingInvitations").get(0).getAsJsonObject();
        assertEquals("access", stored.get("type").getAsString());
        assertEquals("sent", stored.get("state").getAsString());
        assertEquals(cloud.homesOf(owner).get(0).get("guid"), stored.getAsJsonObject("structure").get("guid"));
        assertEquals(5, stored.getAsJsonArray("permissions").size());
    }

    @Test
    public void theInvitedUserAcceptsAndSeesTheHome() throws Exception {
        String owner = ownerWithASwitch();
        String guest = newUser();
        String home = cloud.homesOf(owner).get(0).get("guid").getAsString();
        // The invitation is made in the cloud directly, skipping the owner's screens.
        String invitation = cloud.invite(owner, home, guest, "access").get("guid").getAsString();
        // With an access invitation waiting, the guest's sign-in lands on the accept screen. If it
        // does not, the activity's text becomes the failure message.
        Activity offer = HomeTransferTest.signIn(guest);
        assertTrue(String.valueOf(offer), offer instanceof StructureAccessAcceptActivity);

        offer.findViewById(R.id.complete_transfer_button).performClick();

        Activity shown = showing();
        assertTrue(String.valueOf(shown), shown instanceof GridViewActivity);
        assertEquals("accepted", cloud.invitation(invitation).get("state").getAsString());
        // Two homes: the guest's own and the shared one.
        assertEquals(2, cloud.homesOf(guest).size());
        // Accepting also makes the shared home the current one.
        assertEquals(home, NoonModelService.getInstance().getCurrentStructure().getGuid());
    }

    @Test
    public void aCancelledInvitationLeavesTheListAndIsNoLongerPending() throws Exception {
        String owner = ownerWithASwitch();
        String guest = newUser();
        String home = cloud.homesOf(owner).get(0).get("guid").getAsString();
        JsonObject invitation = cloud.invite(owner, home, guest, "access");
        HomeTransferTest.signIn(owner);
        Activity intro = start(new Intent(app(), UserAccessIntroActivity.class), 1000);
        RecyclerView users = intro.findViewById(R.id.user_list);
        // The invitation's row, titled with the guest's email, appears once the user list has
        // loaded.
        assertTrue(waitFor(() -> row(users, guest) != null));

        row(users, guest).findViewById(R.id.options).performClick();
        // The options tap opens a popup window whose content is a ListView, and its first item is
        // the one clicked.
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        // Here the confirmation dialog's negative button is the one that carries the cancellation
        // through.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();

        assertTrue(waitFor(() -> row(users, guest) == null));
        // invitation is the cloud's stored object, so its state shows the change even after the
        // cloud stops listing it.
        assertEquals("cancelled", invitation.get("state").getAsString());
    }

    @Test
    public void eachUserOfTheHomeShowsTheStatusOfTheirOwnGrants() throws Exception {
        String owner = ownerWithASwitch();
        String guest = newUser();
        String home = cloud.homesOf(owner).get(0).get("guid").getAsString();
        JsonArray lightControl = new JsonArray();
        lightControl.add("lightControl");
        // invite returns the stored invitation, so replacing its permissions here means the guest
        // accepts lightControl only.
        cloud.invite(owner, home, guest, "access").add("permissions", lightControl);
        HomeTransferTest.signIn(guest).findViewById(R.id.complete_transfer_button).performClick();
        // Waits for the screen shown after accepting before the list is opened.
        showing();
        // The users listed for the guest's own home are dropped, as picking another home does.
        NoonModelService.getInstance().setLeaseAccessUsers(new ArrayList<>());

        Activity intro = start(new Intent(app(), UserAccessIntroActivity.class), 1000);
        RecyclerView users = intro.findViewById(R.id.user_list);

        assertTrue(waitFor(() -> row(users, guest) != null && row(users, owner) != null));
        assertEquals("Owner", status(row(users, owner)));
        assertEquals("Pending acceptance", status(row(users, guest)));
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    private static View row(RecyclerView list, String email) {
        // Only rows laid out on screen are looked at.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (email.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        // Null means no row has this email, which the cancel test waits for.
        return null;
    }

    @Test
    public void invitingAnEmailThatAlreadyHasAccessIsADuplicate() throws Exception {
        String owner = ownerWithASwitch();

        // The owner already has the home, so inviting the owner's own email is a duplicate.
        Dialog refused = invite(owner, owner);

        assertEquals("Duplicate Invitation", title(refused));
    }

    @Test
    public void tooManyInvitationsInADayAreRefused() throws Exception {
        String owner = ownerWithASwitch();
        String home = cloud.homesOf(owner).get(0).get("guid").getAsString();
        // Ten invitations stamped now fill the day's allowance. The one sent through the screen is
        // the eleventh and is refused.
        for (int i = 0; i < 10; i++) {
            cloud.invite(owner, home, "friend" + i + "@example.com", "access");
        }

        Dialog refused = invite(owner, "one.more@example.com");

        assertEquals("You have sent too many email requests. Try back in 24 hours.",
                ((TextView) refused.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void sharingAHomeWithoutSwitchesAsksForThemFirst() throws Exception {
        // A new user's home has no switch yet.
        Dialog refused = invite(newUser(), "friend@example.com");

        assertEquals("Invite Error", title(refused));
    }
}
