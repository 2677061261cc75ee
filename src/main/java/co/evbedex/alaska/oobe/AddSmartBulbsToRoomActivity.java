/*
 * Setup screen for adding smart bulbs to the room currently being set up. It titles itself with
 * that room's name and underlines the link text. It then offers two routes: Hue bulb detection and
 * fixture identification. Each route starts its screen on top of this one without finishing it, so
 * back returns here.
 */
package co.evbedex.alaska.oobe;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobemodel.SetupModel;

public class AddSmartBulbsToRoomActivity extends OobeBaseActivity {

    /**
     * lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_smart_bulbs_to_room);
        // set title
        setHeaderTitle(SetupModel.getInstance().getCurrentRoom().getName());
        // underline our text that we want to link to the system browser
        TextView connect_to_hue_link = findViewById(R.id.connect_to_hue_link);
        SpannableString content = new SpannableString(connect_to_hue_link.getText());
        // The span runs from 0 to the full length, so a 12-character label is underlined from
        // index 0 to 12; flag 0 adds no special span behavior.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        connect_to_hue_link.setText(content);

        subscribeToViperMsg();
    }

    /**
     * click
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void addHueBulbs(View v) {
        startActivity(new Intent(AddSmartBulbsToRoomActivity.this, DetectHueActivity.class));
    }

    public void identifyFixtures(View v) {
        startActivity(new Intent(AddSmartBulbsToRoomActivity.this, IdentifyFixturesIntroActivity.class));
    }
}
