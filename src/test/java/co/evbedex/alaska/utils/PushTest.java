/*
 * Feeds Firebase messages to the app's messaging service by calling its callbacks directly, then
 * checks what Robolectric's notification manager holds. Messages are built from alternating key
 * and value strings, and notifications are matched by the title and text in their extras. The
 * away-scene test follows an action button from its PendingIntent through the broadcast receiver
 * into the job service. It confirms the work was enqueued, runs it by hand and checks the cloud's
 * kitchen. Registration is checked by reading the notification record the cloud stored for the
 * user.
 */
package co.evbedex.alaska.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;
import co.evbedex.alaska.settings.PrivacySettingsActivity;
import co.evbedex.alaska.settings.services.AwaySceneJobIntentService;
import co.evbedex.alaska.settings.services.NotificationActionJobIntentService;

/** Push notifications: the device's token registered with the cloud, each message kind, the away scene's actions. */
public class PushTest extends AppTest {

    /**
     * Same sign-in steps as the other screen tests: switch to the sign-in form, type the
     * credentials, wait for the next activity and bring it up.
     */
    static Activity signIn(String email) throws Exception {
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        return start(null, 1000);
    }

    private static MessagingServiceUtils service() {
        // Each call builds and creates a new service instance, so its onCreate has run before a
        // message is fed in.
        return Robolectric.buildService(MessagingServiceUtils.class).create().get();
    }

