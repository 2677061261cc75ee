/*
 * Runs an account screen with three modes (sign up, log in, forgot password). Each mode shows or
 * hides parts of one shared set of views, using animated transitions, and the email and password
 * fields are checked as the user types. onCreate picks the starting mode from an intent extra and
 * stored preferences, wires the listeners, and handles an optional token and email handed in by
 * the intent. Submitting either creates an account and then logs in, or logs in directly. A login
 * arms a 45-second timeout runnable on mHandler, and each reply path cancels it. mProgressDialog
 * is the single wait dialog shared by the show and close helpers.
 */
package co.evbedex.alaska.oobe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.KushStack;
import co.evbedex.alaska.kush.ModelViperObserver;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.kush.ResponseThrowable;
import co.evbedex.alaska.model.NoonLoginResponse;
import co.evbedex.alaska.model.NoonWatooInvitationRequest;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.LocoColor;
import co.evbedex.alaska.utils.NetworkUtils;
import co.evbedex.alaska.utils.Tag;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.annotations.Nullable;

import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountActivity extends OobeBaseActivity {
  public static final String ACCOUNT_ACTION_TYPE = "ACTION";
  /**
   * Values held in mAccountAuthMode; the ACCOUNT_ACTION_TYPE intent extra carries one, and a
   * missing extra means sign up.
   */
  public static final int ACCOUNT_SIGN_UP = 0x00;
  public static final int ACCOUNT_LOG_IN = 0x01;
  public static final int ACCOUNT_FORGOT_PASSWORD = 0x02;
  /**
   * Keys in the "ALASKA_PREFS" preferences: a flag set on any login attempt, and the email of the
   * last successful login.
   */
  public static final String ACCOUNT_PREVIOUSLY_CREATED = "ACCOUNT_PREVIOUSLY_CREATED";
  public static final String ACCOUNT_LAST_AUTHENTICATED = "ACCOUNT_LAST_AUTHENTICATED";
  static final String TAG = Tag.make(AccountActivity.class);
  /**
   * Fade time in milliseconds for the submit and reset buttons' opacity changes.
   */
  private static final long ALPHA_DURATION = 400;
  /**
   * Sign-up passwords shorter than this fail validation, and the strength meter stays neutral
   * below it.
   */
  private static final int MIN_PASSWORD_LENGTH = 8;
  /**
   * Request codes matched in onActivityResult to choose what happens after a child screen returns.
   */
  private static final int CONFIRMATION_CODE_CHALLENGE = 1001;
  private static final int FORGOT_PASSWORD_CHALLENGE = 2002;
  private static final int VERIFY_GATE = 23174;
  private static final int VERIFY_GATE_CHALLENGE = 3003;
  /**
   * Each flag stays false until its field first loses focus, so typing does not show error text
   * before the user has left the field once.
   */
  private boolean mEmailFocusChanged = false;
  private boolean mPasswordFocusChanged = false;
  private int mAccountAuthMode;
  /**
   * Non-null only while a wait dialog is showing; showWaitDialog and closeWaitDialog rely on this
   * to avoid duplicates.
   */
  private AlertDialog mProgressDialog;
  ViewGroup mSceneRoot;
  TextView mForgotPasswordHeader;
  View mForgotPasswordBtn;
  View mControls;
  TextInputLayout mEmailLayout;
  EditText mEditTextEmail;
  TextInputLayout mPasswordLayout;
  EditText mEditTextPassword;
  Button mResetPasswordButton;
  Button mCreateAccountButton;
  Button mLoginAccountButton;
  View mStrengthView;
  View mStrengthSegment1;
  View mStrengthSegment2;
  View mStrengthSegment3;
  TextView mStrengthLabel;
  View mModeToggleContainer;
  TextView mModeToggleLink;
  TextView mModeToggleBlurb;
  TextView mTermsAndPrivacyView;
  ImageButton mNavigation;
  Handler mHandler;
  /**
   * Left null on the production stack; otherwise it holds the stack's name.
   */
  private String mServiceStack;
  /**
   * Posted 45 seconds after a login starts. If no reply has cancelled it by then, it closes the
   * wait dialog and shows the service-error message, because it passes a SocketTimeoutException.
   */
  Runnable loginTimeout = () -> showLoginFailedDialog(new SocketTimeoutException());
  @Nullable
  private String token = null;
  /**
   * Set to true when a login reply succeeds.
   */
  boolean isSigningInWithExistingEmail = false;
  /**
   * Becomes true only when verifyTransferInvite returns a successful reply; startHomeActivity then
   * validates the user and saves the email.
   */
  private boolean isHomeTransferEmailValid = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    NoonModelService.init();
    ModelViperObserver.getInstance().start();

    // Assigned before super.onCreate, so the value is already in place while the base class's
    // onCreate runs.
    mRequiresKushInit = false;
    super.onCreate(savedInstanceState);
    setHeaderTitleColor(LocoColor.WHITE.getColor());
    setContentView(R.layout.activity_account);

    mSceneRoot = findViewById(R.id.scene_root);
    mForgotPasswordHeader = findViewById(R.id.forgot_password_header);
    mForgotPasswordBtn = findViewById(R.id.forgot_password_btn);
    mControls = findViewById(R.id.controls);
    mEmailLayout = findViewById(R.id.input_layout_email);
    mEditTextEmail = findViewById(R.id.input_email);
    mPasswordLayout = findViewById(R.id.input_layout_password);
    mEditTextPassword = findViewById(R.id.input_password);
    mResetPasswordButton = findViewById(R.id.reset_password_button);
    mCreateAccountButton = findViewById(R.id.create_account_button);
    mLoginAccountButton = findViewById(R.id.login_account_button);
    mStrengthView = findViewById(R.id.password_strength);
    mStrengthSegment1 = findViewById(R.id.password_strength_seg_1);
    mStrengthSegment2 = findViewById(R.id.password_strength_seg_2);
    mStrengthSegment3 = findViewById(R.id.password_strength_seg_3);
    mStrengthLabel = findViewById(R.id.password_strength_label);
    mModeToggleContainer = findViewById(R.id.sign_in_toggle_container);
    mModeToggleLink = findViewById(R.id.sign_in_toggle_link);
    mModeToggleBlurb = findViewById(R.id.sign_in_toggle_blurb);
    mTermsAndPrivacyView = findViewById(R.id.terms_and_privacy_links);
    mNavigation = findViewById(R.id.navigation);

    // Only non-production stacks record a name in mServiceStack.
    KushStack stack = KushHelper.getInstance().getServiceStack();
    if (stack != KushStack.PROD) {
      mServiceStack = stack.getName();
    }

    mHandler = new Handler();

    mAccountAuthMode = getIntent().getIntExtra(ACCOUNT_ACTION_TYPE, ACCOUNT_SIGN_UP);
    mCreateAccountButton.setVisibility(View.VISIBLE);

    // Reads false when the key was never written, so a first launch keeps the requested mode.
    Boolean authExists = getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).
            getBoolean(ACCOUNT_PREVIOUSLY_CREATED, false);
    if (mAccountAuthMode == ACCOUNT_SIGN_UP && authExists) {
      // An account was already created here, so start on the login screen.
      mAccountAuthMode = ACCOUNT_LOG_IN;
    }

    if (mAccountAuthMode == ACCOUNT_LOG_IN) {
      initControlsForLogin();
    } else {
      initControlsForCreateAccount();
    }

    // Update UI
    mStrengthView.setVisibility(View.INVISIBLE);

    // Email errors appear while typing only after the first blur. The submit button's opacity is
    // refreshed on every edit.
    mEditTextEmail.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        if (mEmailFocusChanged) {
          validateEmail();
        }

        validateFieldsForButtonAlpha();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    // Gaining focus may reveal the sign-up controls. Losing focus turns on validation for later
    // edits and checks the field right away.
    mEditTextEmail.setOnFocusChangeListener((v, hasFocus) -> {
      if (hasFocus) {
        validateFieldsForButtonVisibility();
      } else {
        mEmailFocusChanged = true;
        validateEmail();
      }
    });

    // Only sign-up mode scores strength. Login and forgot-password typing leave the meter alone.
    mEditTextPassword.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        if (mAccountAuthMode == ACCOUNT_SIGN_UP) {
          updateStrengthMeter();
        }

        if (mPasswordFocusChanged) {
          validatePassword();
        }

        validateFieldsForButtonAlpha();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    mEditTextPassword.setOnFocusChangeListener((v, hasFocus) -> {
      if (hasFocus) {
        validateFieldsForButtonVisibility();
      } else {
        mPasswordFocusChanged = true;
        validatePassword();
      }
    });

    // The keyboard's Done key submits like the button, with the password field as the view.
    // Returning true consumes the action, and other actions fall through.
    mEditTextPassword.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        nextClicked(v);
        return true;
      }

      return false;
    });

    // Clears the stored "CurrentStructure" entry and the current room, so setup does not resume
    // from earlier state.
    getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().remove("CurrentStructure")
            .apply();
    // Reset SetupModel
    SetupModel.getInstance().setCurrentRoomById("");

    // Debug builds only: a third finger touching down (ACTION_POINTER_DOWN with three pointers)
    // opens the service stack picker. Returning false lets the touch continue to the views.
    if (BuildUtils.isDebug()) {
      mSceneRoot.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN &&
                  event.getPointerCount() == 3) {
            Log.d(TAG, "Detected three finger salute!");

            DialogUtils.showServiceStackPicker(AccountActivity.this);
          }
          return false;
        }
      });
    }

    // A token is kept only if it is non-blank after trimming and longer than one character; it is
    // then cut to 24 characters. For example, a 30-character token keeps its first 24, while " a "
    // becomes null.
    token = getIntent().getStringExtra("EXTRA_TOKEN");
    if (token != null && token.trim().length() > 1) {
      token = token.substring(0, Math.min(24, token.length()));
      Log.d(TAG, "onActivityResult: token received");
    } else token = null;
    // An incoming email that matches the stored last login, ignoring case, opens the login layout
    // with that email filled in. Because getStoredEmail returns "" when nothing is stored, any
    // non-empty email on a fresh install takes the other branch.
    if (this.getIntent().getStringExtra("EXTRA_EMAIL") != null) {
      String email = this.getIntent().getStringExtra("EXTRA_EMAIL");
      if (email != null) {
        if (getStoredEmail().equalsIgnoreCase(email)) {
          this.mEditTextEmail.setText(email.trim());
          initControlsForLogin();
        } else {
          this.mEditTextEmail.setText(email.trim());
          // The invite check runs asynchronously with the possibly null token. The sign-up layout
          // is shown straight away, and only a successful reply sets isHomeTransferEmailValid.
          NoonWatooInvitationRequest inviteRequest = new NoonWatooInvitationRequest();
          inviteRequest.setToken(token);
          KushHelper.getInstance().verifyTransferInvite(inviteRequest, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
              if (response.isSuccessful()) {
                Log.d(TAG, "onResponse: email is now verified");
                isHomeTransferEmailValid = true;
              }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
              Log.e(TAG, "onFailure: Unable to verify new users email");
            }
          });
          // Set before the call because initControlsForCreateAccount does not change
          // mAccountAuthMode itself.
          this.mAccountAuthMode = ACCOUNT_SIGN_UP;
          initControlsForCreateAccount();
        }
      }
    }
  }

  /**
   * Works only in sign-up mode. Once either field has text it reveals the controls and the
   * strength meter, and nothing here hides them again.
   */
  private void validateFieldsForButtonVisibility() {
    if (this.mAccountAuthMode == ACCOUNT_SIGN_UP) {
      Log.d(TAG, "is SIGN UP");
      TransitionManager.beginDelayedTransition(mSceneRoot);
      if (mEditTextEmail.getText().length() > 0 || mEditTextPassword.getText().length() > 0) {
        Log.d(TAG, "length > 0");
        mControls.setVisibility(View.VISIBLE);
        mStrengthView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The active mode's submit button goes to full opacity only when both fields are non-empty, and
   * to 0.3 otherwise. In forgot-password mode, the create-account button's animator from the first
   * line is used. The reset button's opacity depends on the email alone.
   */
  private void validateFieldsForButtonAlpha() {
    ViewPropertyAnimator buttonAnimator = mCreateAccountButton.animate();
    if (mAccountAuthMode == ACCOUNT_SIGN_UP) {
      buttonAnimator = mCreateAccountButton.animate();
    } else if (mAccountAuthMode == ACCOUNT_LOG_IN) {
      buttonAnimator = mLoginAccountButton.animate();
    }

    if (mEditTextEmail.getText().length() > 0 && mEditTextPassword.getText().length() > 0) {
      buttonAnimator.alpha(1.0f);
    } else {
      buttonAnimator.alpha(0.3f);
    }

    buttonAnimator.setDuration(ALPHA_DURATION).start();

    if (mEditTextEmail.getText().length() > 0) {
      mResetPasswordButton.animate().alpha(1.0f).setDuration(ALPHA_DURATION).start();
    } else {
      mResetPasswordButton.animate().alpha(0.3f).setDuration(ALPHA_DURATION).start();
    }
  }

  /**
   * Shows the login layout. Only a call made from forgot-password mode changes mAccountAuthMode
   * here; other callers set it themselves.
   */
  final void initControlsForLogin() {
    TransitionManager.beginDelayedTransition(mSceneRoot);
    // Restores the views that initControlsForForgotPassword hid. The header and navigation are
    // reset to alpha 0 so they can fade in again on the next visit.
    if (mAccountAuthMode == AccountActivity.ACCOUNT_FORGOT_PASSWORD) {
      mAccountAuthMode = AccountActivity.ACCOUNT_LOG_IN;

      mModeToggleContainer.setVisibility(View.VISIBLE);
      mForgotPasswordHeader.setVisibility(View.GONE);
      mForgotPasswordHeader.setAlpha(0f);
      mNavigation.setVisibility(View.GONE);
      mNavigation.setAlpha(0f);
      mResetPasswordButton.setVisibility(View.GONE);
      mPasswordLayout.setVisibility(View.VISIBLE);
      mForgotPasswordBtn.setVisibility(View.VISIBLE);
    }

    if (getToolbar() != null) {
      getToolbar().setVisibility(View.GONE);
    }

    setHeaderTitle("");

    // An empty email field is filled with the last successful login's email, which may itself be
    // "". Focus then moves to the password field only if an email is present.
    if (mEditTextEmail.getText().toString().isEmpty()) {
      SharedPreferences sharedPreferences = getSharedPreferences("ALASKA_PREFS",
              Context.MODE_PRIVATE);
      String previousLogin = sharedPreferences.getString(ACCOUNT_LAST_AUTHENTICATED, "");
      mEditTextEmail.setText(previousLogin);
    }
    if (!mEditTextEmail.getText().toString().isEmpty()) {
      mEditTextPassword.requestFocus();
    }

    mControls.setVisibility(View.VISIBLE);

    mCreateAccountButton.setVisibility(View.GONE);
    mLoginAccountButton.setVisibility(View.VISIBLE);
    mForgotPasswordBtn.setVisibility(View.VISIBLE);

    mStrengthView.setVisibility(View.GONE);

    mModeToggleLink.setText(R.string.create_account_link);
    mModeToggleBlurb.setText(R.string.create_account_blurb);

    mTermsAndPrivacyView.setVisibility(View.GONE);

    validateFieldsForButtonAlpha();
  }

  /**
   * Shows the sign-up layout and builds the terms links. Callers must set mAccountAuthMode first,
   * because this method does not.
   */
  private void initControlsForCreateAccount() {
    TransitionManager.beginDelayedTransition(mSceneRoot);

    mCreateAccountButton.setVisibility(View.VISIBLE);
    mLoginAccountButton.setVisibility(View.GONE);
    // INVISIBLE keeps the button's space in the layout, unlike GONE.
    mForgotPasswordBtn.setVisibility(View.INVISIBLE);

    mStrengthView.setVisibility(View.VISIBLE);

    if (getToolbar() != null) {
      getToolbar().setVisibility(View.GONE);
    }

    setHeaderTitle("");

    mModeToggleLink.setText(R.string.log_in_link);
    mModeToggleBlurb.setText(R.string.log_in_blurb);

    initTermsAndPrivacyLinks(mTermsAndPrivacyView);

    validateFieldsForButtonAlpha();
  }

  /**
   * Sets the mode first so that later text and focus callbacks see forgot-password. The password
   * field is hidden and its error cleared, because validatePassword no longer checks it in this
   * mode.
   */
  private void initControlsForForgotPassword() {
    mAccountAuthMode = ACCOUNT_FORGOT_PASSWORD;

    mPasswordLayout.setErrorEnabled(false);

    TransitionManager.beginDelayedTransition(mSceneRoot);

    mModeToggleContainer.setVisibility(View.GONE);
    mLoginAccountButton.setVisibility(View.GONE);
    mForgotPasswordBtn.setVisibility(View.GONE);
    mPasswordLayout.setVisibility(View.GONE);
    mForgotPasswordHeader.setVisibility(View.VISIBLE);
    mNavigation.setVisibility(View.VISIBLE);
    mResetPasswordButton.setVisibility(View.VISIBLE);

    if (getToolbar() != null) {
      getToolbar().setVisibility(View.VISIBLE);
    }
    setHeaderTitle("");

    // The header and navigation fade in over 700 ms, starting after a 700 ms delay, which runs
    // after the delayed layout transition.
    mHandler.postDelayed(() -> {
      mForgotPasswordHeader.animate().alpha(1f).setDuration(700).start();
      mNavigation.animate().alpha(1f).setDuration(700).start();
    }, 700);
  }

  /**
   * Fills the format string with both link labels, finds each label by its first occurrence, and
   * attaches a clickable span in the primary color that opens the matching URL. Both labels must
   * appear in the formatted text: indexOf returns -1 otherwise, and setSpan rejects negative
   * bounds.
   */
  private void initTermsAndPrivacyLinks(TextView textView) {
    String termsAndPrivacyFormat = getString(R.string.terms_and_privacy_format,
            getString(R.string.terms_of_service), getString(R.string.privacy_policy));

    SpannableString termsAndPrivacyString = new SpannableString(termsAndPrivacyFormat);

    final String termsDisplayed = getString(R.string.terms_of_service);
    final String privacyDisplayed = getString(R.string.privacy_policy);

    final int termsStart = termsAndPrivacyFormat.indexOf(termsDisplayed);
    final int privacyStart = termsAndPrivacyFormat.indexOf(privacyDisplayed);

    final int linkColor = ContextCompat.getColor(this, R.color.primary);

    ClickableSpan termsClick = new ClickableSpan() {
      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(linkColor);
      }

      @Override
      public void onClick(View widget) {
        Intent termsIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.terms_url)));
        startActivity(termsIntent);
      }
    };

    ClickableSpan privacyClick = new ClickableSpan() {
      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(linkColor);
      }

      @Override
      public void onClick(View widget) {
        Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.privacy_url)));
        startActivity(privacyIntent);
      }
    };

    termsAndPrivacyString.setSpan(termsClick, termsStart, termsStart + termsDisplayed.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    termsAndPrivacyString.setSpan(privacyClick, privacyStart,
            privacyStart + privacyDisplayed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    textView.setLinksClickable(true);
    // Without LinkMovementMethod, taps are not routed to the ClickableSpans.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setText(termsAndPrivacyString, TextView.BufferType.SPANNABLE);
    textView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // When an email is already filled in, focus goes to the forgot-password control instead of a
    // text field.
    if (!mEditTextEmail.getText().toString().isEmpty()) {
      mForgotPasswordBtn.requestFocus();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismisses any wait dialog still held, so it does not outlive the activity.
    closeWaitDialog();
  }

  @Override
  public void onBackPressed() {
    // Back from forgot-password returns to the login layout; any other mode leaves the screen.
    if (mAccountAuthMode == ACCOUNT_FORGOT_PASSWORD) {
      initControlsForLogin();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Switches between login and sign-up. The mode is set before each init call because neither init
   * method sets it on this path.
   */
  public void toggleMode(View view) {
    if (mAccountAuthMode == ACCOUNT_LOG_IN) {
      mAccountAuthMode = ACCOUNT_SIGN_UP;
      initControlsForCreateAccount();
    } else {
      mAccountAuthMode = ACCOUNT_LOG_IN;
      initControlsForLogin();
    }
  }

  /**
   * Validation failure stops here, with errors shown and focus on the first bad field. Otherwise
   * the keyboard is hidden and the trimmed email and raw password go to account creation or login.
   */
  public void nextClicked(View view) {
    if (!validateFields()) {
      return;
    }

    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    String username = getUsername();
    String password = mEditTextPassword.getText().toString();

    if (mAccountAuthMode == ACCOUNT_SIGN_UP) {
      createNewAccount(username, password);
    } else {
      logIntoExistingAccount(username, password);
    }
  }

  private void updateStrengthMeter() {
    String password = mEditTextPassword.getText().toString();

    if (password.length() < MIN_PASSWORD_LENGTH) {
      mStrengthLabel.setText(R.string.password_strenth);

      mStrengthSegment1.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
      mStrengthSegment2.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
      mStrengthSegment3.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
    } else if (BuildUtils.isDebug() && password.compareToIgnoreCase("password") == 0) {
      mStrengthLabel.setText(R.string.password_strenth_joke);

      mStrengthSegment1.setBackgroundResource(R.drawable.password_strength_indicator_danger_bg);
      mStrengthSegment2.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
      mStrengthSegment3.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
    } else {
      // Scoring starts at 1. One point is added for more than 12 characters, one for having both
      // letter cases, and one if the text is neither only letters/spaces nor only digits/spaces.
      // For example, "abcdefgh" scores 1 (weak), "abcdefgh1" scores 2 (moderate), and "Harbor77x"
      // scores 3 (strong).
      int score = 1;
      if (password.length() > 12) {
        ++score;
      }

      // hasLower is true when lowercasing changes the text, meaning an uppercase letter is
      // present; hasCapital is true when a lowercase letter is present.
      boolean hasLower = !password.equals(password.toLowerCase());
      boolean hasCapital = !password.equals(password.toUpperCase());
      if (hasLower && hasCapital) {
        ++score;
      }

      // Symbols count too: "abc!defgh" sets both flags, because "!" matches neither character
      // class.
      boolean hasAlpha = !password.matches("[A-Za-z ]*");
      boolean hasDigit = !password.matches("[0-9 ]*");
      if (hasAlpha && hasDigit) {
        ++score;
      }

      // Check segments for strength meter.
      switch (score) {
        case 1:
          mStrengthLabel.setText(R.string.password_strenth_weak);

          mStrengthSegment1.setBackgroundResource(R.drawable.password_strength_indicator_weak_bg);
          mStrengthSegment2.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
          mStrengthSegment3.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
          break;
        case 2:
          mStrengthLabel.setText(R.string.password_strenth_moderate);

          mStrengthSegment1.setBackgroundResource(R.drawable.password_strength_indicator_moderate_bg);
          mStrengthSegment2.setBackgroundResource(R.drawable.password_strength_indicator_moderate_bg);
          mStrengthSegment3.setBackgroundResource(R.drawable.password_strength_indicator_default_bg);
          break;
        case 3:
        case 4:
          mStrengthLabel.setText(R.string.password_strenth_strong);

          mStrengthSegment1.setBackgroundResource(R.drawable.password_strength_indicator_strong_bg);
          mStrengthSegment2.setBackgroundResource(R.drawable.password_strength_indicator_strong_bg);
          mStrengthSegment3.setBackgroundResource(R.drawable.password_strength_indicator_strong_bg);
          break;
      }
    }
  }

  /**
   * mutate() gives this drawable its own state, so changing the color does not alter other
   * drawables loaded from the same resource. Any other drawable type is logged and left unchanged.
   */
  private static void updateBackgroundColor(int color, Drawable drawable) {
    if(drawable instanceof ShapeDrawable) {
      ((ShapeDrawable) drawable.mutate()).getPaint().setColor(color);
    } else if(drawable instanceof GradientDrawable) {
      ((GradientDrawable) drawable.mutate()).setColor(color);
    } else if(drawable instanceof ColorDrawable) {
      ((ColorDrawable) drawable.mutate()).setColor(color);
    } else {
      Log.w(TAG, "Not a valid background type");
    }
  }

  /**
   * Returns early when there is no connectivity. verifyNetworkConnectivity is given true as its
   * second argument.
   */
  private void createNewAccount(final String username, final String password) {
    if (!NetworkUtils.verifyNetworkConnectivity(this, true)) {
      return;
    }

    showWaitDialog(R.string.creating_account);

    KushHelper.getInstance().createUser(username, password, new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The reply's status is not checked, so any HTTP reply leads to a login with the same
        // credentials. showWaitDialog does nothing there while the creation dialog is still held.
        Log.d(TAG, "success");
        // Call to createUser was successful, now just login with the new user credentials!
        runOnUiThread(() -> logIntoExistingAccount(username, password));
      }

      @Override
      public void onFailure(Call<ResponseBody> call, final Throwable t) {
        // A transport failure closes the wait dialog. A timeout shows the service-error message,
        // and any other failure shows the generic create-user error.
        Log.d("AccountSetup", "Failure: ");
        closeWaitDialog();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            boolean isTimeout = t instanceof SocketTimeoutException;

            DialogUtils.showMessageDialog(AccountActivity.this, R.string.create_user_error_title,
                    isTimeout ? R.string.dialog_service_error_msg :
                            R.string.create_user_error_unknown);
          }
        });
      }
    });
  }

  /**
   * Marks an account as previously created before the request is sent, so later sign-up launches
   * open on login even if this attempt fails. The same editor is reused later to save the email.
   */
  final void logIntoExistingAccount(final String username, final String password) {
    if (!NetworkUtils.verifyNetworkConnectivity(this, true)) {
      return;
    }

    Log.d("AccountActivity", "logIntoExistingAccount");

    showWaitDialog(R.string.logging_in);

    final SharedPreferences.Editor edit = getSharedPreferences("ALASKA_PREFS",
            Context.MODE_PRIVATE).edit();
    edit.putBoolean(ACCOUNT_PREVIOUSLY_CREATED, true);
    edit.apply();

    if (mHandler != null) {
      mHandler.postDelayed(loginTimeout, 45000);
    }

    KushHelper.getInstance().login(username, password, new Callback<NoonLoginResponse>() {
      @Override
      public void onResponse(Call<NoonLoginResponse> call,
                             Response<NoonLoginResponse> response) {
        // An HTTP error cancels the timeout and reports failure. The plain Exception is never a
        // SocketTimeoutException, so the generic login message is shown.
        if (!response.isSuccessful()) {
          mHandler.removeCallbacks(loginTimeout);
          final int code = response.code();
          runOnUiThread(() -> showLoginFailedDialog(new Exception("HTTP " + code)));
          return;
        }

        // Update the email that last logged in
        edit.putString(ACCOUNT_LAST_AUTHENTICATED, username);
        edit.apply();

        // authCompleted runs on the main thread and cancels the timeout.
        isSigningInWithExistingEmail = true;
        runOnUiThread(() -> authCompleted());
      }

      @Override
      public void onFailure(Call<NoonLoginResponse> call, final Throwable t) {
        // The timeout is cancelled before the failure dialog, so the dialog appears only once for
        // this attempt.
        mHandler.removeCallbacks(loginTimeout);
        runOnUiThread(() -> {
          showLoginFailedDialog(t);
        });
      }
    });
  }

  /**
   * Closes the wait dialog before showing the message. A SocketTimeoutException, whether from the
   * transport or from loginTimeout, maps to the service-error message; anything else maps to the
   * generic login error.
   */
  final void showLoginFailedDialog(Throwable t) {
    closeWaitDialog();
    DialogUtils.showMessageDialog(AccountActivity.this, R.string.login_error_title,
            t instanceof SocketTimeoutException ?
                    R.string.dialog_service_error_msg : R.string.login_error_unknown);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("AccountActivity", "onActivityResult - " + requestCode);
    super.onActivityResult(requestCode, resultCode, data);

    // A confirmed account logs in with whatever is currently in the fields.
    if (requestCode == CONFIRMATION_CODE_CHALLENGE) {
      if (resultCode == RESULT_OK) {
        // User has confirmed their account, log in.
        logIntoExistingAccount(getUsername(), mEditTextPassword.getText().toString());
      }
    } else if (requestCode == FORGOT_PASSWORD_CHALLENGE) {
      // The reset screen returns the new password in the "password" extra. It is put into the
      // field and then used for login.
      if (resultCode == RESULT_OK) {
        // Password has been reset, log in with the new password.
        String password = data.getStringExtra("password");
        mEditTextPassword.setText(password);

        logIntoExistingAccount(getUsername(), password);
      }
    } else if (requestCode == VERIFY_GATE_CHALLENGE) {
      // A passed verification ends this screen with RESULT_OK as well.
      if (resultCode == RESULT_OK) {
        setResult(Activity.RESULT_OK);
        finish();
      }
    }
  }

  /**
   * The final step of a successful login: cancel the timeout, set RESULT_OK, drop the wait dialog,
   * then finish through startHomeActivity.
   */
  final void authCompleted() {
    Log.d(TAG, "authCompleted - Moving forward.");
    mHandler.removeCallbacks(loginTimeout);
    setResult(Activity.RESULT_OK);
    closeWaitDialog();
    startHomeActivity();
  }

  public void forgotPasswordPressed(View view) {
    initControlsForForgotPassword();
  }

  public void resetPassword(View view) {
    // From here on, email edits show errors while typing, just as after a blur.
    mEmailFocusChanged = true;

    if (!validateEmail()) {
      DialogUtils.showMessageDialog(AccountActivity.this,
              R.string.forgot_password_invalid_email_title,
              R.string.forgot_password_invalid_email);
      return;
    }

    // The progress dialog stays up for at least DialogUtils.MIN_PROGRESS_DURATION. With a minimum
    // of M ms and a reply after 300 ms, the result is posted M − 300 ms later; a reply slower than
    // M is posted at once.
    final long startTime = System.currentTimeMillis();
    final AlertDialog dialog = DialogUtils.showProgressDialog(this, R.string.pw_reset_requested);
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    String email = getUsername();
    KushHelper.getInstance().forgotPassword(email, new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        final long endTime = System.currentTimeMillis();
        mHandler.postDelayed(() -> {
          dialog.dismiss();
          DialogUtils.showConfirmationDialog(AccountActivity.this,
                  R.string.forgot_password_password_requested,
                  R.string.forgot_password_password_requested_msg, R.drawable.confirmation_checkmark,
                  R.string.ok, 0, () -> {
                    // Dismissing the confirmation returns to the login layout and restores the
                    // password field.
                    initControlsForLogin();
                  });
        }, endTime - startTime < DialogUtils.MIN_PROGRESS_DURATION ?
                DialogUtils.MIN_PROGRESS_DURATION - (endTime - startTime) :
                0);
      }

      @Override
      public void onFailure(Call<ResponseBody> call, final Throwable t) {
        final long endTime = System.currentTimeMillis();
        mHandler.postDelayed(() -> {
          Response response = null;

          // Only a ResponseThrowable carries an HTTP response; any other failure leaves response
          // null.
          if (t instanceof ResponseThrowable) {
            response = ((ResponseThrowable) t).getResponse();
          }

          dialog.dismiss();

          // Status 429 shows the too-many-requests message. Status 400, or a missing response,
          // shows the invalid-email message. Any other status just closes the progress dialog
          // without a message.
          if (response != null && response.code() != 400) {
            if (response.code() == 429) {
              DialogUtils.showMessageDialog(AccountActivity.this,
                      R.string.forgot_password_too_many_title, R.string.forgot_password_too_many);
            }
          } else {
            DialogUtils.showMessageDialog(AccountActivity.this,
                    R.string.forgot_password_invalid_email_title,
                    R.string.forgot_password_invalid_email);
          }
        }, endTime - startTime < DialogUtils.MIN_PROGRESS_DURATION ?
                DialogUtils.MIN_PROGRESS_DURATION - (endTime - startTime) :
                0);
      }
    });
  }

  /**
   * The trimmed email is used as the username for every request and as the value saved in
   * preferences.
   */
  public String getUsername() {
    return mEditTextEmail.getText().toString().trim();
  }

  /**
   * Both validators always run, so both fields show their errors. Focus goes to the first failing
   * field, with email checked before password.
   */
  private boolean validateFields() {
    boolean isValid = true;

    if (!validateEmail()) {
      if (isValid) {
        mEditTextEmail.requestFocus();
      }
      isValid = false;
    }
    if (!validatePassword()) {
      if (isValid) {
        mEditTextPassword.requestFocus();
      }
      isValid = false;
    }

    return isValid;
  }

  /**
   * Passes only for non-empty text that matches Patterns.EMAIL_ADDRESS. A pass clears the layout's
   * error; a failure sets the error message.
   */
  private boolean validateEmail() {
    String email = getUsername();
    boolean isValid = false;

    if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      mEmailLayout.setErrorEnabled(false);
      isValid = true;
    } else {
      mEmailLayout.setError(getString(R.string.err_msg_email));
    }

    return isValid;
  }

  /**
   * The length rule applies only in sign-up mode. Login and forgot-password accept any password,
   * including an empty one.
   */
  private boolean validatePassword() {
    boolean isValid = true;

    if (mAccountAuthMode == ACCOUNT_SIGN_UP &&
            mEditTextPassword.getText().length() < MIN_PASSWORD_LENGTH) {
      isValid = false;
      mPasswordLayout.setError(getString(R.string.err_msg_password));
    } else {
      mPasswordLayout.setErrorEnabled(false);
    }

    return isValid;
  }

  /**
   * Runs only when no dialog is held. The dialog is created and stored on a later main-looper pass
   * through mHandler, so mProgressDialog stays null until that post runs.
   */
  private void showWaitDialog(final int messageId) {
    Log.d(TAG, "showWaitDialog");

    if (mProgressDialog == null) {
      Log.d(TAG, "showWaitDialog -> showing!");
      mHandler.post(() -> mProgressDialog = DialogUtils.showProgressDialog(this, messageId));
    }
  }

  /**
   * Runs on the main thread. The field is cleared after dismissal so the next showWaitDialog can
   * create a new dialog.
   */
  final void closeWaitDialog() {
    Log.d(TAG, "closeWaitDialog");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mProgressDialog != null) {
          Log.d(TAG, "closeWaitDialog -> dismissing!");
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
      }
    });

  }

  /**
   * For a verified transfer-invite email, this validates the user and saves the email with a
   * blocking commit(). It then ends the activity with finish(); no other activity is started here.
   */
  @SuppressLint("ApplySharedPref")
  private void startHomeActivity() {
    Log.d(TAG, "startHomeActivity: ");
    if (isHomeTransferEmailValid) {
      NoonModelService.getInstance().validateUser(true);
      getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().
              putString(ACCOUNT_LAST_AUTHENTICATED, getUsername()).
              commit();
    }
    finish();
  }

  /**
   * Returns "" when no login has been recorded; onCreate compares it with the incoming email,
   * ignoring case.
   */
  private String getStoredEmail() {
    SharedPreferences sharedPreferences = getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE);
    return sharedPreferences.getString(ACCOUNT_LAST_AUTHENTICATED, "");
  }
}
