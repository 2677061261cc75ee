package co.evbedex.alaska;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cloudstandin.CloudStandIn;

/**
 * The start command's host part (README), not a test: surefire runs it only when named with -Dtest=StartApp.
 * Android's part is played by Robolectric: it starts the cloud stand-in, lets Robolectric create the Application named
 * in the manifest, starts the launcher activity from its launcher intent and each activity the app starts from there,
 * runs the main looper until the screen settles, prints the activity showing and saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        String user = System.getProperty("cloud.user", "demo@example.com");
        cloud.addUser(user, System.getProperty("cloud.password", "demo1234"), "Demo", true);
        cloud.addRoom(cloud.addHome(user, "Home").get("guid").getAsString(), "Living room", "livingRoom");
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.stop();
    }

    @Test
    public void start() throws Exception {
        Activity showing = launch(Long.getLong("start.settleMillis", 8000));
        System.out.println("Showing: " + showing.getClass().getName());
        System.out.println("Screen: " + screenshot(showing, new File("target/screen.png")));
    }

    /** Starts the launcher activity, then each activity started from the one showing, until none is for settleMillis. */
    static Activity launch(long settleMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity showing = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < settleMillis) {
            if (intent != null) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                showing = Robolectric.buildActivity(type, intent).setup().get();
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return showing;
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
