/*
 * Checks rules that KushHelper and NoonModelService rely on. These are stack-name matching,
 * renewing a token once on a 401, what a refused renewal does, how viper changes update the model,
 * sorting access users who have no email, and replacing a device created twice. The HTTP tests
 * sign in first and use a MockWebServer. The model tests load a small model from JSON, push
 * changes into the viper subject and wait briefly before reading the model back.
 */
package co.evbedex.alaska.kush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonLeaseAccessUser;
import co.evbedex.alaska.model.NoonLoginRequest;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonViper;
import co.evbedex.alaska.kush.services.FinnService;
import co.evbedex.alaska.utils.ModelUtils;
import io.reactivex.subjects.PublishSubject;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The rules KushHelper's jobs rest on: the stack choice, token renewal, viper changes applied to the model. */
public class KushRulesTest extends AppTest {

    @Test
    public void whichStackMatchesNamesIgnoringCaseAndFallsBackToProdInAReleaseBuild() {
        // Matching ignores case, and "LOCAL" maps to LOCALHOST, so the names accepted are not the
        // enum constant names.
        assertEquals(KushStack.DEV, KushStack.whichStack("Dev"));
        assertEquals(KushStack.LOCALHOST, KushStack.whichStack("LOCAL"));
        assertEquals(KushStack.PROD, KushStack.whichStack("prod"));
        // Both null and an unknown name such as "staging" fall back to PROD.
        assertEquals(KushStack.PROD, KushStack.whichStack(null));
        assertEquals(KushStack.PROD, KushStack.whichStack("staging"));
    }

    @Test
    public void aRefusedTokenIsRenewedOnceAndTheRequestRetriedWithTheNewOne() throws Exception {
        KushJobsTest.signIn(newUser());
        KushHelper kush = KushHelper.getInstance();
        String first = kush.getToken();
        try (MockWebServer service = new MockWebServer()) {
            // Four queued answers: the first call gets 401 and then ok after one retry, and the
            // second call takes both remaining 401s, one for the request and one for its retry.
            service.enqueue(new MockResponse().setResponseCode(401));
            service.enqueue(new MockResponse().setBody("ok"));
            service.enqueue(new MockResponse().setResponseCode(401));
            service.enqueue(new MockResponse().setResponseCode(401));
            OkHttpClient client = OkHttpUtils.getOkHttpClient(true);
            Request request = new Request.Builder().url(service.url("/api/query")).build();

            // The caller sees only the retried answer's 200, never the first 401.
            assertEquals(200, client.newCall(request).execute().code());
            String second = kush.getToken();
            assertNotEquals(first, second);
            // takeRequest returns the requests in order, so the first carried the old token and
            // the retry carried the renewed one.
            assertEquals("Bearer " + first, service.takeRequest().getHeader("Authorization"));
            assertEquals("Bearer " + second, service.takeRequest().getHeader("Authorization"));

            // Refused again after the renewal: the refusal stands, no second renewal round.
            assertEquals(401, client.newCall(request).execute().code());
            // Four means two requests per call, so each call is retried at most once.
            assertEquals(4, service.getRequestCount());
        }
        assertTrue(kush.isLoggedIn());
    }

    @Test
    public void aRefusedRenewalPublishesCannotRenewAndDropsTheToken() throws Exception {
        String email = newUser();
        KushJobsTest.signIn(email);
        KushHelper kush = KushHelper.getInstance();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Records the code of every error the helper publishes after this point.
        kush.getKushErrorObservable().subscribe(error -> codes.add(error.getErrorCode()));
        // The same user signs in on another phone: the cloud hands out a new token, the app's is refused.
        NoonLoginRequest login = new NoonLoginRequest();
        login.setEmail(email);
        login.setPassword("secret123");
        // Logs in directly through FinnService rather than through KushHelper, so the helper keeps
        // the token the cloud now refuses.
        assertTrue(((FinnService) KushServices.Finn.getService(kush.getServiceStack())).login(login).execute()
                .isSuccessful());

        // Runs on its own thread with a 10 s join, so a query that never returns cannot stall the
        // test beyond that.
        Thread query = new Thread(kush::updateModelSync);
        query.start();
        query.join(10_000);

        // CANNOT_RENEW must be published exactly once, not once per retry.
        assertEquals(1, Collections.frequency(codes, KushError.CANNOT_RENEW));
        assertFalse(kush.isLoggedIn());
    }

