package co.evbedex.alaska.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.SetupBaseActivity;

/**
 * This is the layout of the activity that allow users to changes password for their accounts
 * Currently the password is only a Display, End to End work has not been established
 */
public class AccountSecurityActivity extends SetupBaseActivity {
    private static final String TAG = "AccountSecurityActivity";
    private static final String TOOLBAR_TITLE = "Security";
    /**
     * The same minimum applies to all three fields, and a length of exactly 8 passes because the
     * checks use >=.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    ViewGroup mRootView;
    ViewGroup mProgressOverlay;
    TextView mWarningLabel;
    EditText mCurrentPassword;
    EditText mNewPassword;
    EditText mConfirmNewPassword;
    Button mSaveButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        mRootView = findViewById(R.id.root_view);
        mProgressOverlay = findViewById(R.id.progress_overlay);
        mWarningLabel = findViewById(R.id.warning_label);
        mCurrentPassword = findViewById(R.id.current_password);
        mNewPassword = findViewById(R.id.new_password);
        mConfirmNewPassword = findViewById(R.id.confirm_new_password);
        mSaveButton = findViewById(R.id.save_button);
        setHeaderTitle(TOOLBAR_TITLE);

        // The save button is only faded, never disabled, so every click reaches validateFields,
        // which decides whether anything happens.
        mSaveButton.setOnClickListener(buttonListener());

        setTextChangeListeners();
    }

    /**
     * When clicked, this will show a progress overlay
     * @return clickListener
     */
    private View.OnClickListener buttonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateFields()) {
                    // The token identifies the window, so the confirmation field's token hides the
                    // keyboard for the whole form.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mConfirmNewPassword.getWindowToken(), 0);
                    mProgressOverlay.setVisibility(View.VISIBLE);
                    mCurrentPassword.getText().toString();
                    mNewPassword.getText().toString();
                }
            }
        };
    }


    /**
     * Needs to have a min length of 8
     * @return whether all 3 password text's lengths are at least {@link #MIN_PASSWORD_LENGTH}
     */
    private boolean passwordHasMinLength() {
        // Length counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as 2 toward the minimum.
        int currentLength = mCurrentPassword.getText().toString().length();
        int newLength = mNewPassword.getText().toString().length();
        int confirmLength = mConfirmNewPassword.getText().toString().length();

        // All three must have at least min length
        return currentLength >= MIN_PASSWORD_LENGTH && newLength >= MIN_PASSWORD_LENGTH && confirmLength >= MIN_PASSWORD_LENGTH;
    }


    /**
     * Two new passwords must match for the save button to be clickable
     * @return whether the 2 'new' passwords match
     */
    private boolean newPasswordsMatch() {
        String newPass = mNewPassword.getText().toString();
        String confirmPass = mConfirmNewPassword.getText().toString();

        // The comparison is exact and case-sensitive, and leading or trailing spaces count. Two
        // empty fields match here but already fail the length check.
        return newPass.equals(confirmPass);
    }


    /**
     * Checks 2 things.
     * 1. if the 3 passwords have a min length.
     * 2. if the 2 new passwords match.
     * If they pass, then the warning label's visibility will be set to GONE, and return true
     * If they back, the warning label will be set to VISIBLE, and return false
     * @return whether the password inputs passes requirements
     */
    private boolean validateFields() {

        // This must run before any visibility change so the warning label's appearing or
        // disappearing is animated.
        TransitionManager.beginDelayedTransition(mRootView);

        // Length is checked first, so when both rules fail only the length message is shown.
        if (!passwordHasMinLength()) {
            mWarningLabel.setText(R.string.account_security_warning_label_password_length);
            mWarningLabel.setVisibility(View.VISIBLE);
            return false;
        } else if (!newPasswordsMatch()) {
            mWarningLabel.setText(R.string.account_security_warning_label_password_match);
            mWarningLabel.setVisibility(View.VISIBLE);
            return false;
        } else {
            // At this point, everything is ok and all standards have ben met
            mWarningLabel.setVisibility(View.GONE);
        }
        return true;
    }


    /**
     * Renders the {@link #mSaveButton} clickable if
     * the 3 password inputs have a valid length
     * and the new and confirmed passwords match
     */
    private void setButtonAlpha() {
        // Only the alpha changes here. The warning label is hidden here once everything passes but
        // never shown, so typing clears an old warning without raising a new one.
        if (!passwordHasMinLength() || !newPasswordsMatch()) {
            // Half transparency (0.5) signals the form is not ready, while 1.0 is fully opaque.
            mSaveButton.setAlpha(0.5f);
        } else {
            // All fields are valid, so hide any warning that is still shown
            TransitionManager.beginDelayedTransition(mRootView);
            mWarningLabel.setVisibility(View.GONE);
            mSaveButton.setAlpha(1.0f);
        }
    }


    /**
     * When typed on, this will directly verify the inputs.
     * If potential problems arise, the {@link #mSaveButton} will be faded
     */
    private void setTextChangeListeners() {
        /*
                ( 0.0 <= alpha <= 1.0,
                1 = opaque = opaqueness,
                0 = transparent = semi-transparentness )
         */

        mConfirmNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any field can change the outcome, so every watcher re-runs all checks. By the
                // time onTextChanged runs, getText() already returns the new text.
                setButtonAlpha();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setButtonAlpha();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mCurrentPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setButtonAlpha();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
