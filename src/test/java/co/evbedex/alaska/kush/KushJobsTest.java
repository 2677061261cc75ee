/*
 * Signs in through KushHelper against the test cloud and checks the state that sign-in leaves: the
 * stored token, the URLs and endpoints, and the loaded model. It also checks that a device report
 * reaches the local model over the viper stream while the app's own change is not applied a second
 * time. Finally, it restarts the deprecated helper from the application's client and environment.
 * signIn is also called from KushRulesTest; homeOf and kitchenOf read the user's first home and
 * that home's first space from the cloud.
 */
package co.evbedex.alaska.kush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import co.evbedex.alaska.AlaskaApplication;
import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.model.NoonLoginResponse;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.utils.ModelUtils;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The cloud jobs as KushHelper runs them against the stand-in: sign-in, the model query, the viper stream. */
public class KushJobsTest extends AppTest {

    /** Signs in through KushHelper as AccountActivity does; returns once the startup tasks have run. */
    static void signIn(String email) throws InterruptedException {
        // Holds either the Response or the Throwable, so one null check covers both outcomes.
        AtomicReference<Object> result = new AtomicReference<>();
        KushHelper.getInstance().login(email, "secret123", new Callback<NoonLoginResponse>() {
            @Override
            public void onResponse(Call<NoonLoginResponse> call, Response<NoonLoginResponse> response) {
                result.set(response);
            }

            @Override
            public void onFailure(Call<NoonLoginResponse> call, Throwable t) {
                result.set(t);
            }
        });
        assertTrue("login answered", waitFor(() -> result.get() != null));
        // The message is the result itself, so a failed sign-in shows its exception.
        assertTrue(String.valueOf(result.get()), result.get() instanceof Response);
    }

    static String homeOf(String email) {
        return cloud.homesOf(email).get(0).get("guid").getAsString();
    }

    static String kitchenOf(String email) {
        return cloud.homesOf(email).get(0).getAsJsonArray("spaces").get(0).getAsJsonObject().get("guid").getAsString();
    }

    @Test
    public void signingInHoldsTheTokenRunsTheStartupTasksAndFillsTheModel() throws Exception {
        String email = newUser();
        KushHelper kush = KushHelper.getInstance();

        signIn(email);

        assertTrue(kush.isLoggedIn());
        // The token in memory must match the one saved under Token in ALASKA_AUTH_PREFS.
        assertEquals(kush.getToken(), app().getSharedPreferences("ALASKA_AUTH_PREFS", Context.MODE_PRIVATE)
                .getString("Token", null));
        assertEquals(email, kush.getUserEmail());
        assertNotNull("dex urls", kush.getUrls());
        // Sign-in must also have loaded the endpoints, including the notification websocket
        // address.
        assertNotNull("endpoints", KushServices.getEndpoints().getNotification_ws());
        NoonModel model = NoonModelService.getInstance().getModel();
        assertEquals(cloud.user(email).get("guid").getAsString(), model.getUser().getGuid());
        NoonStructure home = ModelUtils.findStructure(homeOf(email), model);
        assertEquals("Home", home.getName());
        NoonSpace kitchen = ModelUtils.findSpace(kitchenOf(email), model);
        assertEquals("Kitchen", kitchen.getName());
    }

    @Test
    public void changesFromElsewhereReachTheModelOverViperAndTheAppsOwnEchoIsDropped() throws Exception {
        String email = newUser();
        signIn(email);
        String kitchen = kitchenOf(email);
        NoonSpace space = ModelUtils.findSpace(kitchen);
        assertFalse(Boolean.TRUE.equals(space.getLightsOn()));

        // The room's switch turns the lights on; the app hears it once its websocket is open.
        assertTrue("viper change reached the model", waitFor(() -> {
            // Sent again on every poll, for up to 20 s, so at least one report arrives after the
            // socket is open.
            cloud.deviceReports(kitchen, "lightsOn", new JsonPrimitive(true));
            return Boolean.TRUE.equals(ModelUtils.findSpace(kitchen).getLightsOn());
        }, 20_000));

        // The app turns them off: the cloud stores it and echoes it with the app's own tid, which is dropped.
        AtomicReference<Response<ResponseBody>> sent = new AtomicReference<>();
        KushHelper.getInstance().setLight(kitchen, false, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                sent.set(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        assertTrue(waitFor(() -> sent.get() != null));
        assertTrue(sent.get().isSuccessful());
        assertFalse(cloud.find(kitchen).get("lightsOn").getAsBoolean());
        // A change to another field serves as a marker: once it reaches the model, the echo of
        // lightsOn=false sent earlier must already have been handled.
        cloud.deviceReports(kitchen, "lightingConfigModified", new JsonPrimitive(true));
        assertTrue(waitFor(() -> Boolean.TRUE.equals(ModelUtils.findSpace(kitchen).getLightingConfigModified())));
        // lightsOn is still true in the model, so the echo carrying the app's own tid was dropped
        // rather than applied.
        assertTrue(ModelUtils.findSpace(kitchen).getLightsOn());
    }

    @Test
    public void theDeprecatedHelperStartedAfterSignInHoldsTheSession() throws Exception {
        String email = newUser();
        signIn(email);
        // Clears the helper's static instance through reflection, so start runs on an empty
        // singleton.
        Field instance = KushHelperDep.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Both fields are private to the application, so they are read through reflection.
        Field apiClient = AlaskaApplication.class.getDeclaredField("apiClient");
        Field environment = AlaskaApplication.class.getDeclaredField("environment");
        apiClient.setAccessible(true);
        environment.setAccessible(true);

        KushHelperDep.start((ApiClient) apiClient.get(app()), (Environment) environment.get(app()));

        // The new instance picks up the session that signIn left behind.
        assertTrue(KushHelperDep.getInstance().isLoggedIn());
        assertEquals(email, KushHelperDep.getInstance().getUserEmail());
    }
}
