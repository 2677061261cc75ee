/*
 * Guides setup through finding and pairing a Hue bridge on the local network, then moves on to
 * IdentifySmartBulbsActivity. After creation, onPostCreate either reconnects with the IP address
 * and username saved in shared preferences or starts a bridge search. Results arrive
 * asynchronously through the SDK listener, which connects to the first bridge found, starts
 * pushlink authentication when asked, and, after a new pairing, saves the bridge's IP, username
 * and ID. mConnectingToKnownBridge decides whether a connection jumps straight to the next screen
 * or enables the Next button, and mLastSearchWasIPScan lets a failed search fall back to one IP
 * scan. A single progress dialog in mWaitDialog covers each wait and is closed as searches and
 * connections finish and in onStop.
 */
package co.evbedex.alaska.oobe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.ui.LocoBaseActivity;
import co.evbedex.alaska.utils.DialogUtils;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

public class DetectHueActivity extends LocoBaseActivity {

    public static final String TAG = "DetectHueActivity";
    /**
     * These keys index the shared preferences file: onBridgeConnected writes them after a new
     * pairing, and onPostCreate reads the IP and username to skip the search on later visits.
     */
    public static final String LAST_CONNECTED_HUE_IP_ADDRESS = "LAST_CONNECTED_HUE_IP_ADDRESS";
    public static final String HUE_USERNAME = "HUE_USERNAME";
    public static final String LAST_CONNECTED_HUE_ID = "LAST_CONNECTED_HUE_ID";
    private PHHueSDK mHueSDK;
    /**
     * Set once the fallback IP scan starts, so a second not-found error shows a failure message
     * instead of scanning again.
     */
    private boolean mLastSearchWasIPScan = false;
    /**
     * True only when onPostCreate found both a saved IP and a saved username; it makes
     * onBridgeConnected skip saving credentials and go straight to the next screen.
     */
    private boolean mConnectingToKnownBridge = false;
    /**
     * Holds the one progress dialog shown at a time; showWaitDialog replaces it and
     * closeWaitDialog dismisses it.
     */
    private Dialog mWaitDialog;

