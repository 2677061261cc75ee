package co.evbedex.alaska;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host part (README), not a test: surefire runs it only when named with -Dtest=StartApp.
 * Robolectric plays Android (AppTest): the cloud stand-in runs with a user it knows, Robolectric creates the
 * Application named in the manifest, the launcher activity starts from its launcher intent and each activity the app
 * starts from there, the main looper runs until the screen settles; then it prints the activity showing and saves a
 * picture of the screen.
 */
public class StartApp extends AppTest {

    @BeforeClass
    public static void knownUser() {
        String user = System.getProperty("cloud.user", "demo@example.com");
        cloud.addUser(user, System.getProperty("cloud.password", "demo1234"), "Demo", true);
        cloud.addRoom(cloud.addHome(user, "Home").get("guid").getAsString(), "Living room", "livingRoom");
    }

    @Test
    public void start() throws Exception {
        Activity showing = launch();
        System.out.println("Showing: " + showing.getClass().getName());
        View root = showing.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
