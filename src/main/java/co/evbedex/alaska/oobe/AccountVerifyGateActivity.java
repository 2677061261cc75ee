package co.evbedex.alaska.oobe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonDexUrls;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.utils.ActivityUtils;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.LocoColor;
import co.evbedex.alaska.utils.NetworkUtils;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity is shown to a user whose account email has not been verified yet. It finishes
 * with RESULT_OK once the email has been verified.
 */
public class AccountVerifyGateActivity extends OobeBaseActivity {

    static final String TAG = Tag.make(AccountVerifyGateActivity.class);

    public static final String HACK_VERIFY = "hack-verify";

    TextView mEmail;
    TextView mLogOutButton;

    Disposable mVerificationListener;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitleColor(LocoColor.WHITE.getColor());
        setContentView(R.layout.activity_account_verify_gate);

        mEmail = findViewById(R.id.email);
        mLogOutButton = findViewById(R.id.log_out_button);

        setHeaderTitle("");

        // Subscribed once in onCreate rather than in onResume, so the model stream is still
        // watched while the screen is in the background. Repeat calls do nothing while a
        // subscription is held.
        enableVerificationListener(true);

        setupLogOutButton();
    }

    @Override
    protected void onDestroy() {
        enableVerificationListener(false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // current email
        String userEmail = KushHelper.getInstance().getUserEmail();
        mEmail.setText(userEmail);
        // check network connectivity, we want to see if the internet is hooked up yet
        int networkTypeCode = NetworkUtils.getConnectivityStatus(this);
        // Only a nonzero connectivity status triggers the one-off fetch; a zero status skips it.
        if (networkTypeCode != 0) {
            networkConnectionEstablished(networkTypeCode);
        }
    }

    /**
     * One direct fetch on top of the listener, so a verification done elsewhere is seen on resume.
     * Failures are dropped because the listener still covers later model changes.
     */
    @Override
    public void networkConnectionEstablished(int networkStatus) {
        // do one fetchModel and check for a change
        KushHelper.getInstance().fetchModel(new Callback<NoonModel>() {
            @Override
            public void onResponse(Call<NoonModel> call, Response<NoonModel> response) {
                NoonModel model = response.body();
                // getEmailValid is a boxed Boolean, so it is null-checked before unboxing.
                if (model != null
                        && model.getUser() != null
                        && model.getUser().getEmailValid() != null
                        && model.getUser().getEmailValid()) {
                    emailVerified(true);
                }
            }
            @Override
            public void onFailure(Call<NoonModel> call, Throwable t) {
                // ignored
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. It asks to log out, and cancelling keeps the user on this
        // screen.
        ActivityUtils.INSTANCE.setClearing(false);
        confirmLogOut();
    }

    private void signOut() {
        // The listener is disposed before signing out, so a model update during sign-out cannot
        // finish this screen with RESULT_OK.
        enableVerificationListener(false);
        KushHelper.getInstance().signOut();
        finish();
    }

    /**
     * Setup
     */
    private void setupLogOutButton() {
        mLogOutButton.setOnClickListener(v -> confirmLogOut());
    }

    private void confirmLogOut() {
        DialogUtils.showConfirmationDialog(this,
                R.string.settings_account_logout,
                R.string.logout_confirm_msg,
                R.drawable.log_out_icon,
                R.string.settings_account_logout,
                R.string.cancel,
                this::signOut);
    }

    /**
     * Handles the help button by opening the email verification knowledge base page
     */
    public void requestSupport(View v) {
        NoonDexUrls urls = KushHelper.getInstance().getUrls();
        // With no URLs loaded, the help button does nothing.
        if (urls == null) return;

        String emailVerificationKB = urls.getEmailVerificationKB();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(emailVerificationKB)));
    }

    /**
     * Handles the button for requesting another email verification to be sent to the user's
     * current email address
     */
    public void resendVerification(final View v) {
        // get the current email we want to verify
        String userEmail = KushHelper.getInstance().getUserEmail();
        Log.d(TAG, "resendVerification - " + userEmail);
        // The button stays disabled while a request is in flight. On success it is re-enabled by
        // the dialog's confirm action, and on failure when the dialog is dismissed.
        v.setEnabled(false);
        KushHelper.getInstance().verifyRequest(userEmail, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                runOnUiThread(() -> DialogUtils.showConfirmationDialog(AccountVerifyGateActivity.this,
                        R.string.new_verification_email_sent_title,
                        R.string.new_verification_email_sent_msg,
                        R.drawable.confirmation_checkmark,
                        R.string.ok,
                        0,
                        () -> v.setEnabled(true)));
            }
            @Override
            public void onFailure(Call<ResponseBody> call, final Throwable t) {
                runOnUiThread(() -> DialogUtils.showConfirmationDialog(AccountVerifyGateActivity.this,
                        R.string.new_verification_email_error_title,
                        R.string.new_verification_email_error_msg,
                        0,
                        R.string.ok,
                        0,
                        null).setOnDismissListener(dialog -> v.setEnabled(true)));
            }
        });
    }

    /**
     * This 'hack' allows the user to 'verify' bypassing the listener on the email_valid
     * value of the user.
     *
     * It only has an effect on debug builds.
     */
    public void skipVerificationHack(View v) {
        // Release builds ignore this call, so the gate can only be skipped in debug builds.
        if (BuildUtils.isDebug()) emailVerified(true);
    }

    /**
     * If the email has been verified for the current user finish this screen
     *
     * @param isVerified If the email was verified complete and continue
     */
    final void emailVerified(boolean isVerified) {
        // stop listening to the model
        enableVerificationListener(false);
        // finish with a successful result
        if (isVerified) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * This method hooks into the noon model so it can continue once the account has been verified.
     */
    private void enableVerificationListener(boolean shouldListen) {
        Log.d(TAG, "enableVerificationListener - " + shouldListen);
        if (shouldListen) {
            // This guard prevents a second subscription while one is held.
            if (mVerificationListener == null) {
                Log.d(TAG, "listening to model");
                NoonModelService.getInstance().getNoonModelObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<NoonModel>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // The handle is stored here, before any onNext, so emailVerified
                                // can dispose it from inside onNext.
                                mVerificationListener = d;
                            }

                            @Override
                            public void onNext(NoonModel model) {
                                Log.d(TAG, "model has changed, are we verified");
                                if (model != null
                                        && model.getUser() != null
                                        && model.getUser().getEmailValid() != null
                                        && model.getUser().getEmailValid()) {
                                    // observeOn already delivers on the main thread, where
                                    // runOnUiThread runs the call immediately.
                                    runOnUiThread(() -> emailVerified(true));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // After onError or onComplete the handle is not cleared, so later
                                // enable calls will not resubscribe until a disable call clears
                                // it.
                                Log.e(TAG, "onError: " + e);
                            }

                            @Override
                            public void onComplete() {
                                Log.d(TAG, "onComplete");
                            }
                        });
            }
        } else {
            if (mVerificationListener != null) {
                Log.d(TAG, "unsubscribe and clear mVerificationListener");
                if (!mVerificationListener.isDisposed()) mVerificationListener.dispose();
                // Clearing the handle lets a later enable call subscribe again.
                mVerificationListener = null;
            }
        }
    }
}
