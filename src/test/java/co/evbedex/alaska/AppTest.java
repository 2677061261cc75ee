package co.evbedex.alaska;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cloudstandin.CloudStandIn;
import co.evbedex.alaska.kush.KushHelper;

/**
 * Base of the tests that run the app as Android starts it: Robolectric creates the Application named in the manifest
 * for each test, against the cloud stand-in, which runs once for all tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static CloudStandIn cloud;
    private static final AtomicInteger users = new AtomicInteger();

    @BeforeClass
    public static void startCloud() throws Exception {
        if (cloud == null) {
            cloud = CloudStandIn.start();
        }
    }

    /** Each test is a new process for the app: KushHelper starts once per process. */
    @After
    public void endProcess() throws Exception {
        Field instance = KushHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A new user the cloud knows, with a home of one room; returns the email (password "secret123"). */
    protected static String newUser() {
        String email = "user" + users.incrementAndGet() + "@example.com";
        cloud.addUser(email, "secret123", "User", true);
        cloud.addRoom(cloud.addHome(email, "Home").get("guid").getAsString(), "Kitchen", "kitchen");
        return email;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper while the app's threads work, until the condition holds or 20 s pass. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 20_000);
    }

    protected static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The activities the app has started, the one showing last (Android's back stack). */
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /**
     * Android's part: starts the activity the intent names, then each one the app starts from there; when the one
     * showing finishes, hands its result to the one below and resumes it. Returns the one showing once nothing has
     * happened for settleMillis.
     */
    protected static Activity start(Intent intent, long settleMillis) throws Exception {
        while (true) {
            if (intent != null) {
                if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                    stack.peek().pause();
                }
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, intent).setup());
            } else if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                Activity done = stack.pop().pause().stop().destroy().get();
                if (!stack.isEmpty()) {
                    try {
                        shadowOf(stack.peek().get()).receiveResult(done.getIntent(),
                                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started with startActivity: no result to hand back
                    }
                    stack.peek().resume();
                }
            } else if (!waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null
                    || !stack.isEmpty() && stack.peek().get().isFinishing(), settleMillis)) {
                return stack.isEmpty() ? null : stack.peek().get();
            }
            intent = shadowOf(app()).getNextStartedActivity();
        }
    }

    /** The activity showing once the app has settled (3 s without a change) after what the test did. */
    protected static Activity showing() throws Exception {
        return start(null, 3000);
    }

    /** Starts the launcher activity from its launcher intent. */
    protected static Activity launch() throws Exception {
        stack.clear();
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), 3000);
    }

    /** The app's viper websocket is open, so a change the cloud pushes reaches it. */
    protected static boolean viperConnected() {
        try {
            java.lang.reflect.Field f = KushHelper.class.getDeclaredField("viperListener");
            f.setAccessible(true);
            Object viper = f.get(KushHelper.getInstance());
            if (viper == null) {
                return false;
            }
            java.lang.reflect.Field l = viper.getClass().getDeclaredField("mListener");
            l.setAccessible(true);
            Object listener = l.get(viper);
            java.lang.reflect.Method connected = listener.getClass().getDeclaredMethod("isConnected");
            connected.setAccessible(true);
            return (Boolean) connected.invoke(listener);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
