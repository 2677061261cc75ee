/*
 * Drives the room schedule screens through a signed-in session and reads the results straight out
 * of the cloud's stored home. The first test builds a room with one line and two scenes, then
 * walks the schedule screen: time picker, two day toggles, a scene row, save. It checks the stored
 * schedule's fields, turns the schedule off through the list row's menu listener, and reopens it
 * by guid to give it another scene. The list screen is started before the schedule screen, so it
 * is the screen in front after saving. The second test only checks that a schedule screen rebuilt
 * from saved state with no extras finishes.
 */
package co.evbedex.alaska.settings.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import org.robolectric.shadows.ShadowDialog;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.settings.BaseSettingsListAdapter;
import co.evbedex.alaska.settings.SettingsItemViewHolder;
import co.evbedex.alaska.settings.schedule.schedule.ScheduleSettingsActivity;
import co.evbedex.alaska.settings.schedule.schedule_list.ScheduleListSettingsActivity;

/** A schedule the user makes for a room (scene, days, on time), stored by the cloud, toggled off from the list, then given another scene. */
public class ScheduleTest extends AppTest {

    /**
     * A RecyclerView adds its child rows only during layout. Without this measure and layout pass
     * at a fixed 1080×1920 size, getChildCount stays zero and no row can be found or clicked.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Taps the scene of this name in the schedule screen's scene list. */
    private static void pickScene(Activity schedule, String name) {
        RecyclerView scenes = schedule.findViewById(R.id.sceneList);
        layOut(scenes);
        // Only rows that fit in the laid-out area are searched. Every row whose title matches is
        // clicked, so two scenes of the same name would both be tapped.
        for (int i = 0; i < scenes.getChildCount(); i++) {
            // contentEquals compares against the CharSequence that getText returns, which need not
            // be a String.
            if (name.contentEquals(((TextView) scenes.getChildAt(i).findViewById(R.id.title)).getText())) {
                scenes.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void aScheduleMadeByTheUserIsCreatedToggledOffAndGivenAnotherScene() throws Exception {
        String email = newUser();
        // The new user's first home and its first space serve as the kitchen, so the user must
        // start with at least one of each.
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        String kitchen = cloud.find(home).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
        // The line is added before the scenes because the cloud gives each new scene levels only
        // for the lines the room already has.
        cloud.addLine(kitchen, "Cans", "led");
        String evening = cloud.addScene(kitchen, "Evening", "default", 60).get("guid").getAsString();
        String relax = cloud.addScene(kitchen, "Relax", "default", 30).get("guid").getAsString();
        Activity account = launch();
        // The account screen is switched to its sign-in form before the credentials are typed.
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        // Sign-in is done once the app has asked to start its next activity; start(null, …) then
        // brings that screen up.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        start(null, 1000);

        // Started first so that it lies under the schedule screen and comes back to the front once
        // the schedule is saved.
        start(new Intent(app(), ScheduleListSettingsActivity.class), 1000);
        Activity schedule = start(new Intent(app(), ScheduleSettingsActivity.class)
                .putExtra("extra_space_guid", kitchen), 1000);
        // Tapping the on time opens a separate time screen, which the next start(null, …) takes
        // up.
        schedule.findViewById(R.id.onTime).performClick();
        Activity time = start(null, 1000);
        time.findViewById(R.id.timeOfDay).performClick();
        // The time-of-day tap shows a TimePickerDialog, which is the latest dialog Robolectric
        // recorded.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 18:30 is what the stored onTime must hold below: hour 18, minute 30.
        picker.updateTime(18, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        time.findViewById(R.id.done).performClick();
        // Done closes the time screen, so the schedule screen is in front again.
        assertEquals(schedule, start(null, 1000));
        schedule.findViewById(R.id.monday).performClick();
        schedule.findViewById(R.id.wednesday).performClick();
        pickScene(schedule, "Evening");
        schedule.findViewById(R.id.saveButton).performClick();

        // The array is fetched once and then polled. This works because the cloud appends new
        // schedules to this same array object.
        JsonArray stored = cloud.find(home).getAsJsonArray("sceneSchedules");
        assertTrue(waitFor(() -> stored.size() == 1));
        JsonObject made = stored.get(0).getAsJsonObject();
        assertEquals(evening, made.getAsJsonObject("scene").get("guid").getAsString());
        // Days are numbered from Monday as 1, so the Monday and Wednesday taps give [1,3].
        assertEquals("[1,3]", made.get("daysOfWeek").toString());
        assertEquals(18, made.getAsJsonObject("onTime").get("hour").getAsInt());
        assertEquals(30, made.getAsJsonObject("onTime").get("minute").getAsInt());
        assertTrue(made.get("enabled").getAsBoolean());

        // Saving closed the schedule screen, leaving the list started earlier in front.
        Activity list = start(null, 1000);
        RecyclerView rows = list.findViewById(R.id.scheduleList);
        layOut(rows);
        // the row's options menu (androidx PopupMenu, which Robolectric does not record): its Toggle item
        PopupMenu menu = new PopupMenu(list, rows.getChildAt(0).findViewById(R.id.options));
        menu.inflate(R.menu.settings_schedule_toggle_off);
        // getDeclaredMethod finds the listener factory whatever its visibility, and setAccessible
        // lets the test call it. The factory is given the first row's holder and position 0.
        Method listener = BaseSettingsListAdapter.class.getDeclaredMethod("getOnMenuItemClickListener",
                SettingsItemViewHolder.class, int.class);
        listener.setAccessible(true);
        ((PopupMenu.OnMenuItemClickListener) listener.invoke(rows.getAdapter(),
                rows.getChildViewHolder(rows.getChildAt(0)), 0)).onMenuItemClick(menu.getMenu().findItem(R.id.toggle));

        // The home is fetched again on each poll, so the check reads the enabled flag as the cloud
        // now holds it.
        assertTrue(waitFor(() -> !cloud.find(home).getAsJsonArray("sceneSchedules").get(0).getAsJsonObject()
                .get("enabled").getAsBoolean()));

        // opened again from the list, the schedule takes another scene
        Activity edit = start(new Intent(app(), ScheduleSettingsActivity.class).putExtra("extra_space_guid", kitchen)
                .putExtra("extra_scene_schedule_guid", made.get("guid").getAsString()), 1000);
        pickScene(edit, "Relax");
        edit.findViewById(R.id.saveButton).performClick();
        // made is the cloud's own stored schedule, so its scene shows the change once the edit is
        // saved.
        assertTrue(waitFor(() -> relax.equals(made.getAsJsonObject("scene").get("guid").getAsString())));
    }

    @Test
    public void aScheduleScreenRecreatedFromSavedStateClosesWithoutCrashing() {
        // The activity gets a saved-state bundle but no intent extras, so it has no room or
        // schedule to show. It is expected to be finishing by the end of create.
        ActivityController<ScheduleSettingsActivity> restored =
                Robolectric.buildActivity(ScheduleSettingsActivity.class).create(new Bundle());
        assertTrue(restored.get().isFinishing());

        // Destroying the controller ends the activity's lifecycle instead of leaving it mid-way.
        restored.destroy();
    }
}
