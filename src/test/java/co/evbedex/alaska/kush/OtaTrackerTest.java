/*
 * Feeds one-field NoonChange messages into OtaHelper.OtaTracker.processViperOtaMessage and
 * records, in order, which callback methods the tracker calls. A recording callback is installed
 * before each test. After each test it is removed and the static otaStatusMap is cleared, so a
 * guid's tracked state cannot carry into the next test. Assertions compare whole lists, so both
 * the order and the number of calls matter. One test installs its own callback instead, to capture
 * the timeout Runnable that the tracker hands over on each percent update.
 */
package co.evbedex.alaska.kush;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;
import co.evbedex.alaska.model.NoonSpace;

/** The OTA tracker's states as the viper stream moves a switch through download, install and its new version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtaTrackerTest {

    /**
     * Labels of the callbacks in the order the tracker called them; a duplicate label means the
     * callback fired twice.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * getSpace returns null and setSpace ignores its argument, so the tracker sees no space here;
     * every other method only appends its label.
     */
    private final OtaHelper.Callback views = new OtaHelper.Callback() {
        public NoonSpace getSpace() { return null; }
        public void setSpace(NoonSpace space) { }
        public void onPercentDownloaded(Long maxTimeLeft) { seen.add("percent"); }
        public void onDefaultTiming() { seen.add("defaultTiming"); }
        public void onObjectStagedInTarget(String guid) { seen.add("staged"); }
        public void onRetryOtaDownload(String guid) { seen.add("retry"); }
        public void onMaxRetryFailure(String guid) { seen.add("maxRetry"); }
        public void onDownloadingObject(String guid) { seen.add("downloading"); }
        public void onDeployingObject(String guid) { seen.add("deploying"); }
        public void onRefreshPercentDownloaded(Runnable timeout) { seen.add("refreshTimeout"); }
        public void onStopPercentDownloadedTimeout(Runnable timeout) { seen.add("stopTimeout"); }
        public void onSoftwareVersion(String guid, String version) { seen.add("version " + version); }
    };

    @Before
    public void listen() {
        OtaHelper.OtaTracker.setCallback(views);
    }

    @After
    public void forget() {
        OtaHelper.OtaTracker.setCallback(null);
        // otaStatusMap is static and keyed by guid (d1 is read from it below), so entries would
        // otherwise outlive the test that made them.
        OtaHelper.otaStatusMap.clear();
    }

    /**
     * Wraps one field and its value in a NoonChange for the guid, with 1L as its second argument,
     * and hands it to the tracker at once on the calling thread.
     */
    private static void viper(String guid, String field, Object value) {
        NoonField f = new NoonField();
        f.setName(field);
        f.setValue(value);
        OtaHelper.OtaTracker.processViperOtaMessage(new NoonChange(guid, 1L, Collections.singletonList(f)));
    }

    @Test
    public void downloadThenStagingThenDeployThenTheNewVersion() {
        // The expected list maps each message: downloadingObject gives downloading; 0.4 gives
        // refreshTimeout then defaultTiming; objectStagedInTarget gives stopTimeout then staged;
        // deployingObject gives stopTimeout then deploying; the version gives "version 2.0".
        viper("d1", "otaInstallState", "downloadingObject");
        viper("d1", "percentDownloaded", 0.4);
        viper("d1", "otaInstallState", "objectStagedInTarget");
        // Staging sets the tracked percentage to 1.0 exactly (delta 0), even though only 0.4 was
        // reported.
        assertEquals(1.0, OtaHelper.otaStatusMap.get("d1").getPercentDownloaded(), 0);
        viper("d1", "otaInstallState", "deployingObject");
        viper("d1", "softwareVersion", "2.0");

        assertEquals(List.of("downloading", "refreshTimeout", "defaultTiming", "stopTimeout", "staged",
                "stopTimeout", "deploying", "version 2.0"), seen);
    }

    @Test
    public void aCancelledDownloadIsRetriedTwiceThenFails() {
        // Three cancellations of the same guid: the first two ask for a retry and the third
        // reports the retry limit, so the count is kept per guid between messages.
        for (int i = 0; i < 3; i++) {
            viper("d2", "otaInstallState", "objectCancelled");
        }

        assertEquals(List.of("retry", "retry", "maxRetry"), seen);
    }

    @Test
    public void aStalledDownloadTimesOutIntoARetry() {
        List<Runnable> timeouts = new ArrayList<>();
        // Replaces the recording callback for this test only; forget() still clears it afterwards.
        OtaHelper.OtaTracker.setCallback(new OtaHelper.Callback() {
            public NoonSpace getSpace() { return null; }
            public void setSpace(NoonSpace space) { }
            public void onPercentDownloaded(Long maxTimeLeft) { }
            public void onDefaultTiming() { }
            public void onObjectStagedInTarget(String guid) { }
            public void onRetryOtaDownload(String guid) { seen.add("retry " + guid); }
            public void onMaxRetryFailure(String guid) { }
            public void onDownloadingObject(String guid) { }
            public void onDeployingObject(String guid) { }
            public void onRefreshPercentDownloaded(Runnable timeout) { timeouts.add(timeout); }
            public void onStopPercentDownloadedTimeout(Runnable timeout) { }
            public void onSoftwareVersion(String guid, String version) { }
        });
        viper("d3", "percentDownloaded", 0.1);
        viper("d3", "percentDownloaded", 0.2);

        // Both updates must hand over the same Runnable, so a new percentage reschedules the one
        // timeout rather than adding a second one.
        assertEquals(timeouts.get(0), timeouts.get(1));
        // Running the Runnable directly stands for the timeout elapsing; it must ask for a retry
        // of d3 and nothing else.
        timeouts.get(0).run();
        assertEquals(List.of("retry d3"), seen);
    }
}
