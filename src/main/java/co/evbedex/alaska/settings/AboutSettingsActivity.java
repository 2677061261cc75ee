/*
 * Shows the About settings screen. When there is no saved state, onCreate fills the version row
 * from the package manager. It also wires the privacy and terms rows to open links from the shared
 * URL set, and the legal row to open the legal screen.
 */
package co.evbedex.alaska.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.model.NoonDexUrls;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.Tag;

/**
 * <p>
 *    Activity controller for the About Settings page
 * </p>
 *
 */
public class AboutSettingsActivity extends SetupBaseActivity {
    private static final String TAG = Tag.make(AboutSettingsActivity.class);

    SettingsItemView mPrivacyText;
    SettingsItemView mTermsText;
    SettingsItemView mLegalText;
    SettingsItemView mVersionText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // When recreated from saved state, the activity only calls the superclass and finishes at
        // once, so none of the views or listeners below are set up.
        if(savedInstanceState != null) {
            //check if permissions were revoked and if so, kill the app.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(savedInstanceState);
            finish();
        }
        else
        {
            super.onCreate(null);
            // The layout must be set before the findViewById calls, or they return null and the
            // later calls on the rows throw.
            setContentView(R.layout.activity_about_settings);
            mPrivacyText = findViewById(R.id.privacy_policy);
            mTermsText = findViewById(R.id.terms_of_services);
            mLegalText = findViewById(R.id.legal_notice);
            mVersionText = findViewById(R.id.app_version);

            setHeaderTitle(R.string.settings_about);
            subscribeToViperMsg();
            // The version row reuses the settings row layout; its right-side icon and text are
            // hidden, and it gets no click listener.
            mVersionText.findViewById(R.id.icon_right).setVisibility(View.GONE);
            mVersionText.findViewById(R.id.right_text).setVisibility(View.GONE);

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // The format receives versionName first and the fixed string "48639" second; if
                // the lookup fails, the row keeps its layout text.
                String versionText = getString(R.string.settings_about_app_version, pInfo.versionName, "48639");
                mVersionText.setText(versionText);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "Unable to read version info");
            }

            // The URLs are read once and captured by the lambdas below; if null now, the privacy
            // and terms rows ignore clicks even if URLs appear later.
            NoonDexUrls urls = KushHelper.getInstance().getUrls();

            mPrivacyText.setOnClickListener(v -> {
                if(urls == null) {
                    return;
                }
                String link = urls.getPrivacyPolicy();
                AboutSettingsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            });

            mTermsText.setOnClickListener(v -> {
                if(urls == null) {
                    return;
                }
                String link = urls.getTermsOfService();
                AboutSettingsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            });

            mLegalText.setOnClickListener(v -> {
                AboutSettingsActivity.this.startActivity(new Intent(AboutSettingsActivity.this,
                        LegalSettingsActivity.class));
            });
        }
    }
}
