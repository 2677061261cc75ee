package co.evbedex.alaska.home.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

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

    private static JsonObject roomScene(JsonObject room, int index) {
        return cloud.find(guid(room)).getAsJsonArray("scenes").get(index).getAsJsonObject();
    }

    @Test
    public void applyingAWholeHomeSceneOfTwoRoomsSetsBothRoomsScenes() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright", "Relax");
        JsonObject hall = room("Hall", "Bright", "Dim");
        JsonArray spaces = new JsonArray();
        for (JsonObject[] pick : new JsonObject[][]{{den, roomScene(den, 1)}, {hall, roomScene(hall, 1)}}) {
            JsonObject s = new JsonObject();
            s.addProperty("space", guid(pick[0]));
            s.addProperty("scene", guid(pick[1]));
            spaces.add(s);
        }
        cloud.addWholeHomeScene(guid(home), "Evening", spaces);
        Activity screen = signIn();
        screen.findViewById(R.id.main_home).performClick();
        View decor = screen.getWindow().getDecorView();
        assertTrue(waitFor(() -> withText(decor, "Evening") != null));

        withText(decor, "Evening").performClick();

        assertTrue(waitFor(() -> guid(roomScene(den, 1)).equals(activeScene(den))
                && guid(roomScene(hall, 1)).equals(activeScene(hall))));
        assertTrue(cloud.find(guid(den)).get("lightsOn").getAsBoolean());
        assertTrue(cloud.find(guid(hall)).get("lightsOn").getAsBoolean());
    }

    @Test
    public void aSceneOrderSetByDraggingIsReadBackFromTheCloud() throws Exception {
        newHome();
        JsonObject den = room("Den", "Bright");
        JsonArray spaces = new JsonArray();
        JsonObject s = new JsonObject();
        s.addProperty("space", guid(den));
        s.addProperty("scene", guid(roomScene(den, 0)));
        spaces.add(s);
        String evening = guid(cloud.addWholeHomeScene(guid(home), "Evening", spaces));
        String morning = guid(cloud.addWholeHomeScene(guid(home), "Morning", spaces));
        Activity screen = signIn();
        screen.findViewById(R.id.main_home).performClick();
        assertTrue(waitFor(() -> withText(screen.getWindow().getDecorView(), "Morning") != null));

        screen.findViewById(R.id.edit).performClick();
        RecyclerView list = screen.findViewById(R.id.whole_home_recycler);
        ((ReorderAdapter) list.getAdapter()).onItemReordered(1, 0);
        screen.findViewById(R.id.edit).performClick();

        String order = "(#uuid \"" + morning + "\" #uuid \"" + evening + "\")";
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
        assertTrue(waitFor(fetched::isDone));
        assertEquals(order, ModelUtils.findStructure(guid(home), fetched.get()).getSceneOrder());
    }
}
