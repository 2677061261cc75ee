/*
 * Checks taking over a home through an invitation, using the shared cloud object. invitedSignsIn
 * creates an owner, reads the guid of that owner's first home and sends a "transfer" invitation to
 * the given email. It then signs that user in and requires the acceptance screen to appear first.
 * It also fills the owner, home and invitation fields, which the accept and reject tests read
 * afterwards to check both users' homes and the invitation's state. A separate test marks an
 * invitation accepted in the cloud and checks what the former owner sees on the next sign-in.
 */
package co.evbedex.alaska.oobe.homeTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.home.GridViewActivity;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.oobe.wifiTransfer.WifiIntroActivity;
import co.evbedex.alaska.settings.homeTransfer.HomeTransferTest;

/** Taking over a home: the invited user is offered the transfer on signing in, and accepts or rejects it. */
public class HomeTransferAcceptTest extends AppTest {

    /**
     * These three fields are set only by invitedSignsIn, so a test must call it before reading
     * them.
     */
    private String owner;
    private String home;
    private String invitation;

    private Activity invitedSignsIn(String invited) throws Exception {
        owner = newUser();
        home = cloud.homesOf(owner).get(0).get("guid").getAsString();
        // The invitation guid is kept so the tests can later read its state back from the cloud.
        invitation = cloud.invite(owner, home, invited, "transfer").get("guid").getAsString();
        // Signing in must open the acceptance screen rather than the home grid; if it does not,
        // the failure message names the activity that did open.
        Activity offer = HomeTransferTest.signIn(invited);
        assertTrue(String.valueOf(offer), offer instanceof HomeTransferAcceptTransferActivity);
        return offer;
    }

    @Test
    public void theInvitedUserAcceptingOwnsTheHome() throws Exception {
        String invited = newUser();
        invitedSignsIn(invited).findViewById(R.id.complete_transfer_button).performClick();

        Activity next = showing();

        assertTrue(String.valueOf(next), next instanceof WifiIntroActivity);
        // Accepting must change three things together: the invitation becomes "accepted", the
        // invited user gains the home, and the owner loses it.
        assertEquals("accepted", cloud.invitation(invitation).get("state").getAsString());
        assertTrue(cloud.homesOf(invited).stream().anyMatch(h -> h.get("guid").getAsString().equals(home)));
        assertTrue(cloud.homesOf(owner).stream().noneMatch(h -> h.get("guid").getAsString().equals(home)));
    }

    @Test
    public void invitationsQueriedWhenNoneAreKeptLocallyGoIntoTheModel() throws Exception {
        invitedSignsIn(newUser());
        // Emptying the locally kept invitations means the restarted screen has none to work from.
        // The wait passes only once the invitation created above is back in the model.
        NoonModelService.getInstance().getModel().getUser().getIncomingInvitations().clear();

        start(new Intent(app(), HomeTransferAcceptTransferActivity.class), 1000);

        assertTrue(waitFor(() -> NoonModelService.getInstance().getModel().getUser().getIncomingInvitations()
                .stream().anyMatch(i -> invitation.equals(i.getGuid()))));
    }

    @Test
    public void theFormerOwnerIsToldOnceTheTransferIsDone() throws Exception {
        String former = newUser();
        cloud.addHome(former, "Cabin");
        String given = cloud.homesOf(former).get(0).get("guid").getAsString();
        // The invitation is marked accepted directly on the object the cloud returned, with no app
        // call. The test relies on that object being the stored record.
        cloud.invite(former, given, newUser(), "transfer").addProperty("state", "accepted");

        Activity done = HomeTransferTest.signIn(former);

        assertTrue(String.valueOf(done), done instanceof HomeTransferCompletedActivity);
        done.findViewById(R.id.next_button).performClick();
        // Clicking next only queues HomeTransferSetupActivity; the test reads the queued intent
        // instead of starting it.
        assertEquals(HomeTransferSetupActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theInvitedUserRejectingLeavesTheHomeWithItsOwner() throws Exception {
        String invited = newUser();
        invitedSignsIn(invited).findViewById(R.id.not_me).performClick();

        Activity next = showing();

        assertTrue(String.valueOf(next), next instanceof GridViewActivity);
        // Rejecting must leave the home where it was: the invitation becomes "rejected", the owner
        // keeps the home and the invited user does not get it.
        assertEquals("rejected", cloud.invitation(invitation).get("state").getAsString());
        assertTrue(cloud.homesOf(owner).stream().anyMatch(h -> h.get("guid").getAsString().equals(home)));
        assertTrue(cloud.homesOf(invited).stream().noneMatch(h -> h.get("guid").getAsString().equals(home)));
    }
}