    @Test
    public void viperChangesApplyToTheModel() throws Exception {
        // The model has user u1 and home h1; space s1 has scenes sc1 and sc2 with sc1 active, line
        // l1 at level 80, and device d1 online on l1.
        NoonModel loaded = new Gson().fromJson("{\"user\":{\"guid\":\"u1\",\"emailValid\":false},"
                + "\"leases\":[{\"structure\":{\"guid\":\"h1\",\"name\":\"Home\",\"spaces\":[{\"guid\":\"s1\","
                + "\"name\":\"Kitchen\",\"lightsOn\":false,\"activeScene\":{\"guid\":\"sc1\"},"
                + "\"scenes\":[{\"guid\":\"sc1\",\"name\":\"Bright\"},{\"guid\":\"sc2\",\"name\":\"Dim\"}],"
                + "\"lines\":[{\"guid\":\"l1\",\"dimmingLevel\":80}],"
                + "\"devices\":[{\"guid\":\"d1\",\"isOnline\":true,\"isMaster\":true,\"line\":{\"guid\":\"l1\"}}]}]}}]}",
                NoonModel.class);
        NoonModelService models = NoonModelService.getInstance();
        models.alterUser(loaded.getUser());
        models.alterLeases(new ArrayList<>(loaded.getLeases()));
        // The current structure is set to h1 before changes arrive, because the isOnline("s1")
        // check below reads the space without a model argument.
        models.setCurrentStructure("h1", app());
        @SuppressWarnings("unchecked")
        PublishSubject<NoonChange> viper = (PublishSubject<NoonChange>) KushHelper.getInstance().getViperObservable();

        for (String change : new String[]{
                "{\"guid\":\"s1\",\"fields\":[{\"name\":\"lightsOn\",\"value\":true},"
                        + "{\"name\":\"activeScene\",\"value\":{\"guid\":\"sc2\"}}]}",
                "{\"guid\":\"s1\",\"fields\":[{\"name\":\"activeScene\",\"value\":{\"guid\":\"unknown\"}}]}",
                "{\"guid\":\"l1\",\"fields\":[{\"name\":\"dimmingLevel\",\"value\":40}]}",
                "{\"guid\":\"d1\",\"fields\":[{\"name\":\"isOnline\",\"value\":false}]}",
                "{\"guid\":\"u1\",\"fields\":[{\"name\":\"emailValid\",\"value\":true}]}"}) {
            NoonViper notification = new Gson().fromJson(
                    "{\"event\":\"notification\",\"data\":{\"changes\":[" + change + "]}}", NoonViper.class);
            // Each change is wrapped in a notification and parsed back out, so the wrapper's JSON
            // shape is exercised too.
            viper.onNext(notification.getData().getChanges().get(0));
        }
        // The condition never holds, so this only waits 300 ms for the changes to be applied.
        waitFor(() -> false, 300);

        NoonModel model = models.getModel();
        assertTrue(ModelUtils.findSpace("s1", model).getLightsOn());
        assertEquals("sc2", ModelUtils.findSpace("s1", model).getActiveScene().getGuid());
        assertEquals(Long.valueOf(40), ModelUtils.findLine("l1", model).getDimmingLevel());
        assertFalse(ModelUtils.findDevice("d1", model).isOnline());
        // With d1, the room's only device, offline, the room itself counts as offline.
        assertFalse(ModelUtils.isOnline("s1"));
        assertTrue(model.getUser().getEmailValid());
    }