    TextView mHeading;
    AppCompatImageView mBridge;
    TextView mBodyMsg;
    Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_hue);
        mHeading = findViewById(R.id.heading);
        mBridge = findViewById(R.id.device_image);
        mBodyMsg = findViewById(R.id.body_msg);
        mNextButton = findViewById(R.id.next_btn);
        // Next stays disabled until activateBridge runs after a newly found bridge is paired.
        mNextButton.setEnabled(false);

        mHueSDK = PHHueSDK.create();
        mHueSDK.setAppName("noon");
        mHueSDK.setDeviceName(Build.MODEL);
        // The listener is registered before onPostCreate connects or searches, so it is in place
        // for the callbacks those calls produce.
        mHueSDK.getNotificationManager().registerSDKListener(listener);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE);
        String ipAdr = sharedPreferences.getString(LAST_CONNECTED_HUE_IP_ADDRESS, "");
        String username = sharedPreferences.getString(HUE_USERNAME, "");

        // A missing key reads as an empty string, so both must be present; on a first run this
        // takes the search path.
        if (!ipAdr.isEmpty() && !username.isEmpty()) {
            mConnectingToKnownBridge = true;
            PHAccessPoint accessPoint = new PHAccessPoint();
            accessPoint.setIpAddress(ipAdr);
            accessPoint.setUsername(username);
            // When the SDK already reports this access point as connected, no new connection is
            // made; the user goes straight to bulb identification, and finish removes this screen
            // from the back stack.
            if (!mHueSDK.isAccessPointConnected(accessPoint)) {
                showWaitDialog(R.string.connecting_with_hue);
                mHueSDK.connect(accessPoint);
            } else {
                startActivity(new Intent(DetectHueActivity.this, IdentifySmartBulbsActivity.class));
                finish();
            }
        } else {
            doBridgeSearch();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            // Unregistering stops callbacks from reaching a destroyed activity, and
            // disableAllHeartbeat stops the periodic polling started in onBridgeConnected.
            mHueSDK.getNotificationManager().unregisterSDKListener(listener);
        }
        mHueSDK.disableAllHeartbeat();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the wait dialog from outliving the visible window.
        closeWaitDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void doBridgeSearch() {
        showWaitDialog(R.string.looking_for_hue);
        // service 1 is the bridge search manager
        PHBridgeSearchManager sm = (PHBridgeSearchManager) mHueSDK.getSDKService((byte) 1);
        // The search runs asynchronously; its results come back through onAccessPointsFound or
        // onError.
        sm.search(true, true);
    }

    public void activateBridge() {
        // Runs on the UI thread from onBridgeConnected after a new pairing; it swaps the heading
        // and unlocks Next.
        mHeading.setText(R.string.hue_detection_success);
        mBodyMsg.setVisibility(View.GONE);
        mNextButton.setEnabled(true);
    }

    public void nextClicked(View v) {
        // Unlike the known-bridge path, this does not finish the activity, so going back returns
        // here.
        startActivity(new Intent(DetectHueActivity.this, IdentifySmartBulbsActivity.class));
    }

    /**
     * View changes inside these callbacks are posted with runOnUiThread so they run on the main
     * thread whichever thread the SDK calls from.
     */
    private PHSDKListener listener = new PHSDKListener() {

        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPoint) {
            Log.w(TAG, "Access Points Found. " + accessPoint.size());

            closeWaitDialog();
            // An empty result only closes the dialog and leaves the screen unchanged.
            if (accessPoint.size() > 0) {
                // Replaces the SDK's stored list with this search's results.
                mHueSDK.getAccessPointsFound().clear();
                mHueSDK.getAccessPointsFound().addAll(accessPoint);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mHeading.setText(R.string.hue_detected);
                        mBridge.setAlpha(1f);
                        mBodyMsg.setVisibility(View.VISIBLE);

                        // A bridge still selected from an earlier connection has its heartbeat
                        // stopped and is disconnected before the new connection starts, so the two
                        // do not run side by side.
                        PHBridge connectedBridge = mHueSDK.getSelectedBridge();

                        if (connectedBridge != null) {
                            String connectedIP = connectedBridge.getResourceCache().getBridgeConfiguration().getIpAddress();
                            if (connectedIP != null) {   // We are already connected here:-
                                mHueSDK.disableHeartbeat(connectedBridge);
                                mHueSDK.disconnect(connectedBridge);
                            }
                        }

                        // Only the first bridge is used: a search that returns two access points
                        // connects to index 0 and ignores the other.
                        mHueSDK.connect(accessPoint.get(0));
                    }
                });

            }

        }

        @Override
        public void onCacheUpdated(List<Integer> list, PHBridge bridge) {
            Log.w(TAG, "On CacheUpdated");
        }

        @Override
        public void onBridgeConnected(PHBridge bridge, String username) {

            mHueSDK.setSelectedBridge(bridge);
            // Polls the bridge every 10000 ms (10 seconds). The timestamp stored next is keyed by
            // the bridge IP, the same map onConnectionResumed refreshes.
            mHueSDK.enableHeartbeat(bridge, 10000L);
            mHueSDK.getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());

            // A new pairing saves IP, username and bridge ID so the next visit reconnects without
            // a search, then enables Next. A known bridge moves straight to the next screen and
            // finishes.
            if (!mConnectingToKnownBridge) {
                SharedPreferences.Editor editor = getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit();
                editor.putString(LAST_CONNECTED_HUE_IP_ADDRESS, bridge.getResourceCache().getBridgeConfiguration().getIpAddress());
                editor.putString(HUE_USERNAME, username);
                editor.putString(LAST_CONNECTED_HUE_ID, bridge.getResourceCache().getBridgeConfiguration().getBridgeID());
                editor.apply();

                closeWaitDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        activateBridge();
                    }
                });

            } else {
                closeWaitDialog();
                Intent intent = new Intent(getApplicationContext(), IdentifySmartBulbsActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            Log.w(TAG, "Authentication Required.");

            // The outcome of pushlink authentication is reported later through onBridgeConnected
            // or onError.
            mHueSDK.startPushlinkAuthentication(accessPoint);
        }

        @Override
        public void onConnectionResumed(PHBridge bridge) {
            // Callbacks that arrive while the activity is finishing are ignored.
            if (isFinishing()) {
                return;
            }

            Log.v(TAG, "onConnectionResumed" + bridge.getResourceCache().getBridgeConfiguration().getIpAddress());
            mHueSDK.getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());

            // Takes the resumed bridge out of the SDK's list of disconnected access points,
            // matching on IP address.
            for (int i = 0; i < mHueSDK.getDisconnectedAccessPoint().size(); i++) {

                if (mHueSDK.getDisconnectedAccessPoint().get(i).getIpAddress().equals(bridge.getResourceCache().getBridgeConfiguration().getIpAddress())) {
                    mHueSDK.getDisconnectedAccessPoint().remove(i);
                }
            }

        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {
            Log.v(TAG, "onConnectionLost : " + accessPoint.getIpAddress());
            // The contains check keeps duplicates out of the list, relying on PHAccessPoint
            // equality.
            if (!mHueSDK.getDisconnectedAccessPoint().contains(accessPoint)) {
                mHueSDK.getDisconnectedAccessPoint().add(accessPoint);
            }

        }

        @Override
        public void onError(int code, final String message) {
            Log.e(TAG, "on Error Called : " + code + ":" + message);

            // Each handled code closes the wait dialog, except the first not-found error, which
            // keeps it up while the IP scan runs. Codes not listed here are only logged.
            if (code == 22) {
                // no connection
                Log.w(TAG, "On No Connection");
                closeWaitDialog();
            } else if (code == 1 || code == 1158) {
                // authentication failed
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeWaitDialog();
                        // Passing true means that when the user closes the message, this screen is
                        // left.
                        showDialogMessage(R.string.hue_bridge_error, R.string.hue_authentication_failed, true);
                    }
                });
            } else if (code == 46) {
                Log.w(TAG, "Bridge Not Responding . . . ");
                closeWaitDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        showDialogMessage(R.string.hue_bridge_error, R.string.hue_bridge_not_responding, true);
                    }
                });

            } else if (code == 1157) {
                // bridge not found: retry once with an IP scan before giving up
                if (mLastSearchWasIPScan) {

                    closeWaitDialog();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showDialogMessage(R.string.hue_bridge_error, R.string.hue_bridge_not_found, true);
                        }
                    });
                } else {
                    mHueSDK = PHHueSDK.getInstance();
                    PHBridgeSearchManager sm = (PHBridgeSearchManager) mHueSDK.getSDKService((byte) 1);
                    // The flag is set right after the scan starts, so the next 1157 shows the
                    // not-found message instead of looping.
                    sm.search(false, false, true);
                    mLastSearchWasIPScan = true;
                }
            }
        }

        @Override
        public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {

            for (PHHueParsingError parsingError : parsingErrorsList) {
                Log.e(TAG, "ParsingError : " + parsingError.getMessage());
            }
        }
    };


    private void showDialogMessage(int title, int message, final boolean startActivity) {
        DialogUtils.showMessageDialog(DetectHueActivity.this, title, message, new Runnable() {
            @Override
            public void run() {
                // When the flag is true, the dialog's callback runs onBackPressed, which leaves
                // this screen.
                if (startActivity) {

                    onBackPressed();
                }
            }
        });
    }

    private void showWaitDialog(final int titleRes) {
        // Closing first keeps only one wait dialog on screen before the reference is overwritten.
        closeWaitDialog();
        mWaitDialog = DialogUtils.showProgressDialog(this, titleRes);
        mWaitDialog.setTitle(titleRes);
        mWaitDialog.show();
    }

    private void closeWaitDialog() {
        // The null and showing checks let this be called before any dialog exists or after it has
        // already been dismissed.
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }
}
