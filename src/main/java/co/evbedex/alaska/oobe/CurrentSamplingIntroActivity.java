/*
 * Introduces current sampling for one line in the room being set up and lets the user choose
 * automatic sampling or manual bulb identification. onCreate resolves the room from the setup
 * model and its space from the loaded noon model, finishing early if either is missing. It then
 * looks up the line named by the EXTRA_LINE_GUID extra. Both choices forward that raw GUID; the
 * manual route also records that bulb detection should not run and finishes this screen. Back
 * returns to fixture identification carrying the resolved line.
 */
package co.evbedex.alaska.oobe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.CurrentSamplingHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

public class CurrentSamplingIntroActivity extends OobeBaseActivity {

    static final String TAG = Tag.make(CurrentSamplingIntroActivity.class);

    Button mManualButton;
    private NoonSpace mCurrentSpace;
    private String lineGuid;
    private NoonLine line;

    /**
     * lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // override the animation to be a slide in for this screen
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        // set contentView
        setContentView(R.layout.activity_current_sampling_intro);
        mManualButton = findViewById(R.id.negative_button);

        subscribeToViperMsg();

        // set title
        setHeaderTitle(R.string.current_sampling_intro_title);

        // if getCurrentRoom() is null, something went wrong!
        if (SetupModel.getInstance().getCurrentRoom() == null) {
            Logger.Companion.d(TAG, "getCurrentRoom() == null!");
            finish();
            return;
        }


        // check if we have a model, and if we can get the room passed to us
        String roomId = SetupModel.getInstance().getCurrentRoom().getUuid();
        NoonModel model = NoonModelService.getInstance().getModel();
        // The space lookup needs the full model, so a null model finishes the screen instead of
        // searching.
        if (model == null) {
            Logger.Companion.e(TAG, "model == null!");
            finish();
            return;
        }

        mCurrentSpace = ModelUtils.findSpace(roomId, model);
        if (mCurrentSpace == null) {
            // The structure is fetched only to make the log message more specific; either branch
            // ends by finishing the screen.
            NoonStructure structure = ModelUtils.getCurrentStructure(this, model);
            if (structure != null) {
                Logger.Companion.e(TAG, "Failed to find expected room: " + roomId + " in structure: " + structure.getGuid());
            } else {
                Logger.Companion.e(TAG, "Failed to find expected room, current structure not available!");
            }
            finish();
            return;
        }

        Intent intent = getIntent();
        // read the line passed to us
        lineGuid = intent.getStringExtra("EXTRA_LINE_GUID");
        // The forward routes pass on the raw GUID, not this looked-up line; the line object is
        // only sent by back.
        line = ModelUtils.findLine(lineGuid, mCurrentSpace);

        mManualButton.setOnClickListener(this::manualClicked);
    }

    /**
     * click
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.Companion.d(TAG, "onBackPressed: ");

        // CLEAR_TOP with SINGLE_TOP reuses an existing IdentifyFixturesActivity in the task and
        // delivers the line to it. finishAffinity then closes this screen and those beneath it
        // with the same affinity.
        Intent intent = new Intent(this, IdentifyFixturesActivity.class);
        intent.putExtra("extra_line", line);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finishAffinity();
        // This reverse slide mirrors the slide-in set in onCreate, so going back animates the
        // opposite way.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    public void autoClicked(View v) {
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");
        goToCurrentSampling();
    }

    public void manualClicked(View v) {
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");
        goToBulbIdentification();
    }

    private void goToCurrentSampling() {
        Intent intent = new Intent(this, CurrentSamplingActivity.class);
        intent.putExtra("EXTRA_LINE_GUID", lineGuid);
        startActivity(intent);
    }

    private void goToBulbIdentification() {
        // store the fact that we've gone through the bulb auto-detection options, but ended up choosing manual bulb selection
        CurrentSamplingHelper.getInstance().setShouldRunBulbDetection(false);

        Intent intent = new Intent(this, IdentifyBulbTypeActivity.class);
        intent.putExtra("EXTRA_LINE_GUID", lineGuid);
        // setFlags replaces any earlier flags and SINGLE_TOP is then added, so an existing
        // IdentifyBulbTypeActivity is brought forward with the GUID.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

}
