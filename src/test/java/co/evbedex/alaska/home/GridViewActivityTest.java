/*
 * Each test signs a user in through HomeScreen.signIn and acts on GridViewActivity, or on the
 * screens it opens, by clicking views and dialog buttons. It then checks the homes the cloud
 * stores and the current structure in NoonModelService. Checks on anything the app does on its own
 * threads go through waitFor. Homes are compared by name or guid, read from cloud.homesOf and
 * cloud.find.
 */
package co.evbedex.alaska.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.oobe.AccountActivity;
import co.evbedex.alaska.oobemodel.HomeType;

/** The home screen: the user's homes and rooms, creating, renaming and removing a home, signing out. */
public class GridViewActivityTest extends HomeScreen {

    @Test
    public void theHomeScreenShowsTheUsersHomesAndRooms() throws Exception {
        // newHome sets the email and home fields, so room and signIn act on this user; Cabin is
        // added straight to the cloud as a second home.
        newHome();
        room("Kitchen");
        room("Den");
        cloud.addHome(email, "Cabin");
        Activity grid = signIn();
        assertTrue(String.valueOf(grid), grid instanceof GridViewActivity);

        // The first home added, "Home", is the one open after sign-in, with both its rooms drawn.
        assertEquals("Home", ((TextView) grid.findViewById(R.id.structure_name)).getText().toString());
        assertNotNull("Kitchen shown", withText(grid.getWindow().getDecorView(), "Kitchen"));
        assertNotNull("Den shown", withText(grid.getWindow().getDecorView(), "Den"));
        // Tapping the home's name lists the user's homes; Cabin appears only once that list is
        // drawn, hence the wait.
        grid.findViewById(R.id.structure_name).performClick();
        assertTrue("Cabin shown", waitFor(() -> withText(grid.getWindow().getDecorView(), "Cabin") != null));

        withText(grid.getWindow().getDecorView(), "Cabin").performClick();
        // Choosing Cabin switches the shown structure, so the header's text turns to Cabin.
        assertTrue("Cabin opened", waitFor(() -> "Cabin".contentEquals(((TextView) grid.findViewById(R.id.structure_name)).getText())));
    }

    @Test
    public void aHomeNamedByTheUserIsCreatedWithTheIconPicked() throws Exception {
        // newUser gives the user one home, named Home, with a Kitchen room.
        email = newUser();
        Activity grid = signIn();
        grid.findViewById(R.id.structure_name).performClick();
        // main_home in the home list starts CreateHomeActivity, which showing() brings up once the
        // looper settles.
        grid.findViewById(R.id.main_home).performClick();
        Activity create = showing();
        assertTrue(String.valueOf(create), create instanceof CreateHomeActivity);
        ((EditText) create.findViewById(R.id.enter_home)).setText("Cabin");
        create.findViewById(R.id.next_button).performClick();

        Activity icon = showing();

        assertTrue(String.valueOf(icon), icon instanceof SelectHomeIconActivity);
        // The home is created in the cloud on Next, before any icon is picked, and becomes the
        // current structure; the check expects the order Home, then Cabin.
        assertEquals(List.of("Home", "Cabin"), names(cloud.homesOf(email)));
        assertEquals("Cabin", NoonModelService.getInstance().getCurrentStructure().getName());
        assertTrue(((TextView) icon.findViewById(R.id.header)).getText().toString().endsWith("Cabin"));
        // Index 1 is Cabin, by the order just checked; its guid is kept so the cloud record can be
        // polled after the icon is picked.
        String cabin = guid(cloud.homesOf(email).get(1));
        ((RecyclerView) icon.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.icon).performClick();
        // The icon at adapter position 1 is expected to be stored as HOUSE_4's type string.
        assertTrue(waitFor(() -> HomeType.HOUSE_4.getType().equals(cloud.find(cabin).get("icon").getAsString())));
    }

