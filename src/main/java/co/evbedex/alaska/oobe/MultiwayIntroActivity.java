/*
 * Asks during setup whether the current line should get multiway extension devices. The line and
 * device guids come from intent extras and are passed on to whichever screen follows. Yes opens
 * MultiwayPreparationActivity unless the room's space already holds the maximum number of elvis
 * devices. No leaves setup when an existing room being edited is complete. Otherwise No may start
 * current sampling and then opens IdentifyFixturesIntroActivity. The background video depends on
 * whether SetupModel's multiway device list contains a sativa.
 */
package co.evbedex.alaska.oobe;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.IncompleteUtils;
import co.evbedex.alaska.kush.CurrentSamplingHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.settings.LineSettingsActivity;
import co.evbedex.alaska.ui.BackgroundVideoView;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public class MultiwayIntroActivity extends OobeBaseActivity {

    private String TAG = Tag.make(MultiwayIntroActivity.class);
    Button yesButton;
    Button noButton;
    @SuppressWarnings("NullableProblems")
    BackgroundVideoView videoBackgroundView;
    private String lineGuid;
    private String deviceGuid;

    /**
     * The add path shows a dialog instead of continuing when the room holds exactly this many
     * elvis devices.
     */
    private static final int MAX_EXTENSIONS_ALLOWED = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

        Logger.Companion.d(TAG, "onCreate");
        setContentView(R.layout.activity_multiway_intro);
        yesButton   = findViewById(R.id.yesButton);
        noButton    = findViewById(R.id.noButton);
        videoBackgroundView  = findViewById(R.id.surface);

        setHeaderTitle(R.string.multiway);
        subscribeToViperMsg();

        enableHomeButton(false);

        yesButton.setOnClickListener(view -> addMultiwayClicked());
        noButton.setOnClickListener(view -> skipMultiwayClicked());
        lineGuid = getIntent().getStringExtra("EXTRA_LINE_GUID");
        deviceGuid = getIntent().getStringExtra("EXTRA_DEVICE_GUID");

        NoonDevice device = ModelUtils.findDeviceInCurrentStructure(deviceGuid);
        if(device == null) {
            device = ModelUtils.findDevice(deviceGuid, NoonModelService.getInstance().getModel());
        }

        // Without the extra, the line falls back to the one SetupModel marks as current.
        if(lineGuid == null)
            lineGuid = SetupModel.getInstance().getCurrentLine();

        Logger.Companion.d(TAG,"onCreate: deviceGuid = " + deviceGuid);

        setMultiwayVideoBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The click handlers disable their button before navigating, and these calls make both
        // buttons usable again when the user comes back.
        yesButton.setClickable(true);
        noButton.setClickable(true);
        videoBackgroundView.startPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoBackgroundView.pausePlayer();
    }

    private void setMultiwayVideoBackground() {
        // Picks the sativa video when any multiway device is a sativa, and the elvis video
        // otherwise.
        final int videoRawFileId = isSativaInMultiway() ?
                R.raw.multiway_bg_video_sativa : R.raw.multiway_bg_video_elvis;
        videoBackgroundView.setVideoResource(videoRawFileId);
    }

    /**
     * Returns true if any device in the multiway setup is a Sativa.
     */
    private boolean isSativaInMultiway() {
        // Each uuid maps to its device, or to null when it is not found in the model. The any()
        // test below skips those nulls.
        List<String> uuids = SetupModel.getInstance().getDevicesInMultiway();
        List<NoonDevice> devices = CollectionsKt.map(
                uuids,
                s -> ModelUtils.findDevice(s, NoonModelService.getInstance().getModel())
        );
        return CollectionsKt.any(devices, device -> device != null && Objects.equals(device.getType(), "sativa"));
    }

    private void addMultiwayClicked() {
        if (hasMaxNumberOfExtensionsAllowed()) {
            displayMaxExtensionsReachedDialog();
            return;
        }
        yesButton.setClickable(false);
        // Both Yes and No clear the adding-director flag in SetupModel before moving on.
        SetupModel.getInstance().setAddingDirector(false);
        Intent intent = new Intent(this, MultiwayPreparationActivity.class);
        // If a MultiwayPreparationActivity instance is already in the task, it is brought forward
        // instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("EXTRA_LINE_GUID", lineGuid);
        intent.putExtra("EXTRA_DEVICE_GUID", deviceGuid);
        startActivity(intent);
    }

    /**
     * True only when the current room's space is found and holds exactly MAX_EXTENSIONS_ALLOWED
     * devices of type elvis. For example, 10 elvis devices block the add, 9 allow it, and a
     * missing space returns false.
     */
    private boolean hasMaxNumberOfExtensionsAllowed() {
        NoonSpace space = ModelUtils.findSpace(SetupModel.getInstance().getCurrentRoom().getUuid());
        if (space != null) {
            List<NoonDevice> devices = CollectionsKt.filter(
                    space.getDevices(), device -> Objects.equals(device.getType(), "elvis"));
            return devices.size() == MAX_EXTENSIONS_ALLOWED;
        } else {
            return false;
        }
    }

    private void displayMaxExtensionsReachedDialog() {
        DialogUtils.showMessageDialog(
                MultiwayIntroActivity.this,
                R.string.device_add_max_reached_title,
                R.string.device_add_max_reached
        );
    }

    /**
     * Back does nothing, so the user has to answer Yes or No.
     */
    @Override
    public void onBackPressed() {
        //disable back button
    }

    private void skipMultiwayClicked() {
        noButton.setClickable(false);
        SetupModel.getInstance().setAddingDirector(false);

        // When editing an existing room that is already complete, leave setup
        if (SetupModel.getInstance().isEditingExistingRoom()) {

            NoonStructure structure = NoonModelService.getInstance().getCurrentStructure();

            if (structure != null && structure.getSpaces() != null) {
                // Every space in the structure is validated before this room's own completeness is
                // checked below.
                IncompleteUtils.validateSpaces((ArrayList<NoonSpace>) structure.getSpaces());
            }

            NoonSpace space = ModelUtils.findSpace(SetupModel.getInstance().getCurrentRoom().getUuid());

            if (!IncompleteUtils.isIncomplete(space)) {
                // A complete room ends setup by closing this activity and the ones below it in the
                // same task, with a reverse slide animation.
                finishAffinity();
                overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
                return;
            }
        }

        // Sampling starts only if it is not already running, the base is dimmable, and setup did
        // not come from LineSettingsActivity; a null origin counts as not from it. The space and
        // line are set on the helper before startCurrentSampling is called.
        if( !CurrentSamplingHelper.getInstance().getCurrentSamplingStarted() &&
                SetupModel.getInstance().isBaseDimmable() &&
                (SetupModel.getInstance().getOriginActivityClass() == null ||
                        !SetupModel.getInstance().getOriginActivityClass().equals(LineSettingsActivity.class))){
            CurrentSamplingHelper
                    .getInstance()
                    .setSpace( ModelUtils
                            .findSpace(SetupModel.getInstance().getCurrentRoom().getUuid(), NoonModelService.getInstance().getModel()));
            CurrentSamplingHelper
                    .getInstance()
                    .setLine( ModelUtils
                            .findLine(lineGuid, NoonModelService.getInstance().getModel()));
            CurrentSamplingHelper.getInstance().startCurrentSampling();
        }


        Intent intent = new Intent(this, IdentifyFixturesIntroActivity.class);
        // CLEAR_TOP returns to an existing IdentifyFixturesIntroActivity in the task and drops the
        // activities stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_LINE_GUID", lineGuid);
        intent.putExtra("EXTRA_DEVICE_GUID", deviceGuid);
        startActivity(intent);
    }
}