    private static RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Reads the arguments two at a time, key then value. An odd count throws at the last key,
        // which has no value.
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.addData(keyValues[i], keyValues[i + 1]);
        }
        return builder.build();
    }

    private static List<Notification> posted() {
        // The shadow lists only notifications still posted, so a cancelled one drops out of the
        // count.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification titled(String title) {
        for (Notification n : posted()) {
            if (title.equals(title(n))) {
                return n;
            }
        }
        // A missing notification fails the test, naming the title it looked for.
        throw new AssertionError("no notification titled " + title);
    }

    private static String title(Notification n) {
        // String.valueOf gives "null" for a missing title instead of throwing, so the comparisons
        // stay plain.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void enablingPushRegistersTheDevicesTokenWithTheCloud() throws Exception {
        String email = newUser();
        signIn(email);
        // A fixed Android ID makes the device id the app derives the same on every run.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The token arrives before push is enabled, so enabling has a token to register.
        service().onNewToken("fcm-token-1");

        Activity privacy = start(new Intent(app(), PrivacySettingsActivity.class), 1000);
        privacy.findViewById(R.id.notifications_status).performClick();
        // The condition is never true, so this only lets 500 ms pass while the confirmation dialog
        // shows.
        waitFor(() -> false, 500);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        assertTrue(waitFor(() -> cloud.user(email).has("notification")));
        JsonObject registered = cloud.user(email).getAsJsonObject("notification");
        assertEquals("fcm-token-1", registered.get("notificationToken").getAsString());
        assertEquals("android", registered.get("os").getAsString());
        // The registered guid must be the id the app derives for this device.
        assertEquals(MessagingServiceUtils.Companion.getUniqueDeviceID(app()), registered.get("guid").getAsString());
    }

    @Test
    public void eachMessageKindPostsItsNotification() throws Exception {
        String email = newUser();
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        signIn(email);
        MessagingServiceUtils service = service();

        // structure-guid names the user's home; the text is checked only for its ending.
        service.onMessageReceived(message("loc-key", "VACATION_MODE_DISABLED", "structure-guid", home));
        assertEquals(1, posted().size());
        Notification vacation = titled(app().getString(R.string.vacation_mode_disabled_title));
        assertTrue(text(vacation), text(vacation).endsWith(" Home."));

        waitFor(() -> false, 1100); // notification ids are the time to the second
        service.onMessageReceived(message("loc-key", "OCCUPANCY_IN_SPACE", "space-guid", "s1"));
        assertEquals(2, posted().size());
        titled(app().getString(R.string.notifications_occupancy_motion_detected_title));

        waitFor(() -> false, 1100);
        // Here loc-key sits inside a JSON string under GCM, which is itself inside the JSON of the
        // default key. The service still finds VACATION_MODE_DISABLED and posts its message.
        service.onMessageReceived(message("default",
                "{\"GCM\":\"{\\\"data\\\":{\\\"loc-key\\\":\\\"VACATION_MODE_DISABLED\\\"}}\"}"));
        assertEquals(3, posted().size());
        assertTrue(posted().stream().anyMatch(n -> app().getString(R.string.vacation_mode_disabled_message).equals(text(n))));

        // An unknown loc-key and a message with no loc-key post nothing, so the count stays at
        // three.
        service.onMessageReceived(message("loc-key", "SOMETHING_ELSE"));
        service.onMessageReceived(message("other", "value"));
        assertEquals(3, posted().size());
    }

    @Test
    public void theAwaySceneNotificationsOkRunsTheAwaySceneAndCancelDismissesIt() throws Exception {
        String email = newUser();
        String home = cloud.homesOf(email).get(0).get("guid").getAsString();
        String kitchen = cloud.find(home).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
        cloud.addLine(kitchen, "Cans", "led");
        String dim = cloud.addScene(kitchen, "Dim", "default", 20).get("guid").getAsString();
        JsonArray spaces = new JsonArray();
        JsonObject kitchenScene = new JsonObject();
        kitchenScene.addProperty("space", kitchen);
        kitchenScene.addProperty("scene", dim);
        spaces.add(kitchenScene);
        cloud.addWholeHomeScene(home, "Home", new JsonArray());
        // Away sets the kitchen to Dim; Home controls no room.
        cloud.addWholeHomeScene(home, "Away", spaces);
        signIn(email);
        MessagingServiceUtils.Companion.setNOTIFICATION_ID(0);

        service().onMessageReceived(message("loc-key", "ENABLE_AWAY_SCENE"));
        // The away message posts a notification with two actions, Ok first and Cancel second.
        Notification away = posted().get(0);
        assertEquals("Your lights are currently on.", title(away));
        assertEquals("Ok", away.actions[0].title.toString());
        assertEquals("Cancel", away.actions[1].title.toString());

        // The action's PendingIntent is not fired. Its saved Intent is taken from the shadow and
        // handed to the receiver by hand.
        new NotificationBroadCastReceiver().onReceive(app(), shadowOf(away.actions[0].actionIntent).getSavedIntent());
        Intent ok = pendingWork(AwaySceneJobIntentService.class);
        // Once the job is found enqueued, the work is run by calling onHandleWork directly.
        Robolectric.buildService(AwaySceneJobIntentService.class).create().get().onHandleWork(ok);
        // Ok has worked once the kitchen's active scene is Dim and its lights are on.
        assertTrue(waitFor(() -> cloud.find(kitchen).has("activeScene")
                && dim.equals(cloud.find(kitchen).getAsJsonObject("activeScene").get("guid").getAsString())
                && cloud.find(kitchen).get("lightsOn").getAsBoolean()));

        new NotificationBroadCastReceiver().onReceive(app(), shadowOf(away.actions[1].actionIntent).getSavedIntent());
        Intent cancel = pendingWork(NotificationActionJobIntentService.class);
        Robolectric.buildService(NotificationActionJobIntentService.class).create().get().onHandleWork(cancel);
        // Cancel leaves no notification posted.
        assertEquals(0, posted().size());
    }

    @Test
    public void theAwaySceneNotificationLeavesAnotherNotificationShown() throws Exception {
        // No sign-in is needed here, since only the posted notifications are checked.
        MessagingServiceUtils service = service();
        service.onMessageReceived(message("loc-key", "OCCUPANCY_IN_SPACE", "space-guid", "s1"));
        service.onMessageReceived(message("loc-key", "ENABLE_AWAY_SCENE"));
        assertEquals(2, posted().size());

        // The Cancel action's work (its path through the receiver is the test above).
        Robolectric.buildService(NotificationActionJobIntentService.class).create().get().onHandleWork(new Intent());
        // Cancel removes only the away notification; the occupancy one stays.
        assertEquals(1, posted().size());
        titled(app().getString(R.string.notifications_occupancy_motion_detected_title));
    }

    /** The work Android's JobScheduler holds for this job service (JobIntentService enqueues it there). */
    private static Intent pendingWork(Class<?> service) {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job whose component is this service class shows that the receiver enqueued it.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                // Only the job's presence is checked; the Intent handed back is empty.
                return new Intent();
            }
        }
        throw new AssertionError("nothing enqueued for " + service.getSimpleName());
    }
}
