package co.evbedex.alaska.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.GridViewActivity;
import co.evbedex.alaska.home.HomeActivity;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.KushStatus;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.NetworkUtils;

/**
 * Base of the app's activities. A screen that needs Kush and is opened while Kush is not ready
 * (the process was restarted under it) goes back through HomeActivity, unless it opts out with
 * mRequiresKushInit or shouldClear(). While resumed it watches connectivity and asks for a
 * network when there is none.
 */
public abstract class LocoBaseActivity extends AppCompatActivity {

    /** Set before super.onCreate to open the screen without a ready Kush. */
    protected boolean mRequiresKushInit = true;
    /** Whether a cellular connection counts as a network for this screen. */
    protected boolean mAllowCellular = true;
    /** Runs when the user cancels the network dialog. */
    protected DialogInterface.OnCancelListener mNetworkDialogCancelListener = null;

    private AlertDialog mNetworkDialog;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mRequiresKushInit && shouldClear()
                && KushHelper.getInstance().getKushStatus() != KushStatus.READY) {
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    protected void onDestroy() {
        if (isNetworkDialogShowing()) {
            mNetworkDialog.dismiss();
        }
        mNetworkDialog = null;
        super.onDestroy();
    }

    /** Whether this screen is sent back through HomeActivity when Kush is not ready. */
    public boolean shouldClear() {
        return true;
    }

    /** Called by the back button's long press (see SetupBaseActivity): straight back to the home screen. */
    public void onLongbackPressed() {
        Intent i = new Intent(this, GridViewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /** Called when a network is found; status is NetworkUtils.getConnectivityStatus's code. */
    public void networkConnectionEstablished(int status) {
    }

    public void checkNetworkState() {
        if (NetworkUtils.verifyNetworkConnectivity(this, mAllowCellular)) {
            if (isNetworkDialogShowing()) {
                mNetworkDialog.dismiss();
            }
            networkConnectionEstablished(NetworkUtils.getConnectivityStatus(this));
        } else {
            showNetworkRequiredDialog(mAllowCellular);
        }
    }

    public void showNetworkRequiredDialog(boolean showCellularButton) {
        if (isNetworkDialogShowing() || isFinishing()) {
            return;
        }
        mNetworkDialog = DialogUtils.showNetworkDialog(this, R.string.network_required_dialog_title,
                R.string.network_required_dialog_msg, showCellularButton, mNetworkDialogCancelListener);
        if (!mNetworkDialog.isShowing()) {
            mNetworkDialog.show();
        }
    }

    public boolean isNetworkDialogShowing() {
        return mNetworkDialog != null && mNetworkDialog.isShowing();
    }
}
