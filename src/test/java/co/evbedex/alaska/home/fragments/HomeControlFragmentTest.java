/*
 * Drives the home-control screen against the cloud object that each test seeds with newHome and
 * room before signing in, so the screen's first load already holds the seeded scenes. Each test
 * opens the screen by clicking main_home. The screen and the cloud answer asynchronously, so every
 * check polls through waitFor. The tests cover applying a whole-home scene, leaving and
 * re-entering edit mode, deleting a scene that sceneOrder names, and saving a reordered list that
 * a fresh model fetch then reads back.
 */
package co.evbedex.alaska.home.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CompletableFuture;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.HomeScreen;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.ui.ReorderAdapter;
import co.evbedex.alaska.utils.ModelUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeControlFragmentTest extends HomeScreen {

    /**
     * Reads the scene from the cloud's record of the room, not from what the screen shows; index 1
     * is the second entry of that room's scenes array.
     */
    private static JsonObject roomScene(JsonObject room, int index) {
        return cloud.find(guid(room)).getAsJsonArray("scenes").get(index).getAsJsonObject();
    }

    @Test
    public void applyingAWholeHomeSceneOfTwoRoomsSetsBothRoomsScenes() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright", "Relax");
        JsonObject hall = room("Hall", "Bright", "Dim");
        JsonArray spaces = new JsonArray();
        // Each pair is a room and its second scene, and each becomes one {space, scene} entry
        // keyed by guid, so the whole-home scene sets both rooms at once.
        for (JsonObject[] pick : new JsonObject[][]{{den, roomScene(den, 1)}, {hall, roomScene(hall, 1)}}) {
            JsonObject s = new JsonObject();
            s.addProperty("space", guid(pick[0]));
            s.addProperty("scene", guid(pick[1]));
            spaces.add(s);
        }
        // Added before sign-in, so the home-control list already contains Evening when it first
        // loads.
        cloud.addWholeHomeScene(guid(home), "Evening", spaces);
        Activity screen = signIn();
        screen.findViewById(R.id.main_home).performClick();
        View decor = screen.getWindow().getDecorView();
        // withText returns null until a view with that text exists, so this waits for the row
        // before it is clicked.
        assertTrue(waitFor(() -> withText(decor, "Evening") != null));

        withText(decor, "Evening").performClick();

        // Both rooms must report the chosen scene as active in the same poll, so the wait ends
        // only when every room in the whole-home scene has switched.
        assertTrue(waitFor(() -> guid(roomScene(den, 1)).equals(activeScene(den))
                && guid(roomScene(hall, 1)).equals(activeScene(hall))));
        // Applying the scene also leaves each room's lights on in the cloud record.
        assertTrue(cloud.find(guid(den)).get("lightsOn").getAsBoolean());
        assertTrue(cloud.find(guid(hall)).get("lightsOn").getAsBoolean());
    }

    /** A new home of one room with these whole-home scenes; returns the first. */
    private JsonObject homeWith(String... scenes) {
        newHome();
        room("Den");
        JsonObject first = null;
        for (String scene : scenes) {
            // Each scene gets an empty spaces array and so names no room; these tests only need
            // the rows in the list.
            JsonObject added = cloud.addWholeHomeScene(guid(home), scene, new JsonArray());
            // Keeps only the first scene added: ("Evening", "Morning") returns Evening's record,
            // and with no names the result stays null.
            first = first == null ? added : first;
        }
        return first;
    }

    /** Signs in and opens home control; returns the screen once it lists the scene. */
    private Activity homeControl(String scene) throws Exception {
        Activity screen = signIn();
        screen.findViewById(R.id.main_home).performClick();
        // The waitFor result is not asserted here, so the screen comes back even if the scene
        // never appears; the callers' own assertions catch that.
        waitFor(() -> withText(screen.getWindow().getDecorView(), scene) != null);
        return screen;
    }

    /** The delete button of the scene's row is shown and takes taps. */
    private static boolean deleteShown(Activity screen, String scene) {
        View name = withText(screen.getWindow().getDecorView(), scene);
        // The delete button is searched for under the name's parent, which is the same row; if
        // there is no row, the scene counts as not deletable.
        View delete = name == null ? null : ((View) name.getParent()).findViewById(R.id.delete);
        // isShown also needs every ancestor to be visible, and hasOnClickListeners tells a visible
        // but inert button apart from a live one.
        return delete != null && delete.isShown() && delete.hasOnClickListeners();
    }

    @Test
    public void editEntersEditModeAgainAfterDone() throws Exception {
        homeWith("Evening");
        Activity screen = homeControl("Evening");
        TextView edit = screen.findViewById(R.id.edit);
        // The first tap enters edit mode and the second leaves it.
        edit.performClick();
        assertTrue(waitFor(() -> deleteShown(screen, "Evening")));
        edit.performClick();
        assertTrue(waitFor(() -> !deleteShown(screen, "Evening")));

        // A third tap checks that edit mode can be entered again after it has been left once.
        edit.performClick();

        assertTrue(waitFor(() -> deleteShown(screen, "Evening")));
        // While in edit mode, the button's label reads the done string.
        assertEquals(screen.getString(R.string.done), edit.getText().toString());
    }

    @Test
    public void deletingTheOnlySceneTheOrderNamesLeavesTheOthersListed() throws Exception {
        JsonObject evening = homeWith("Evening", "Morning");
        // sceneOrder names only Evening, in the "#uuid" form the app reads, so Morning is absent
        // from the order and must still be listed after Evening is deleted.
        cloud.find(guid(home)).addProperty("sceneOrder", "#uuid \"" + guid(evening) + "\" ");
        Activity screen = homeControl("Evening");
        screen.findViewById(R.id.edit).performClick();
        assertTrue(waitFor(() -> deleteShown(screen, "Evening")));

        ((View) withText(screen.getWindow().getDecorView(), "Evening").getParent()).findViewById(R.id.delete).performClick();
        // Tapping the dialog's negative_button goes on with the deletion, as the next assertion
        // requires.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();

        // Waits until both the cloud record and the row are gone, so neither side is checked too
        // early.
        assertTrue(waitFor(() -> cloud.find(guid(evening)) == null
                && withText(screen.getWindow().getDecorView(), "Evening") == null));
        assertNotNull(withText(screen.getWindow().getDecorView(), "Morning"));
        // After the deletion the button reads edit again, so edit mode was left.
        assertEquals(screen.getString(R.string.edit), ((TextView) screen.findViewById(R.id.edit)).getText().toString());
    }

    @Test
    public void aSceneOrderSetByDraggingIsReadBackFromTheCloud() throws Exception {
        String evening = guid(homeWith("Evening", "Morning"));
        // Morning is the second entry in the home's scenes array, in the order homeWith added it.
        String morning = guid(cloud.find(guid(home)).getAsJsonArray("scenes").get(1).getAsJsonObject());
        Activity screen = homeControl("Morning");

        screen.findViewById(R.id.edit).performClick();
        RecyclerView list = screen.findViewById(R.id.whole_home_recycler);
        ((ReorderAdapter) list.getAdapter()).onItemReordered(1, 0);
        // Leaving edit mode is the point after which the new order is expected to be saved.
        screen.findViewById(R.id.edit).performClick();

        // The expected value is a parenthesised list of #uuid entries, Morning first and then
        // Evening.
        String order = "(#uuid \"" + morning + "\" #uuid \"" + evening + "\")";
        // First checks the app's current structure, then a fresh fetch below shows the cloud
        // stored the same string.
        assertTrue(waitFor(() -> order.equals(NoonModelService.getInstance().getCurrentStructure().getSceneOrder())));
        CompletableFuture<NoonModel> fetched = new CompletableFuture<>();
        KushHelper.getInstance().fetchModel(new Callback<NoonModel>() {
            public void onResponse(Call<NoonModel> call, Response<NoonModel> response) {
                fetched.complete(response.body());
            }

            public void onFailure(Call<NoonModel> call, Throwable t) {
                fetched.completeExceptionally(t);
            }
        });
        // waitFor only waits for completion; fetched.get() then rethrows any failure from
        // onFailure wrapped in an ExecutionException.
        assertTrue(waitFor(fetched::isDone));
        assertEquals(order, ModelUtils.findStructure(guid(home), fetched.get()).getSceneOrder());
    }
}
