/*
 * Shows a support settings screen with two rows that open the contact and support addresses from
 * KushHelper's URL set. Each row fires an ACTION_VIEW intent for its address. When the URL set is
 * missing, the rows do nothing.
 */
package co.evbedex.alaska.settings;

import android.content.Intent;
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

public class SupportSettingsActivity extends SetupBaseActivity {

    private static final String TAG = Tag.make(SupportSettingsActivity.class);
    View mEmailSupport;
    View mWebsiteSupport;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The screen is built only on a fresh launch. Passing null to super.onCreate keeps any
        // saved state from being restored. A recreated instance instead closes every activity in
        // this task through finishAffinity, so the app starts over.
        if(null == savedInstanceState){
            super.onCreate(null);
            setContentView(R.layout.activity_support_settings);
        }else{
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        mEmailSupport = findViewById(R.id.email_support);
        mWebsiteSupport = findViewById(R.id.website_support);

        setHeaderTitle(R.string.settings_support);
        subscribeToViperMsg();

        // The URLs are read once, when the screen is created. Each click listener captures that
        // single value, so a null here disables both rows for the life of the screen.
        final NoonDexUrls urls = KushHelper.getInstance().getUrls();

        mEmailSupport.setOnClickListener(view -> {
            if (urls == null) {
                return;
            }
            String contact = urls.getContact();
            // ACTION_VIEW with the parsed URI hands the address to whichever app handles its
            // scheme.
            startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(contact)));
        });

        mWebsiteSupport.setOnClickListener(view -> {
            if (urls == null) {
                return;
            }
             String support = urls.getSupport();
             startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(support)));
        });
    }
}
