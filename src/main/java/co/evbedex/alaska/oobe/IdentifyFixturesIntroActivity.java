/*
 * Prepares fixture identification for one line and then hands off to IdentifyFixturesActivity.
 * onCreate resolves the current room and its space, resets the room's line index, and finds the
 * line from the intent's guid. For multiway setups it swaps the device guid for the line's master.
 * When the base is dimmable, it starts current sampling once. The next button forwards the line
 * guid, and the device guid if present.
 */
package co.evbedex.alaska.oobe;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.CurrentSamplingHelper;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

public class IdentifyFixturesIntroActivity extends OobeBaseActivity {
    static final String TAG = Tag.make(IdentifyFixturesIntroActivity.class);

    Button nextButton;

    Room mCurrentRoom;
    NoonSpace mCurrentSpace;

    private String lineGuid;
    private String deviceGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_identify_fixtures_intro);
        nextButton = findViewById(R.id.nextButton);
        subscribeToViperMsg();

        lineGuid = getIntent().getStringExtra("EXTRA_LINE_GUID");
        Logger.Companion.d(TAG, "onCreate: lineGuid " + lineGuid);

        mCurrentRoom = SetupModel.getInstance().getCurrentRoom();
        setHeaderTitle(R.string.scene_setup);
        if (mCurrentRoom == null) {
            Logger.Companion.e(TAG, "current room is null!");
            finish();
            return;
        }

        // Resets the room's line cursor so the fixture flow starts from its first line.
        mCurrentRoom.setCurrentLineIndex(0);
        // Falls back to a broader space lookup when the space is not in the current structure. The
        // result may still be null.
        mCurrentSpace = ModelUtils.findSpaceInCurrentStructure(mCurrentRoom.getUuid());
        if (mCurrentSpace == null) {
            mCurrentSpace = ModelUtils.findSpace(mCurrentRoom.getUuid());
        }

        NoonLine line = ModelUtils.findLine(lineGuid, mCurrentSpace);

        nextButton.setOnClickListener(view -> {
            Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");
            identifyFixtures();
        });

        deviceGuid = getIntent().getStringExtra("EXTRA_DEVICE_GUID");
        // With more than one device in the multiway group, the line's multiway master replaces the
        // device guid that came from the intent.
        if (SetupModel.getInstance().getDevicesInMultiway() != null &&
                SetupModel.getInstance().getDevicesInMultiway().size() > 1 &&
                line != null &&
                line.getMultiwayMaster() != null &&
                line.getMultiwayMaster().getGuid() != null) {
            deviceGuid = line.getMultiwayMaster().getGuid();
        }

        // Starts sampling only when none has started yet and the base is dimmable. This keeps the
        // screen from restarting a run when it is revisited.
        if (!CurrentSamplingHelper.getInstance().getCurrentSamplingStarted() && SetupModel.getInstance().isBaseDimmable()) {
            CurrentSamplingHelper.getInstance().setSpace(mCurrentSpace);
            CurrentSamplingHelper.getInstance().setLine(line);
            CurrentSamplingHelper.getInstance().startCurrentSampling();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    public void identifyFixtures() {
        Intent intent = new Intent(IdentifyFixturesIntroActivity.this, IdentifyFixturesActivity.class);
        intent.putExtra("EXTRA_LINE_GUID", lineGuid);
        // The device extra is left out entirely when no guid was resolved.
        if (deviceGuid != null) {
            intent.putExtra("EXTRA_DEVICE_GUID", deviceGuid);
        }
        startActivity(intent);
    }
}
