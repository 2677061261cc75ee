/*
 * Shows a legal acknowledgements HTML page, read from the app's assets, in a WebView under the
 * shared setup header. When onCreate is restored from saved state it ends the whole task.
 * Otherwise it inflates the layout, configures the WebView, decodes the asset into a string with
 * StreamToString and loads that string as inline HTML.
 */
package co.evbedex.alaska.settings;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.SetupBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Displays the bundled legal acknowledgements page in a {@link WebView}.
 */

public class LegalSettingsActivity extends SetupBaseActivity{

    private final static String TAG = "LegalSettingsActivity";

    WebView mLegalWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A non-null bundle means the system is restoring this activity. Android requires
        // super.onCreate to run before finishing, and the early return skips all view setup.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");

            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        // Passing null instead of the bundle keeps the base class from restoring any saved view
        // state.
        super.onCreate(null);

        setContentView(R.layout.activity_legal_settings);

        mLegalWebView = findViewById(R.id.webview);

        subscribeToViperMsg();
        setHeaderTitle(R.string.settings_about_legal_notice);

        mLegalWebView.getSettings().setJavaScriptEnabled(true);
        mLegalWebView.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mLegalWebView.setWebViewClient(new WebViewClient());

        AssetManager assetManager = getBaseContext().getAssets();

        try {
            InputStream inputStream = assetManager.open("legal_acknowledgements.html", AssetManager
                    .ACCESS_BUFFER);
            String text = StreamToString(inputStream);
            inputStream.close();

            // The HTML is loaded from the decoded string rather than from a file URL, and the
            // declared encoding matches the UTF-8 decoding in StreamToString.
            mLegalWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8",
                    null);

        } catch (IOException e) {
            // On a read failure only the stack trace is printed, and the WebView is left blank.
            e.printStackTrace();
        }
    }

    // This takes the file stream and converts it to a string
    public static String StreamToString(InputStream is) throws IOException {
        // A null stream yields an empty page instead of a NullPointerException. The caller keeps
        // ownership of the stream and closes it.
        if(is == null) {
            return "";
        }
        // have the intermediate buffer
        Writer writer = new StringWriter();

        // Characters are decoded in chunks of up to 1024, and only the n chars filled by each read
        // are written. For example, a 2500-char file is copied as 1024, 1024 and then 452.
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(
                new InputStreamReader(is, "UTF-8"));
        int n;

        // read returns -1 once the end of the stream is reached
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

}
