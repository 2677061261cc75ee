/*
 * Decides whether a room's setup is unfinished and lets the user either resume that setup or
 * delete the room. validateSpaces fills null lists with empty ones. isIncomplete checks the
 * devices, then each line's lights, bulb type and fixture types. handleIncompleteRoom shows a
 * two-choice dialog that either primes SetupModel and opens AddDevicesSummaryActivity, or deletes
 * the space on the server and then in NoonModelService.
 */
package co.evbedex.alaska.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.ApplicationUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Tag;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A room is incomplete while its setup has not finished: it has no switch yet, or a line still
 * lacks its lights, bulb type or fixture types (the steps AddDevicesSummaryActivity resumes).
 */
public class IncompleteUtils {
    private static final String TAG = Tag.make(IncompleteUtils.class);

    private IncompleteUtils() {
    }

    /** Gives every space non-null lines, devices and scenes, so the lists can be walked. */
    public static void validateSpaces(List<NoonSpace> spaces) {
        // A null list is left untouched, and null entries are skipped.
        if (spaces == null) {
            return;
        }
        for (NoonSpace space : spaces) {
            if (space == null) {
                continue;
            }
            // Only null lists are replaced; an existing list is kept as it is, even when it is
            // empty.
            if (space.getLines() == null) space.setLines(new ArrayList<>());
            if (space.getDevices() == null) space.setDevices(new ArrayList<>());
            if (space.getScenes() == null) space.setScenes(new ArrayList<>());
        }
    }

    /**
     * Null and add-room spaces count as complete, and a room with no devices counts as incomplete.
     * After that, the first unfinished line returns true, and a null lines list counts as
     * complete.
     */
    public static boolean isIncomplete(NoonSpace space) {
        if (space == null || AddRoomUtils.isAddRoom(space)) {
            return false;
        }
        if (space.getDevices() == null || space.getDevices().isEmpty()) {
            return true;
        }
        if (space.getLines() != null) {
            for (NoonLine line : space.getLines()) {
                // A line without lights still passes if it has a bulb type or a preconfigured
                // value; when both are null, the room is incomplete.
                boolean noLights = line.getLights() == null || line.getLights().isEmpty();
                if (noLights) {
                    if (line.getBulbType() == null && line.getPreconfigured() == null) {
                        return true;
                    }
                    continue;
                }
                // A line with lights needs a bulb type, and every light needs a fixture type; one
                // null fixture type marks the whole room incomplete.
                if (line.getBulbType() == null) {
                    return true;
                }
                for (NoonLight light : line.getLights()) {
                    if (light.getFixtureType() == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void handleIncompleteRoom(Context context, NoonSpace space) {
        // Resolves the Activity from the Context and passes no removal callback, so nothing runs
        // after a delete.
        handleIncompleteRoom(ApplicationUtils.getActivity(context), space, null);
    }

    /**
     * Asks whether to finish setting up the room or to remove it; onRemoved runs once the room is
     * deleted.
     */
    public static void handleIncompleteRoom(Activity activity, NoonSpace space, Runnable onRemoved) {
        if (activity == null || space == null) {
            return;
        }
        DialogUtils.showConfirmationDialog(activity, R.string.room_incomplete, R.string.room_incomplete_message,
                R.drawable.dialog_warning, R.string.room_incomplete_finish, R.string.room_incomplete_remove,
                () -> {
                    // SetupModel is primed before the screen starts: the room, the editing flag
                    // and the class to return to.
                    SetupModel.getInstance().setCurrentRoomById(space.getGuid());
                    SetupModel.getInstance().setEditingExistingRoom(true);
                    SetupModel.getInstance().setOriginActivityClass(GridViewActivity.class);
                    activity.startActivity(new Intent(activity, AddDevicesSummaryActivity.class));
                },
                () -> KushHelper.getInstance().deleteSpace(space.getGuid(), new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A non-2xx reply leaves the local model and the screen untouched.
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "deleteSpace failed: " + response.code());
                            return;
                        }
                        // The local copy is removed only after the server confirms, and only when
                        // a current structure is set.
                        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();
                        if (structure != null) {
                            NoonModelService.getInstance().deleteSpace(structure.getGuid(), space.getGuid());
                        }
                        if (onRemoved != null) {
                            // onRemoved is run through runOnUiThread so it can touch views
                            // whatever thread delivers this reply.
                            activity.runOnUiThread(onRemoved);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure is only logged; the room stays and onRemoved is not
                        // called.
                        Log.e(TAG, "deleteSpace failed", t);
                    }
                }));
    }
}
