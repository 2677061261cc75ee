/*
 * Shows the Wi-Fi network name already held in SetupModel and collects its password. Next stays
 * disabled and dimmed while the field is empty, and the keyboard's Done action submits a non-empty
 * password. When connectivity is confirmed, nextClicked stores the password in SetupModel and
 * opens either the device summary or SetupRoomSelectActivity. It goes to the summary when the
 * launch intent asks to skip room selection or the current room already has a type.
 */
package co.evbedex.alaska.oobe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.NetworkUtils;
import co.evbedex.alaska.utils.Tag;

public class WiFiPasswordActivity extends OobeBaseActivity {

    static final String NETWORK_PASSWORD_PREFS = "network_passwords";

    View mNextButton;
    EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_wi_fi_password);
        mNextButton = findViewById(R.id.nextButton);
        mPassword = findViewById(R.id.WifiPassword);

        subscribeToViperMsg();

        setHeaderTitle(getString(R.string.wifi_selection_activity_title));

        TextView wiFiName = findViewById(R.id.network_name);
        // The SSID comes from SetupModel, so an earlier step must have set it before this screen
        // opens.
        wiFiName.setText(SetupModel.getInstance().getWiFiSsid());

        // Debug builds prefill the password saved for this network
        if (BuildUtils.isDebug()) {
            SharedPreferences networkPasswords = getSharedPreferences(NETWORK_PASSWORD_PREFS,
                    Context.MODE_PRIVATE);
            String password = networkPasswords.getString(SetupModel.getInstance().getWiFiSsid(), "");
            mPassword.setText(password);
        }

        mAllowCellular = false;
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit so the Next state always matches whether the field is
                // empty.
                validateButton();

            }
        });
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A non-empty Done submits and consumes the event. An empty one shows a toast and
                // returns false, leaving the editor's default Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!mPassword.getText().toString().isEmpty()) {
                        nextClicked(v);
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.wifi_password_empty_msg, Toast.LENGTH_SHORT).show();
                    }
                }

                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-run on resume so the button reflects any text already present when the screen
        // returns.
        validateButton();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /**
     * Unlike the room screen, this uses setEnabled and fades alpha over 200 ms instead of jumping.
     */
    private void validateButton() {
        ViewPropertyAnimator animate = mNextButton.animate();
        if (mPassword.getText().toString().isEmpty()) {
            mNextButton.setEnabled(false);
            animate.alpha(0.3f).setDuration(200).start();
        } else {
            mNextButton.setEnabled(true);
            animate.alpha(1f).setDuration(200).start();
        }
    }

    public void nextClicked(View view) {
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");

        if (NetworkUtils.verifyNetworkConnectivity(this, false)) {

            // Debug builds save the password for this network in SharedPrefs
            if (BuildUtils.isDebug()) {
                SharedPreferences networkPasswords = getSharedPreferences(NETWORK_PASSWORD_PREFS,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = networkPasswords.edit();
                editor.putString(SetupModel.getInstance().getWiFiSsid(), mPassword.getText().toString());
                editor.apply();
            }
            // Marks success for a caller that started this screen for a result; the activity is
            // not finished here.
            setResult(RESULT_OK);
            String password = mPassword.getText().toString();
            // The password is stored before any navigation so the next screen can read it from
            // SetupModel.
            SetupModel.getInstance().setWiFiPassword(password);

            // The explicit extra wins. Otherwise a current room with a type goes straight to the
            // summary, and anything else goes to room selection.
            if (getIntent().getBooleanExtra("EXTRA_SKIP_SELECT_ROOM", false)) {
                startActivity(new Intent(WiFiPasswordActivity.this, AddDevicesSummaryActivity.class));
            } else if (SetupModel.getInstance().getCurrentRoom() != null && SetupModel.getInstance().getCurrentRoom().getType() != null) {
                // Editing existing room, simply go to summary screen
                startActivity(new Intent(WiFiPasswordActivity.this, AddDevicesSummaryActivity.class));
            } else {
                startActivity(new Intent(WiFiPasswordActivity.this, SetupRoomSelectActivity.class));
            }


        } else {
            // Nothing is saved or stored when the connectivity check fails.
            showNetworkRequiredDialog(true);
        }
    }

}
