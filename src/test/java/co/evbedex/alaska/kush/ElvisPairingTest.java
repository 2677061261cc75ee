/*
 * Feeds seven director mode changes through ElvisPairingFilter into ElvisPairingObserver and
 * records what reaches the screen callback. Only onExtensionFound and the failure telemetry
 * callback record anything; every other callback does nothing. The expected list holds four
 * reports, the first two both bondingFailed, and no extension find, so scanning, bonded and ready
 * produce nothing.
 */
package co.evbedex.alaska.kush;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.evbedex.alaska.AppTest;
import co.evbedex.alaska.kush.filters.ElvisPairingFilter;
import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;
import io.reactivex.Observable;

/** Pairing-mode results of an extension, as the director's mode arrives on the viper stream. */
public class ElvisPairingTest extends AppTest {

    /**
     * Filled in arrival order by the two recording callbacks, so the assertion checks order as
     * well as content.
     */
    private final List<String> failures = new ArrayList<>();

    private final DirectorBLEHelper.Callback screen = new DirectorBLEHelper.Callback() {
        public void onWifiError(String t, String e, String guid) { }
        public void onBLERestartPhoneError() { }
        public void onBLENotSupportedError() { }
        public void onDeviceGuidRead(String guid) { }
        public void onConnectedToWifi() { }
        public void onConnectedToCloud() { }
        public void onFailedProvisionKey() { }
        public void onServiceUnavailable() { }
        public void onExtensionFound(String guid) { failures.add("found " + guid); }
        public void onDeviceConnected() { }
        public void onDeviceDisconnected() { }
        public void noMasterFound() { }
        public void noExtensionFound() { }
        public void sendFailedElvisPairingSetupEventTelemetryData(String reason) { failures.add(reason); }
        public void onPairingComplete() { }
    };

    /**
     * Wraps one mode field in a change addressed to "director", which is all the filter and
     * observer see.
     */
    private static NoonChange mode(String value) {
        NoonField f = new NoonField();
        f.setName("mode");
        f.setValue(value);
        return new NoonChange("director", 1L, List.of(f));
    }

    @Test
    public void bondingFailuresAreReportedAndOtherModesPassOver() {
        // Initialises the helper singleton with this callback, so that the observer, built from
        // getInstance(), reports into failures.
        DirectorBLEHelper.init(app(), screen, "no-such-room");

        // fromIterable emits synchronously on subscribe, so all seven changes are handled before
        // the assertion runs.
        Observable.fromIterable(Arrays.asList(mode("scanning"), mode("bonded"), mode("bondingNotFound"),
                        mode("bondingFailed"), mode("bondingFailedTooMany7"), mode("bondingFailedOver11"), mode("ready")))
                .filter(new ElvisPairingFilter())
                .subscribe(new ElvisPairingObserver(DirectorBLEHelper.getInstance()));

        assertEquals(List.of("bondingFailed", "bondingFailed", "bondingFailedTooMany7", "bondingFailedOver11"), failures);
    }
}