    @Test
    public void aHomeIsRenamedFromTheSettingsDrawer() throws Exception {
        email = newUser();
        // The guid is taken before sign-in, so the cloud record can be polled after the rename.
        String home = guid(cloud.homesOf(email).get(0));
        Activity grid = signIn();
        grid.findViewById(R.id.settings).performClick();
        grid.findViewById(R.id.settings_drawer).findViewById(R.id.edit_home_name).performClick();
        // getLatestDialog returns the dialog shown last, here the name entry that the drawer item
        // opened.
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.text_input)).setText("Lake House");
        entry.findViewById(R.id.positive_button).performClick();

        // The header is checked only after the cloud holds the new name.
        assertTrue(waitFor(() -> "Lake House".equals(cloud.find(home).get("name").getAsString())));
        assertEquals("Lake House", ((TextView) grid.findViewById(R.id.structure_name)).getText().toString());
    }

    @Test
    public void aHomeIsRemovedFromTheSettingsDrawer() throws Exception {
        email = newUser();
        cloud.addHome(email, "Cabin");
        Activity grid = signIn();
        assertTrue(String.valueOf(grid), grid instanceof GridViewActivity);
        // The structure current after sign-in is the one the drawer removes.
        String removed = NoonModelService.getInstance().getCurrentStructure().getGuid();
        grid.findViewById(R.id.settings).performClick();
        grid.findViewById(R.id.settings_drawer).findViewById(R.id.remove_home).performClick();
        // In this confirmation, negative_button is the one that removes the home, as the check
        // that only one home is left shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();

        assertTrue(waitFor(() -> cloud.homesOf(email).size() == 1));
        assertFalse(removed.equals(guid(cloud.homesOf(email).get(0))));
        String kept = guid(cloud.homesOf(email).get(0));
        // The app must move to the home that is left; the null check lets the wait go on while no
        // structure is set.
        assertTrue(waitFor(() -> NoonModelService.getInstance().getCurrentStructure() != null
                && kept.equals(NoonModelService.getInstance().getCurrentStructure().getGuid())));
    }

    @Test
    public void loggingOutReturnsToSignIn() throws Exception {
        email = newUser();
        Activity grid = signIn();
        // The account icon opens a dialog holding logout, and logout opens a second dialog to
        // confirm, so getLatestDialog is read twice.
        grid.findViewById(R.id.account_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        Activity account = showing();

        assertTrue(String.valueOf(account), account instanceof AccountActivity);
        assertFalse(KushHelper.getInstance().isLoggedIn());
    }

    @Test
    public void aSecondTapOnNextBeforeTheReplyCreatesNoSecondHome() throws Exception {
        email = newUser();
        Activity grid = signIn();
        grid.findViewById(R.id.structure_name).performClick();
        grid.findViewById(R.id.main_home).performClick();
        Activity create = showing();
        ((EditText) create.findViewById(R.id.enter_home)).setText("Cabin");
        create.findViewById(R.id.next_button).performClick();
        // The second tap comes before the looper runs, so the reply to the first tap has not yet
        // been handled; there must still be only one new home.
        create.findViewById(R.id.next_button).performClick();

        assertTrue(showing() instanceof SelectHomeIconActivity);
        assertEquals(List.of("Home", "Cabin"), names(cloud.homesOf(email)));
    }

    /**
     * Collects each home's "name" in list order, so the comparison checks both the names and their
     * order.
     */
    private static List<String> names(List<JsonObject> homes) {
        List<String> names = new ArrayList<>();
        for (JsonObject home : homes) {
            names.add(home.get("name").getAsString());
        }
        return names;
    }

    @Test
    public void aRoomWithABlankNameIsShownWithTheOthers() throws Exception {
        newHome();
        room("Kitchen");
        // A room named with a single space; the check is that the grid still draws and shows the
        // other room.
        cloud.addRoom(guid(home), " ", "living");
        Activity grid = signIn();

        assertTrue(String.valueOf(grid), grid instanceof GridViewActivity);
        assertNotNull("Kitchen shown", withText(grid.getWindow().getDecorView(), "Kitchen"));
    }
}