    @Test
    public void viperChangesSkipANullUserValueAndAnEmptyDeviceList() throws Exception {
        NoonModel loaded = new Gson().fromJson("{\"user\":{\"guid\":\"u1\",\"emailValid\":false},"
                + "\"leases\":[{\"structure\":{\"guid\":\"h1\",\"name\":\"Home\",\"spaces\":[{\"guid\":\"s1\","
                + "\"name\":\"Kitchen\",\"lightsOn\":false,\"devices\":[]}]}}]}", NoonModel.class);
        NoonModelService models = NoonModelService.getInstance();
        models.alterUser(loaded.getUser());
        models.alterLeases(new ArrayList<>(loaded.getLeases()));
        models.setCurrentStructure("h1", app());
        @SuppressWarnings("unchecked")
        PublishSubject<NoonChange> viper = (PublishSubject<NoonChange>) KushHelper.getInstance().getViperObservable();

        // A null user name and an empty devices list come first in their changes, and the fields
        // after them must still be applied.
        for (String change : new String[]{
                "{\"guid\":\"u1\",\"fields\":[{\"name\":\"name\",\"value\":null},"
                        + "{\"name\":\"emailValid\",\"value\":true}]}",
                "{\"guid\":\"s1\",\"fields\":[{\"name\":\"devices\",\"value\":[]},"
                        + "{\"name\":\"lightsOn\",\"value\":true}]}"}) {
            viper.onNext(new Gson().fromJson(change, NoonChange.class));
        }
        waitFor(() -> false, 300);

        // These later fields being set shows that the null value and the empty list were skipped
        // rather than stopping the change.
        assertTrue(models.getModel().getUser().getEmailValid());
        assertTrue(ModelUtils.findSpace("s1", models.getModel()).getLightsOn());
    }

    @Test
    public void theAccessListIsSortedWhenTwoUsersHaveNoEmail() throws Exception {
        ArrayList<NoonLeaseAccessUser> users = new ArrayList<>(Arrays.asList(new NoonLeaseAccessUser(), new NoonLeaseAccessUser()));
        // Sorting runs on a daemon thread with a 5 s join: if it never ends, the test fails on
        // isAlive and the thread does not keep the JVM running.
        Thread sort = new Thread(() -> NoonModelService.getInstance().setLeaseAccessUsers(users));
        sort.setDaemon(true);
        sort.start();
        sort.join(5_000);

        assertFalse("sorting ended", sort.isAlive());
        // The stored list must equal the one passed in, after sorting two users with no email.
        assertEquals(users, NoonModelService.getInstance().getLeaseAccessUsers());
    }

    @Test
    public void aDeviceCreatedAgainUpdatesTheStoredOne() {
        // Device d1 starts in s1 named Old and offline, and the space has no lines.
        NoonModel loaded = new Gson().fromJson("{\"leases\":[{\"structure\":{\"guid\":\"h1\",\"name\":\"Home\","
                + "\"spaces\":[{\"guid\":\"s1\",\"name\":\"Kitchen\",\"lines\":[],"
                + "\"devices\":[{\"guid\":\"d1\",\"name\":\"Old\",\"isOnline\":false}]}]}}]}", NoonModel.class);
        NoonModelService models = NoonModelService.getInstance();
        models.alterLeases(new ArrayList<>(loaded.getLeases()));

        // Creates d1 again in s1 with a new name, a type, and online state.
        models.createDevice(new Gson().fromJson("{\"guid\":\"d1\",\"name\":\"Dimmer\",\"type\":\"dimmer\","
                + "\"isOnline\":true}", NoonDevice.class), "s1");

        NoonDevice stored = ModelUtils.findDevice("d1", models.getModel());
        assertEquals("Dimmer", stored.getName());
        assertEquals("dimmer", stored.getType());
        assertTrue(stored.isOnline());
        // Still one device: the stored d1 took the new values instead of a second d1 being added.
        assertEquals(1, ModelUtils.findSpace("s1", models.getModel()).getDevices().size());
    }
}
