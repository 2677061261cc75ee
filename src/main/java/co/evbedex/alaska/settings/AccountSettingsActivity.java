/*
 * Shows the user's name and email for editing and offers two confirmed actions: logging out and
 * clearing the account. The name comes from the shared model, or from the part of the email before
 * '@' when the model has none, and is sent back through KushHelper whenever the screen is left by
 * back or by the up arrow. Clearing deletes the current structure on the server, then in the local
 * model, and finishes through closeDialog, which signs out.
 */
package co.evbedex.alaska.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.MessagingServiceUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.SimpleCallback;
import co.evbedex.alaska.utils.Tag;

import okhttp3.ResponseBody;

import org.apache.commons.lang.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountSettingsActivity extends SetupBaseActivity {
    private final String TAG = Tag.make(AccountSettingsActivity.class);
    SettingsItemView mName;
    SettingsItemView mEmail;
    View mClearAccount;
    Button mLogout;


    /**
     * Serves as both the preferences file name and the boolean key inside it; signOut writes false
     * to it.
     */
    private static final String HAS_SHOWN_HOW_IT_WORKS = "HAS_SHOWN_HOW_IT_WORKS";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        mName = findViewById(R.id.name);
        mEmail = findViewById(R.id.email);
        mClearAccount = findViewById(R.id.clear_account);
        mLogout = findViewById(R.id.logout);
        setHeaderTitle(R.string.settings_account);

        subscribeToViperMsg();
        // LOAD INFO
        String email = KushHelper.getInstance().getUserEmail();
        String name = NoonModelService.getInstance().getModel().getUser().getName();
        if (name == null) {
            name = getUsersName(email);
        }
        mName.setText(name);
        // Limits the editable name to the characters the DialogUtils filter accepts and to at most
        // 20 characters.
        mName.getEditText().setFilters(new InputFilter[]{DialogUtils.getBasicCharactersFilter(), new InputFilter.LengthFilter(20)});
        mEmail.setText(email);
        AccountSettingsActivity context = this;
        // Logging out runs signOut only after the user confirms in the dialog; the returned
        // dialog's dismiss listener is cleared.
        mLogout.setOnClickListener(view -> {
            DialogUtils.showConfirmationDialog(context,
                            R.string.settings_account_logout,
                            R.string.logout_confirm_msg,
                            R.drawable.log_out_icon,
                            R.string.settings_account_logout,
                            R.string.cancel,
                            () -> signOut())
                    .setOnDismissListener(null);
        });
        mClearAccount.setOnClickListener(view -> {

            DialogUtils.showConfirmationDialog(context, R.string.clear_account_confirm_title,
                    R.string.clear_account_confirm_msg,
                    0, R.string.clear_account,
                    R.string.cancel,
                    () -> removeAllRooms());
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so the name is sent every time the screen is left
        // this way; a blank field is sent as an empty string.
        String newName = mName.getEditText().getText().toString().trim();
        KushHelper.getInstance().setUserName(newName, "", new SimpleCallback<>(TAG + " - setUserName"));
    }

    private String getUsersName(String email) {
        // An email without '@' yields the whole string; an empty email yields an empty array, so
        // "" is returned.
        String[] result = StringUtils.split(email, '@');
        return result.length > 0 ? result[0] : "";
    }

    /**
     * Sign out from KUSH
     */
    private void signOut() {
        MessagingServiceUtils.Companion.unregisterTokenToKush(this);
        // Each reset goes through apply(), which saves in the background rather than blocking the
        // sign-out.
        getSharedPreferences(HAS_SHOWN_HOW_IT_WORKS, MODE_PRIVATE).edit().putBoolean(HAS_SHOWN_HOW_IT_WORKS, false).apply();
        getSharedPreferences("HOME_LOCATION_LAT", MODE_PRIVATE).edit().putString("lat", null).apply();
        getSharedPreferences("HOME_LOCATION_LON", MODE_PRIVATE).edit().putString("lon", null).apply();
        NoonModelService.getInstance().setCurrentStructure(null, this);
        KushHelper.getInstance().signOut();
        // Ends this task, then every activity below it with the same affinity, so no signed-in
        // screen stays on the back stack.
        finishAndRemoveTask();
        ActivityCompat.finishAffinity(this);
    }

    private void removeAllRooms() {
        NoonStructure currentStructure = ModelUtils.getCurrentStructure(this, NoonModelService.getInstance().getModel());
        // Without a current structure no request is made and no sign-out happens; only a toast
        // reports the error.
        if (currentStructure != null) {
            Dialog progDialog = DialogUtils.showProgressDialog(this, R.string.clear_account_progress_message);
            KushHelper.getInstance().deleteStructure(currentStructure.getGuid(), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "Successfully nuked account (delete structure)");
                        NoonModelService.getInstance().deleteStructure(currentStructure.getGuid());
                        // Recomputes the positions of the remaining structures once the deleted
                        // one is gone from the model.
                        NoonModelService.getInstance().updateStructurePositions(AccountSettingsActivity.this);
                    } else {
                        Log.d(TAG, "Failed to nuke account");
                    }
                    closeDialog(progDialog);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "Failed to nuke account");
                    closeDialog(progDialog);
                }
            });
        } else {
            Log.e(TAG, "Cannot nuke account: No structure set!");
            Toast.makeText(this, R.string.clear_account_toast_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeDialog(Dialog dialog) {
        // Dismissing the dialog and finishing activities are posted to the UI thread, whichever
        // thread the callback ran on.
        runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
                // Sign-out follows both success and failure of the delete, but only when a dialog
                // was actually passed in.
                signOut();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow goes through onBackPressed so the edited name is saved the same
        // way.
        onBackPressed();
        return true;
    }
}
