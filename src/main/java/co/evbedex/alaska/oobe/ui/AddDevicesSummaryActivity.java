/*
 * Runs the room setup summary screen for adding a director or extension switches, and sends the
 * user to whichever setup step is still unfinished. onCreate reads the current room from the
 * shared SetupModel singleton and builds an AddDevicesSummaryViewModel for its space. It gives the
 * view model Inputs for setup mode and strings, and Outputs that turn view-model events into
 * screen launches and dialogs. Around binding, it scans the space for an incomplete line and for a
 * room with no devices and missing Wi‑Fi credentials, jumping ahead when found. When adding is
 * done, a spinner covers any wait for current sampling before the flow moves to OtaActivity or
 * ReviewScenesActivity.
 */
package co.evbedex.alaska.oobe.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import co.evbedex.alaska.R;
import co.evbedex.alaska.databinding.ActivityAddDevicesSummaryBinding;
import co.evbedex.alaska.home.GridViewActivity;
import co.evbedex.alaska.home.IncompleteUtils;
import co.evbedex.alaska.kush.CurrentSamplingHelper;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.mvvm.BaseViewModelActivity;
import co.evbedex.alaska.oobe.CurrentSamplingIntroActivity;
import co.evbedex.alaska.oobe.IdentifyFixturesIntroActivity;
import co.evbedex.alaska.oobe.MultiwayIntroActivity;
import co.evbedex.alaska.oobe.OtaActivity;
import co.evbedex.alaska.oobe.ReviewScenesActivity;
import co.evbedex.alaska.oobe.WiFiSelectionActivity;
import co.evbedex.alaska.oobe.viewmodels.AddDevicesSummaryViewModel;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.ActivityUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.OtaUtils;
import co.evbedex.alaska.utils.Tag;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddDevicesSummaryActivity extends BaseViewModelActivity<AddDevicesSummaryViewModel> {

    public static final String TAG = Tag.make(AddDevicesSummaryActivity.class);
    /**
     * Created and hidden at once at the end of onCreate, then shown when leaving for OTA or review
     * scenes. It is dismissed before each of those launches, in onBackPressed and in onDestroy.
     */
    private AlertDialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

        Log.d(TAG, "onCreate: ");
        subscribeToViperMsg();

        // The space guid comes from the current room, so without one nothing below can run; the
        // screen finishes and onCreate stops before any layout is bound.
        if (finishIfNull(SetupModel.getInstance().getCurrentRoom())) {
            return;
        }

        if (SetupModel.getInstance().isEditingExistingRoom()) {
            Log.d(TAG, "onCreate: editing existing room. with space guid = " + SetupModel.getInstance().getCurrentRoom().getUuid());
        }

        String spaceGuid = SetupModel.getInstance().getCurrentRoom().getUuid();
        // The view model has to exist before the incomplete checks, because they read the space
        // through it.
        viewModel = new AddDevicesSummaryViewModel(spaceGuid);

        // checkForIncompleteLine may start another screen and finish this one, but onCreate still
        // runs to the end: it binds the layout and wires the outputs, but opens no Wi‑Fi selection.
        if (IncompleteUtils.isIncomplete(viewModel.getSpace())) {
            // checking for incomplete states, if they exist, start their activity and return.
            checkForIncompleteLine();
        }

        ActivityAddDevicesSummaryBinding binding = DataBindingUtil.setContentView(this, R
                .layout.activity_add_devices_summary);
        binding.setViewModel(this.viewModel);
        viewModel.subscribeModelObserver();

        // Inputs answer the view model's questions from SetupModel and from string resources, so
        // the R.string.number format decides how counts read.
        viewModel.inputs = new AddDevicesSummaryViewModel.Inputs() {
            @Override
            public boolean isAddingRoomDirector() {
                return SetupModel.getInstance().isAddingDirector();
            }

            @NotNull
            @Override
            public String getNumberString(int value)
            {
                return getResources().getString(R.string.number, value);
            }
        };
        // Each Outputs callback maps one view-model decision to a screen launch, a dialog or the
        // OTA and review-scenes path below.
        viewModel.outputs = new AddDevicesSummaryViewModel.Outputs() {

            @Override
            public void startAddDevicesToRoomActivity() {
                // Clears the multiway device set held in SetupModel before the device-adding
                // screen opens, so that screen starts without devices from an earlier pass.
                SetupModel.getInstance().clearDevicesInMultiway();
                startActivity(AddDevicesToRoomActivity.class);
            }

            @Override
            public void startOpenPlanAreaActivity() {
                startActivity(OpenPlanAreaActivity.class);
            }

            @Override
            public void startAddingExtensions() {
                // Opens a fresh copy of this same summary screen on top of the current one.
                startActivity(AddDevicesSummaryActivity.class);
            }

            @Override
            public void startCurrentSamplingActivity() {
                startActivity(CurrentSamplingIntroActivity.class);
            }

            @Override
            public void startIdentifyFixturesActivity() {
                startActivity(IdentifyFixturesIntroActivity.class);
            }

            @Override
            public void showDirectorSwitchRequiredDialog() {
                displayDirectorSwitchRequiredDialog();
            }

            @Override
            public void showMaxExtensionsReachedDialog() {
                displayMaxExtensionsReacheDialog();
            }

            @Override
            public void beginOtaOrGoToReviewScenesActivity() {
                startOtaOrGoToReviewScenesActivity();
            }

            @Override
            public void startHomeActivity() {
                startGoToHomeActivity();
            }
        };

        // Counts are filled only after outputs exist, and the title follows the director or
        // extensions mode kept in SetupModel.
        viewModel.updateSwitchCountFields();
        setHeaderTitle(SetupModel.getInstance().isAddingDirector() ?
                R.string.add_devices_summary_title_director : R.string.add_devices_summary_title_extensions);

        // In director mode the device count and the done button show only when the "multiple.rds"
        // feature is on; otherwise both are removed from the layout with GONE.
        if (viewModel.isAddingDirector()) {
            View deviceCountTextView = findViewById(R.id.deviceCount);
            View doneAddingButton = findViewById(R.id.done_adding_switches_button);
            int deviceCountAndDoneAddingViewVisibility = KushHelper.getInstance().hasFeature
                    ("multiple.rds") ? View.VISIBLE : View.GONE;
            deviceCountTextView.setVisibility(deviceCountAndDoneAddingViewVisibility);
            doneAddingButton.setVisibility(deviceCountAndDoneAddingViewVisibility);
        }

        // if we come back to this activity but there are no sativas show wifi screen, unless an
        // incomplete step has already been started.
        if (!isFinishing()) {
            checkForIncompleteSativa();
        }

        // The spinner is created once here, so later show and dismiss calls all reuse this same
        // dialog.
        mProgressDialog = DialogUtils.showProgressSpinner(this);
        mProgressDialog.hide();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-visible spinner so it does not outlive the window, and stops the model
        // observer the view model started in onCreate.
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (viewModel != null) {
            viewModel.unsubscribeModelObserver();
        }
    }

    @Override
    protected void onResume()
    {
        // Turns on the home button only in director mode or when an existing room is being edited.
        // It also resets the sampling helper when a sampling run has both started and finished.
        String addingExtensionsOrDirector = "Extension";
        if (SetupModel.getInstance().isAddingDirector())
            addingExtensionsOrDirector = "Director";
        Log.i(TAG, "Add device summary screen - showing " + addingExtensionsOrDirector);
        super.onResume();
        enableHomeButton(SetupModel.getInstance().isAddingDirector() ||
                         SetupModel.getInstance().isEditingExistingRoom());

        // The firmware result here is only logged; nothing in onResume branches on it.
        boolean sativasAreOnLatestVersion = OtaUtils.sativasAreOnLatestVersion(viewModel.getSpace());
        Log.d(TAG, "startOtaOrGoToReviewScenesActivity: sativas are on latest FW = " + sativasAreOnLatestVersion);

        if (CurrentSamplingHelper.getInstance().getCurrentSamplingStarted() &&
            CurrentSamplingHelper.getInstance().getCurrentSamplingCompleted()) {
            CurrentSamplingHelper.getInstance().cleanup();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen in edit mode or while clearing is under way, and also in director
        // mode through deleteSpaceAndBack. In any other case back does nothing except dismiss the
        // spinner.
        if (SetupModel.getInstance().isEditingExistingRoom()  || ActivityUtils.INSTANCE.getClearing()) {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
        } else if (SetupModel.getInstance().isAddingDirector()) {
            deleteSpaceAndBack();
        }
        mProgressDialog.dismiss();
    }

    /**
     * Decides where setup goes once adding is done. Sampling is assumed needed unless the line's
     * master device reports a dimming capability other than "dimmable" (case ignored). After that,
     * the firmware check picks OtaActivity when the sativas are behind, or ReviewScenesActivity
     * otherwise.
     */
    private void startOtaOrGoToReviewScenesActivity() {
        mProgressDialog.show();
        boolean isCurrentSamplingNeeded = true;

        NoonLine noonLine = ModelUtils.findLineInCurrentStructure(SetupModel.getInstance().getCurrentLine());
        if (noonLine != null) {
            // The master is the line's multiway master when it has one, otherwise the master found
            // for the current room's space. A missing line, device, base or capability set leaves
            // sampling marked as needed.
            NoonDevice noonDevice = noonLine.getMultiwayMaster() != null ? ModelUtils.findDeviceInCurrentStructure(noonLine.getMultiwayMaster().getGuid()) : ModelUtils.findMaster(ModelUtils.findSpaceInCurrentStructure(SetupModel.getInstance().getCurrentRoom().getUuid()));
            if (noonDevice != null && noonDevice.getBase() != null && noonDevice.getBase().getCapabilities() != null && !noonDevice.getBase().getCapabilities().getDimming().toString().equalsIgnoreCase("dimmable")) {
                isCurrentSamplingNeeded = false;
            }
        }

        if (!isCurrentSamplingNeeded) {
            // With no sampling needed, any sampling run that completes later only cleans the
            // helper up.
            CurrentSamplingHelper.getInstance().setCompletedCallback(() -> CurrentSamplingHelper.getInstance().cleanup());
            boolean isSativaOnLatestFirmware = OtaUtils.sativasAreOnLatestVersion(this.viewModel.getSpace());
            Log.d(TAG, "startOtaOrGoToReviewScenesActivity: sativas are on latest FW = " + isSativaOnLatestFirmware);

            if (!isSativaOnLatestFirmware) {
                mProgressDialog.dismiss();
                startActivity(new Intent(this, OtaActivity.class));

            } else {

                Log.d(Tag.qaTAG, "Moving on to review scenes after onDoneAddingSwitchesClicked. from addDevicesSummaryActivity.");

                mProgressDialog.dismiss();
                startActivity(new Intent(this, ReviewScenesActivity.class));
            }
        } else {
            if (CurrentSamplingHelper.getInstance().getCurrentSamplingStarted() &&
                    !CurrentSamplingHelper.getInstance().getCurrentSamplingCompleted()) {
                // Sampling is still running: this method runs again on completion, unless this
                // screen has been destroyed by then, and the spinner stays shown until then.
                CurrentSamplingHelper.getInstance().setCompletedCallback(() -> {
                    if (!isDestroyed()) {
                        startOtaOrGoToReviewScenesActivity();
                    }
                });
            } else {
                // Sampling never started or has already finished, so the helper is reset before
                // firmware decides the next screen.
                CurrentSamplingHelper.getInstance().cleanup();
                boolean isSativeOnLatestFirmware = OtaUtils.sativasAreOnLatestVersion(viewModel.getSpace());
                Log.d(TAG, "startOtaOrGoToReviewScenesActivity: sativas are on latest FW = " + isSativeOnLatestFirmware);

                if (!isSativeOnLatestFirmware) {
                    mProgressDialog.dismiss();
                    startActivity(new Intent(this, OtaActivity.class));
                } else {
                    Log.d(Tag.qaTAG, "Moving on to review scenes after onDoneAddingSwitchesClicked. from addDevicesSummaryActivity.");
                    if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    startActivity(new Intent(this, ReviewScenesActivity.class));

                }
            }
        }
    }

    /**
     * Shorthand used by the Outputs launches: a plain intent with no extras or flags.
     */
    private void startActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    private void displayDirectorSwitchRequiredDialog() {
        DialogUtils.showMessageDialog(this,
                R.string.add_device_summary_director_required_dialog_title,
                R.string.add_device_summary_director_required_dialog_message,
                R.drawable.dialog_warning);
    }

    private void displayMaxExtensionsReacheDialog() {
        DialogUtils.showMessageDialog(this,
                R.string.device_add_max_reached_title,
                R.string.device_add_max_reached);
    }

    /**
     * Ends the screen the same way as the edit-mode branch of onBackPressed: default back
     * handling, finish, then the reverse slide animation.
     */
    private void deleteSpaceAndBack() {
        SetupModel.getInstance().getCurrentRoom().getUuid();

        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /**
     * Returns true after finishing the screen when the value is null, so the caller can return at
     * once; false leaves the screen running.
     */
    private <T> boolean finishIfNull(@Nullable T mustNotBeNull) {
        if (mustNotBeNull == null) {
            Log.e(TAG, "uh oh, something is null");
            finish();
            return true;
        }
        return false;
    }

    /**
     * Warns that setup failed and opens the home grid only from the dialog's callback, so the
     * screen stays until the user responds.
     */
    private void startGoToHomeActivity() {
        Intent homeActivtyIntent = new Intent(this, GridViewActivity.class);
        DialogUtils.showMessageDialog(this,
                "Heads Up!",
                "Setup failed. Your room does not control any lights.",
                R.drawable.dialog_warning,
                () -> this.startActivity(homeActivtyIntent));
    }

    /**
     * Each incomplete-step launch carries the line guid and finishes this screen, so back from
     * that step does not return here.
     */
    private void startIncompleteActivity(Intent intent, NoonLine line) {
        Log.d(TAG, "startIncompleteActivity: moving on to complete");
        intent.putExtra("EXTRA_LINE_GUID", line.getGuid());
        startActivity(intent);
        finish();
    }

    /**
     * Walks the room's lines in order, launches the step for the first unfinished one, then stops.
     * If a line's lights, bulb type and preconfigured flag are all unset, its devices still need
     * setting up. A lifx or hue bulb type ends the scan. Lights with no bulb type need current
     * sampling, and any light without a fixture type needs fixture identification. A line whose
     * lights all have fixture types passes on to the next line. A null space or line list ends the
     * check without a launch.
     */
    private void checkForIncompleteLine() {
        NoonSpace space = viewModel.getSpace();
        if (space != null) {
            List<NoonLine> lineList = space.getLines();
            if (lineList != null) {
                for (NoonLine line : lineList) {
                    Boolean preconfigured = line.getPreconfigured();

                    Log.e(TAG, "Room is incomplete, the line is preconfigured: " + preconfigured);
                    // Counts the space's devices wired to this line. masterGuid keeps the guid of
                    // the last match found, or stays empty when nothing matches.
                    if ((line.getLights() == null || line.getLights().size() == 0) && line.getBulbType() == null && preconfigured == null) {
                        int deviceCount = 0;
                        String masterGuid = "";
                        if (space.getDevices() != null) {
                            for (NoonDevice device : space.getDevices()) {
                                boolean equals = device.getLine() != null && device.getLine().getGuid().equals(line.getGuid());
                                if (equals) {
                                    deviceCount++;
                                    masterGuid = device.getGuid();
                                }
                            }
                        }
                        Intent intent = null;
                        // Two or more devices on the line go to fixture identification, and one or
                        // zero go to the multiway intro. For example, devices D1 then D2 on the
                        // line give deviceCount 2 and masterGuid D2, so
                        // IdentifyFixturesIntroActivity opens with D2.
                        if(deviceCount > 1) {
                            intent = new Intent(this, IdentifyFixturesIntroActivity.class);
                            Log.d(TAG, "checkForIncompleteLine: incomplete lights found");
                            intent.putExtra("EXTRA_DEVICE_GUID", masterGuid);
                            intent.putExtra("EXTRA_LINE_GUID", line.getGuid());
                            startIncompleteActivity(intent, line);
                        }else {
                            intent = new Intent(this, MultiwayIntroActivity.class);
                            intent.putExtra("EXTRA_DEVICE_GUID", masterGuid);
                            intent.putExtra("EXTRA_LINE_GUID", line.getGuid());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            Log.d(TAG, "Not a preconfigured line: starting multiway intro for incomplete line");
                            startIncompleteActivity(intent, line);
                        }
                        // we've touched lines and found at least one incomplete item, don't check anything further.
                        return;
                    }

                    // we have a preconfigured line, don't check for rest.
                    if (line.getBulbType() != null && (line.getBulbType().equalsIgnoreCase("lifx") || line.getBulbType().equalsIgnoreCase("hue"))) {
                        return;
                    }

                    if (line.getLights() != null && line.getLights().size() != 0) {
                        if (line.getBulbType() == null) {
                            // no bulb was found, start current sampling
                            Log.d(TAG, "checkForIncompleteLine: found incomplete bulb type");
                            Intent currentSamplingIntent = new Intent(this, CurrentSamplingIntroActivity.class);
                            startIncompleteActivity(currentSamplingIntent, line);
                            return;
                        }

                        for (NoonLight light : line.getLights()) {
                            Log.d(TAG, "checkForIncompleteLine: checking light = " + light);
                            if (light.getFixtureType() == null) {
                                Intent identifyFixturesIntent = new Intent(this, IdentifyFixturesIntroActivity.class);
                                Log.e(TAG, "checkForIncompleteLine: incomplete fixture found");
                                startIncompleteActivity(identifyFixturesIntent, line);
                                return;
                            }
                        }
                        // Every light on this line has a fixture type, so the scan moves on to the
                        // next line.
                        continue;
                    }else{
                        // Reached when the line has no lights but has a bulb type other than lifx
                        // or hue, or a preconfigured flag; the line is sent to fixture
                        // identification.
                        Intent identifyFixturesIntent = new Intent(this, IdentifyFixturesIntroActivity.class);
                        Log.d(TAG, "checkForIncompleteLine: incomplete lights found");
                        startIncompleteActivity(identifyFixturesIntent, line);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Opens Wi‑Fi selection only when the space has no devices and SetupModel lacks the SSID or
     * the password. Having both credentials skips it, even when there are no devices.
     */
    private void checkForIncompleteSativa() {
        if ((viewModel.getSpace().getDevices() == null || viewModel.getSpace().getDevices().size() == 0)
                && (SetupModel.getInstance().getWiFiSsid() == null || SetupModel.getInstance().getWiFiPassword() == null)) {
            startActivity(new Intent(this, WiFiSelectionActivity.class));
        }
    }
}
