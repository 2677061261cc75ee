package co.evbedex.alaska.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.R;

/** Tests that start on the home screen: a user signs in through the app to a home the cloud holds. */
public abstract class HomeScreen extends AppTest {

    protected String email;
    protected JsonObject home;

    /** A new user with a home and no rooms. */
    protected JsonObject newHome() {
        email = "scenes" + System.nanoTime() + "@example.com";
        cloud.addUser(email, "secret123", "User", true);
        home = cloud.addHome(email, "Home");
        return home;
    }

    /** A room with one dimmable line and these scenes (default type, 80% each). */
    protected JsonObject room(String name, String... scenes) {
        JsonObject room = cloud.addRoom(home.get("guid").getAsString(), name, "living");
        cloud.addLine(room.get("guid").getAsString(), name + " lights", "led");
        for (String scene : scenes) {
            cloud.addScene(room.get("guid").getAsString(), scene, "default", 80);
        }
        return room;
    }

    /** Signs in as the account screen asks, and returns the home screen. */
    protected Activity signIn() throws Exception {
        Activity account = launch();
        account.findViewById(R.id.sign_in_toggle_link).performClick();
        ((EditText) account.findViewById(R.id.input_email)).setText(email);
        ((EditText) account.findViewById(R.id.input_password)).setText("secret123");
        account.findViewById(R.id.login_account_button).performClick();
        Activity home = account;
        for (int i = 0; i < 5 && !(home instanceof GridViewActivity); i++) {
            waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
            home = start(null, 500);
        }
        return home;
    }

    /** The user taps the room's name on the home screen; returns the screen once settled. */
    protected static Activity openRoom(final Activity screen, String name) throws Exception {
        waitFor(() -> withText(screen.getWindow().getDecorView(), name) != null);
        View title = withText(screen.getWindow().getDecorView(), name);
        if (title == null) {
            throw new AssertionError("no room named " + name + " on " + screen);
        }
        title.performClick();
        waitFor(() -> screen.findViewById(R.id.scene_pager) != null && screen.findViewById(R.id.scene_pager).isShown());
        return screen;
    }

    protected static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String guid(JsonObject o) {
        return o.get("guid").getAsString();
    }

    /** The guid of the room's active scene as the cloud stores it, or null. */
    protected static String activeScene(JsonObject room) {
        JsonObject stored = cloud.find(guid(room));
        return stored.has("activeScene") && stored.get("activeScene").isJsonObject()
                && stored.getAsJsonObject("activeScene").has("guid")
                && !stored.getAsJsonObject("activeScene").get("guid").isJsonNull()
                ? stored.getAsJsonObject("activeScene").get("guid").getAsString() : null;
    }
}
