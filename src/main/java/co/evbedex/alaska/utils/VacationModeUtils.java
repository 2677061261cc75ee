/*
 * Builds and sends vacation-mode change requests for a structure in the NoonModelService model,
 * and shows a dialog before user actions while vacation mode is on. Both setVacationMode overloads
 * choose which space guids go into the request, send it through KushHelper.alterStructure with the
 * caller's callback, and then may remove and set the geofence again through LocationUtils. The
 * checkVacation overloads ask isVacation first and, when it reports vacation, show a confirmation
 * dialog whose disable button calls the first setVacationMode with isActive false.
 */
package co.evbedex.alaska.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterStructureRequest;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonVacationMode;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;

public class VacationModeUtils {

    /**
     * Tag for the debug logs written by the dialog buttons.
     */
    private static final String TAG = Tag.make(VacationModeUtils.class);


    /**
     * Only static members exist, so instances are never needed.
     */
    private VacationModeUtils() {
    }

    /**
     * set all the spaces to vacation mode in current structure
     *
     * @param context  the context to use
     * @param isActive whether vacation mode is enabled
     */

    public static void setVacationMode(Context context, boolean isActive, Callback<NoonStructure> callback) {

        // Works on the current structure only; with none, the method returns without a request and
        // the callback is never called.
        final NoonStructure currentSt = NoonModelService.getInstance().getCurrentStructure();

        if (currentSt == null) {
            return;
        }
        final NoonVacationMode vacation = currentSt.getVacationMode();

        NoonAlterStructureRequest body = new NoonAlterStructureRequest();
        body.setVacationOn(isActive);
        // This overload always reports the cause as "manual"; the other overload lets the caller
        // pass it.
        body.setVacationOffCause("manual");
        body.setNightLightSpaces(null);
        body.setNightLightOn(null);

        List<String> spaceIds = new ArrayList<>();
        // A non-empty vacation space list is reused as is; otherwise every structure space is
        // taken except the "room_add_room" entry, so spaces A, B and room_add_room with no
        // vacation spaces give [A, B].
        if (vacation != null && vacation.getSpaces().size() > 0) {

            for (NoonSpace space : vacation.getSpaces()) {
                spaceIds.add(space.getGuid());
            }
        } else {
            for (NoonSpace space : currentSt.getSpaces()) {
                if (!space.getGuid().equals("room_add_room")) {
                    spaceIds.add(space.getGuid());
                }
            }
        }

        body.setVacationSpaces(spaceIds);

        // The fence is removed and set again right after the request is handed off, for both
        // values of isActive.
        KushHelper.getInstance().alterStructure(currentSt.getGuid(), body, callback);
        LocationUtils.getLocationUtilsInstance(context).removeFence();
        LocationUtils.getLocationUtilsInstance(context).setGeoFence();


    }

    public static void setVacationMode(Context context, String structureGuid, boolean isActive, String vacationOffCause, Callback<NoonStructure> callback) {
        // Finds the structure by guid in the whole model instead of using the current one; an
        // unknown guid returns silently and the callback is never called.
        final NoonStructure currentSt = ModelUtils.findStructure(structureGuid, NoonModelService.getInstance().getModel());

        if (currentSt == null) {
            return;
        }

        final NoonVacationMode vacation = currentSt.getVacationMode();

        NoonAlterStructureRequest body = new NoonAlterStructureRequest();
        body.setVacationOn(isActive);
        body.setVacationOffCause(vacationOffCause);
        body.setNightLightSpaces(null);
        body.setNightLightOn(null);

        List<String> spaceIds = new ArrayList<>();
        if (vacation != null && vacation.getSpaces().size() > 0) {

            for (NoonSpace space : vacation.getSpaces()) {
                spaceIds.add(space.getGuid());
            }
        } else {
            for (NoonSpace space : currentSt.getSpaces()) {
                if (!space.getGuid().equals("room_add_room")) {
                    spaceIds.add(space.getGuid());
                }
            }
        }

        body.setVacationSpaces(spaceIds);

        KushHelper.getInstance().alterStructure(currentSt.getGuid(), body, callback);

        // With cause "geofence" in any letter case the fence is left as it is, while any other
        // cause resets it as the first overload does. vacationOffCause must not be null, because
        // equalsIgnoreCase is called on it.
        if (!(vacationOffCause.equalsIgnoreCase("geofence"))) {
            LocationUtils.getLocationUtilsInstance(context).removeFence();
            LocationUtils.getLocationUtilsInstance(context).setGeoFence();
        }


    }


    /**
     * is vacation mode
     *
     * @param context the context to use
     */
    public static boolean isVacation(Context context) {
        // Passes the context and the current model to ModelUtils, which makes the decision.
        return ModelUtils.isCurrentStructureOnVacation(context, NoonModelService.getInstance().getModel());
    }

    /**
     * prompts a dialog asking the user if he wants to turn off vacation mode.
     * This is applicable only if we are actually on vacation mode.
     *
     * @return true if we are on vacation.
     */
    public static boolean checkVacation(final Activity activity) {
        // Returns false without a dialog when not on vacation, so the caller can carry on.
        if (!isVacation(activity)) {
            return false;
        }
        // The dialog is shown and true is returned at once, before the user chooses. Ok only logs,
        // and Disable turns vacation off with a null callback, so its result is not reported.
        DialogUtils
                .showConfirmationDialog(
                        activity,
                        R.string.home_control_settings_vacation,
                        R.string.vacation_explain,
                        R.drawable.icon_home_vacation,
                        R.string.ok,
                        R.string.disable,
                        () -> Log.d(TAG, "vacay continue"),
                        () -> {
                            Log.d(TAG, "vacay disable");
                            // disable vacation mode
                            setVacationMode(activity, false, null);
                        }
                );
        return true;
    }

    /**
     * prompts a dialog asking the user if he wants to turn off vacation mode.
     * This is applicable only if we are actually on vacation mode.
     *
     * @return true if we are on vacation.
     */
    public static boolean checkVacation(final Activity activity, final Callback<NoonStructure> callback) {
        // Same flow as the overload above, but Disable forwards the given callback so the caller
        // gets the alterStructure result.
        if (!isVacation(activity)) {
            return false;
        }
        DialogUtils
                .showConfirmationDialog(
                        activity,
                        R.string.home_control_settings_vacation,
                        R.string.vacation_explain,
                        R.drawable.icon_home_vacation,
                        R.string.ok,
                        R.string.disable,
                        () -> Log.d(TAG, "vacay continue"),
                        () -> {
                            Log.d(TAG, "vacay disable");
                            // disable vacation mode
                            setVacationMode(activity, false, callback);
                        }
                );
        return true;
    }
}
