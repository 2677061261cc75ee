/*
 * Shows and edits the settings of one lighting line inside a space: its name, bulb dimming type,
 * fixtures, attached devices, a status banner and, for some devices, whole-home scene access.
 * onCreate resolves the space and line from intent extras through ModelUtils and wires the views.
 * onResume subscribes to the NoonModelService observable so each model emission re-resolves the
 * cached line and refreshes the lists and name. Renames and fixture deletes change the local
 * object and UI first, call KushHelper, then push the result into NoonModelService on response or
 * restore the old value on failure. Buttons that lead into setup flows write context into the
 * SetupModel singleton before starting the next activity.
 */
package co.evbedex.alaska.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterLineRequest;
import co.evbedex.alaska.model.NoonAlterLineResponse;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonDeviceAttribute;
import co.evbedex.alaska.model.NoonDeviceAttributeResponse;
import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobe.AddDeviceSelectSwitchActivity;
import co.evbedex.alaska.oobe.IdentifyFixturesActivity;
import co.evbedex.alaska.oobe.MultiwayIntroActivity;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.oobe.WiFiSelectionActivity;
import co.evbedex.alaska.oobe.ui.MultiwaySummaryActivity;
import co.evbedex.alaska.oobemodel.BulbType;
import co.evbedex.alaska.oobemodel.FixtureType;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.settings.homeControl.DirectorWholeHomeScensAccessSettingsActivity;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.LocoColor;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.ModelUtilsKt;
import co.evbedex.alaska.utils.OtaUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds on SetupBaseActivity, whose setHeaderTitle and subscribeToViperMsg are used in onCreate.
 * mLine is the working copy that the list, banner, name and navigation code all read.
 */
public class LineSettingsActivity extends SetupBaseActivity {
    static final String TAG = LineSettingsActivity.class.getSimpleName();
    /**
     * Request code used when a fixture row opens FixtureSettingsActivity. onActivityResult matches
     * on it to re-send the line's current on/off state, whatever the result code is.
     */
    public static final int REQUEST_ADD_FIXTURE = 101;

    /**
     * Both guids are read once from the intent in onCreate and are never reassigned. Device
     * queries therefore keep using the original line guid even after mLine is re-resolved.
     */
    String mSpaceGuid;
    String mLineGuid;
    /**
     * Replaced on every model emission by updateCachedLine. It can become null when neither the
     * model lookup nor the device fallback finds a line.
     */
    NoonLine mLine;
    private NoonSpace mSpace;

    FixtureListAdapter mFixtureListAdapter;
    private DeviceListAdapter mDeviceListAdapter;
    RecyclerView mFixtureList;
    RecyclerView mDeviceList;

    SettingsItemView mBulb;
    SettingsItemView mDeviceListLabel;
    SettingsItemView mEditLineName;
    SettingsItemView mWholeHomeAccess;
    TextView mWholeHomeTitle;
    TextView mWholeHomeHelpText;
    View mAddMultiwayDevice;
    View mAddFixture;

    View mBanner;
    TextView mBannerText;
    TextView mBannerSubtext;

    ViewGroup mRootView;

    /**
     * Assigned in onSubscribe during onResume and disposed in onPause, so model updates only reach
     * this screen while it is in the foreground.
     */
    private Disposable mModelSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Activity is being recreated from a previous instance's state
            // activity context will be stale (permissions revoked) so do not attempt initialization
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            // super.onCreate must still run on this early-exit path, because an Activity that
            // skips it throws once creation completes.
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        super.onCreate(null);
        // Enter animation. onBackPressed plays the mirrored pair when leaving.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_line_settings);
        setHeaderTitle(R.string.settings_line_header_title);

        mRootView = findViewById(R.id.container);

        mFixtureList = findViewById(R.id.fixtures_list);
        mDeviceList = findViewById(R.id.device_list);

        mBulb = findViewById(R.id.bulb);
        mAddFixture = findViewById(R.id.add_fixture);
        mAddMultiwayDevice = findViewById(R.id.add_multiway_device);
        mDeviceListLabel = findViewById(R.id.device_list_label);

        mBanner = findViewById(R.id.banner);
        mBannerText = findViewById(R.id.banner_text);
        mBannerSubtext = findViewById(R.id.banner_subtext);

        mEditLineName = findViewById(R.id.line_name);

        mWholeHomeTitle = findViewById(R.id.whole_home_title);
        mWholeHomeAccess = findViewById(R.id.whole_home_access);
        mWholeHomeHelpText = findViewById(R.id.whole_home_access_help_text);

        subscribeToViperMsg();

        // If the line cannot be found from these extras, mLine stays null and the activity
        // finishes below, before any click handler is set.
        mSpaceGuid = getIntent().getStringExtra("extra_space_guid");
        mLineGuid = getIntent().getStringExtra("extra_line_guid");
        mSpace = ModelUtils.findSpaceInCurrentStructure(mSpaceGuid);
        mLine = ModelUtils.findLineInCurrentStructure(mLineGuid);

        // Chooses the device guid handed to the bulb and fixture screens as EXTRA_DEVICE_GUID. It
        // is the line's multiway master when there is one, otherwise the caller's
        // EXTRA_DEVICE_GUID extra, otherwise null. The variable is assigned exactly once, so the
        // click lambdas below can capture it.
        String viperGuid;
        if(mLine != null && mLine.getMultiwayMaster() != null) {
            viperGuid = mLine.getMultiwayMaster().getGuid();
        } else if(getIntent().getStringExtra("EXTRA_DEVICE_GUID") != null){
            viperGuid = getIntent().getStringExtra("EXTRA_DEVICE_GUID");
        } else {
            viperGuid = null;
            Log.d(TAG, "onCreate: could not find device guid");
        }

        // This check comes after viperGuid is resolved; the first branch above already guards its
        // own use of mLine against null.
        if (mLine == null) {
            Log.e(TAG, "No line detected - Aborting!");
            finish();
            return;
        }

        // Initial fill of the name, banner and device list. The fixture list is also left to
        // onResume, which always follows onCreate.
        updateLineName();
        setupLineNameListener();
        // note bulb dimming type is updated in onResume()
        updateBanner();
        updateDeviceList();

        LineSettingsActivity activity = this;
        // Both adapters are asked to redraw before leaving. SetupModel is then marked as editing
        // an existing room, with this line as the current line and a Room built from mSpace's
        // name, type and guid. BulbTypeSettingsActivity therefore gets its context from the
        // singleton as well as from the extras.
        mBulb.setOnClickListener(v -> {
            mFixtureListAdapter.notifyDataSetChanged();
            if (mDeviceList.getAdapter() != null) {
                mDeviceList.getAdapter().notifyDataSetChanged();
            }
            Intent i = new Intent(activity, BulbTypeSettingsActivity.class);
            i.putExtra("extra_space_guid", mSpaceGuid);
            i.putExtra("extra_line_guid", mLine.getGuid());

            if (viperGuid != null) {
                i.putExtra("EXTRA_DEVICE_GUID", viperGuid);
            }
            SetupModel.getInstance().setOriginActivityClass(LineSettingsActivity.class);
            SetupModel.getInstance().setEditingExistingRoom(true);
            SetupModel.getInstance().setCurrentLine(mLine.getGuid());
            Room room = new Room(mSpace.getName(), mSpace.getType());
            room.setUuid(mSpace.getGuid());
            SetupModel.getInstance().setCurrentRoom(room);
            activity.startActivity(i);
        });

        // Unlike the bulb row, this sets the current room by guid instead of building a Room. It
        // passes the whole line object as extra_line alongside its guid.
        mAddFixture.setOnClickListener(v -> {
            mFixtureListAdapter.notifyDataSetChanged();
            if (mDeviceList.getAdapter() != null) {
                mDeviceList.getAdapter().notifyDataSetChanged();
            }
            SetupModel.getInstance().setCurrentRoomById(mSpaceGuid);

            Intent i = new Intent(activity, IdentifyFixturesActivity.class);
            i.putExtra("EXTRA_LINE_GUID", mLine.getGuid());
            i.putExtra("extra_line", mLine);

            if (viperGuid != null) {
                i.putExtra("EXTRA_DEVICE_GUID", viperGuid);
            }

            SetupModel.getInstance().setEditingExistingRoom(true);
            SetupModel.getInstance().setOriginActivityClass(LineSettingsActivity.class);

            activity.startActivity(i);
        });

        mAddMultiwayDevice.setOnClickListener(v -> {
            activity.addMultiwaySwitch();
        });

        // The whole-home row appears only when the resolved device has type sativa. If its
        // wholeHomeScenes capability is above zero, the row opens the access screen. If it is null
        // or zero, the row shows an update-needed modal and a description line. Any other device,
        // or no device at all, hides the title, row and help text.
        NoonDevice viper = ModelUtils.findDevice(viperGuid, mSpace);
        if(viper != null && viper.getType() != null && viper.getType().equalsIgnoreCase("sativa")) {
            if(viper.getCapabilities() != null && viper.getCapabilities().getWholeHomeScenes() != null && viper.getCapabilities().getWholeHomeScenes() > 0L) {
                mWholeHomeAccess.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, DirectorWholeHomeScensAccessSettingsActivity.class);
                    intent.putExtra("extra_space", mSpace);
                    activity.startActivity(intent);
                });
            } else {
                mWholeHomeAccess.setOnClickListener(v-> {
                    showOtaNeededModal();
                });
                mWholeHomeAccess.mDescription.setVisibility(View.VISIBLE);
                mWholeHomeAccess.setDescription("Director requires a software update");

            }
        } else {
            mWholeHomeTitle.setVisibility(View.GONE);
            mWholeHomeAccess.setVisibility(View.GONE);
            mWholeHomeHelpText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribes before the refreshes below. The first resume creates the fixture adapter
        // here, because onCreate does not.
        subscribeModelObserver();
        updateFixtureList();
        // Runs on every resume, so a bulb type chosen in BulbTypeSettingsActivity shows up on
        // return. Model emissions do not refresh this label.
        updateDimmingType();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the subscribe in onResume. Each resume creates a fresh subscription, and a
        // paused screen receives nothing.
        unsubscribeModelObserver();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called after finish so that the reverse slide applies to this exit.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a fixture row re-sends the line's on/off state with a zero third
        // argument; a null line state skips the request. The state is true only when getLineState
        // equals on, and any other non-null value sends off.
        if (requestCode == REQUEST_ADD_FIXTURE && mLine.getLineState() != null) {
            final boolean lineState = mLine.getLineState().equals("on");

            NoonSetLineLightsOnRequest request = new NoonSetLineLightsOnRequest(mLine.getGuid(),
                    lineState,
                    0L);

            KushHelper.getInstance().setLineLightsOn(request, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // onResponse fires for any HTTP response, including error status codes, and
                    // the model is updated to match in every case.
                    if (lineState) {  // Turn line on
                        NoonModelService.getInstance().alterLine(mLineGuid, "on", null, null, null, null, null, null);
                    } else { // Turn off line
                        NoonModelService.getInstance().alterLine(mLineGuid, "off", null, null, null, null, null, null);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "onFailure: unable to toggle line.");
                }
            });
        }
    }

    private void subscribeModelObserver() {
        // Results are observed on the main thread so onNext can touch views directly. Each
        // emission re-resolves the line first, so the refreshes below read the new copy. The
        // banner and dimming label are not refreshed from here.
        NoonModelService.getInstance().getNoonModelObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NoonModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mModelSubscription = d;
                    }

                    @Override
                    public void onNext(NoonModel model) {
                        updateCachedLine(model);
                        updateFixtureList();
                        updateDeviceList();
                        updateLineName();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete");
                    }
                });
    }

    private void unsubscribeModelObserver() {
        if (mModelSubscription != null) {
            mModelSubscription.dispose();
        }
    }

    //in case the model data was changed by another class
    private void updateCachedLine(NoonModel model) {
        // Looks up the cached line's own guid when one is held, otherwise the guid from the
        // intent. If the model no longer contains that line, it falls back to finding the line
        // through the devices already listed.
        mLine = ModelUtils.findLine(mLine != null ? mLine.getGuid() : mLineGuid, model);
        if (mLine == null) {
            updateLineFromDevices();
        }
    }

    /**
     * Does nothing while mLine is null. The first call builds the adapter and layout manager.
     * Later calls swap in the new light list, which updateList re-sorts, and animate the change
     * with a delayed transition on the root view.
     */
    private void updateFixtureList() {
        if (mLine != null) {
            if (mFixtureListAdapter == null) {
                mFixtureListAdapter = new FixtureListAdapter(this, mLine.getLights());
                mFixtureList.setAdapter(mFixtureListAdapter);
                mFixtureList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                mFixtureList.setNestedScrollingEnabled(false);
            } else {
                mFixtureListAdapter.updateList(mLine.getLights());
                TransitionManager.beginDelayedTransition(mRootView);
                mFixtureListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void updateLineFromDevices() {
        // Takes the first listed device that still exists in the current structure and adopts its
        // line, looked up within mSpace. The loop stops after that device even when it has no
        // line, which leaves mLine null. Listed devices missing from the structure are skipped. It
        // relies on mDeviceListAdapter, which updateDeviceList creates in onCreate.
        for (NoonDevice device: mDeviceListAdapter.mItems) {
            NoonDevice structureDevice = ModelUtils.findDeviceInCurrentStructure(device.getGuid());
            if (structureDevice == null) continue;

            if (structureDevice.getLine() != null && structureDevice.getLine().getGuid() != null) {
                mLine = ModelUtils.findLine(structureDevice.getLine().getGuid(), mSpace);
            }
            break;
        }
    }

    private void updateDeviceList() {
        // The first call reveals the label and list and builds the adapter. After that, items are
        // replaced and re-sorted only when the device count differs from the count shown. With an
        // equal count, the current items stay as they are.
        List<NoonDevice> devices = ModelUtils.getDevicesForLine(mLineGuid, mSpaceGuid);
        if (mDeviceListAdapter == null) {
            mDeviceListLabel.setVisibility(View.VISIBLE);
            mDeviceList.setVisibility(View.VISIBLE);
            mDeviceListAdapter = new DeviceListAdapter(this, devices);
            mDeviceList.setAdapter(mDeviceListAdapter);
            mDeviceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            mDeviceList.setNestedScrollingEnabled(false);
        } else if (mDeviceListAdapter.mItems.size() != devices.size()) {
            mDeviceListAdapter.mItems = devices;
            mDeviceListAdapter.updateListUI();
        }
        // Example: two or more devices give the multiway label, while one or zero give the
        // single-device label.
        mDeviceListLabel.setText(devices.size() > 1
                ? R.string.settings_line_device_multiway_label
                : R.string.settings_line_device_label);
    }

    /**
     * Shows the line's lights ordered by fixture type. Each row opens FixtureSettingsActivity for
     * a result, and its menu offers removal.
     */
    class FixtureListAdapter extends BaseSettingsListAdapter<NoonLight> {
        public FixtureListAdapter(Activity activity, List<NoonLight> lights) {
            super(activity, lights, LineSettingsActivity.this.mRootView);
            sortFixtures();
        }

        @Override
        public void updateList(List<NoonLight> items) {
            super.updateList(items);
            sortFixtures();
        }

        private void sortFixtures() {
            // Sorts mItems in place by the FixtureType enum's declaration order. Collections.sort
            // is stable, so lights of the same type keep their relative order.
            Collections.sort(mItems,
                    (light1, light2) -> FixtureType.getFixtureTypeEnum(light1.getFixtureType())
                            .compareTo(FixtureType.getFixtureTypeEnum(light2.getFixtureType()))
            );
        }

        @Override
        public int getPopupMenuResId(int position) {
            return R.menu.settings_delete;
        }

        @Override
        public boolean isOptionsEnabled() {
            return true;
        }

        @Override
        public boolean isReorderEnabled() {
            return false;
        }

        @Override
        public void onBindViewHolder(SettingsItemViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final NoonLight light = mItems.get(position);
            final FixtureType fixtureType = FixtureType.getFixtureTypeEnum(light.getFixtureType());
            // Requires a non-null bulb quantity. Example: a fixture with 3 bulbs is titled with
            // its type name followed by " (3)".
            final int numBulbs = light.getBulbQuantity().intValue();

            final String displayName = getString(fixtureType.getNameResId()) + " (" + numBulbs + ")";
            holder.title.setText(displayName);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(fixtureType.getDrawableResId());
            holder.showWifiBars(false);
            // Started for a result with REQUEST_ADD_FIXTURE, so returning triggers the line-state
            // resend in onActivityResult.
            holder.setOnClickListener(v -> {
                SetupModel.getInstance().setOriginActivityClass(LineSettingsActivity.class);
                Intent intent = new Intent(LineSettingsActivity.this, FixtureSettingsActivity.class);
                intent.putExtra("extra_light", light);
                startActivityForResult(intent, REQUEST_ADD_FIXTURE);
            });
        }

        @Override
        public PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener(SettingsItemViewHolder holder, int position) {
            // Only the remove item acts. Any other item is ignored but still reported as handled
            // by returning true.
            return item -> {
                if (item.getItemId() == R.id.remove) {
                    final NoonLight light = mItems.get(position);
                    final FixtureType fixtureType = FixtureType.getFixtureTypeEnum(light.getFixtureType());
                    final String guid = light.getGuid();

                    String dialogTitle = getString(R.string.remove_fixture_title,
                            getString(fixtureType.getNameResId()));
                    String dialogMessage = getString(R.string.remove_fixture_msg,
                            getString(fixtureType.getNameResId()));

                    DialogUtils.showConfirmationDialog(LineSettingsActivity.this,
                            dialogTitle,
                            dialogMessage,
                            fixtureType.getDrawableResId(),
                            R.string.keep,
                            R.string.remove,
                            null,
                            () -> {
                                // A line must keep at least one fixture. With a single item left,
                                // a limit dialog appears and nothing is deleted.
                                if (mItems.size() == 1) {
                                    DialogUtils.showMessageDialog(LineSettingsActivity.this,
                                            R.string.setup_fixture_dialog_limit_title,
                                            R.string.setup_fixture_dialog_limit_msg_settings,
                                            R.drawable.dialog_warning);
                                    return;
                                }
                                // The row stays disabled while the delete is in flight. It is
                                // re-enabled only on failure; on a response the row is removed
                                // instead.
                                enableViewHolder(holder, false);
                                KushHelper.getInstance().deleteLight(guid, new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        // On any HTTP response, the model service drops the light
                                        // first, then the local list drops it and redraws, all
                                        // posted to the UI thread.
                                        runOnUiThread(() -> {
                                            NoonModelService.getInstance().deleteLight(mSpaceGuid, mLineGuid, guid);
                                            mItems.remove(light);
                                            mFixtureListAdapter.notifyDataSetChanged();
                                        });
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        runOnUiThread(() -> {
                                            enableViewHolder(holder, true);
                                            DialogUtils.showServiceErrorDialog(LineSettingsActivity.this);
                                        });
                                    }
                                });
                            });
                }
                return true;
            };
        }
    }

    /**
     * Shows the devices on the line ordered by ModelUtils.compareDevicesByType. Each row opens
     * DeviceSettingsActivity by guid and shows a status dot, plus Wi-Fi bars for sativa devices.
     */
    class DeviceListAdapter extends BaseSettingsListAdapter<NoonDevice> {
        public DeviceListAdapter(Activity activity, List<NoonDevice> devices) {
            super(activity, devices, LineSettingsActivity.this.mRootView);
            sortItems();
        }

        public void sortItems() {
            Collections.sort(mItems, ModelUtils::compareDevicesByType);
        }

        @Override
        public boolean isOptionsEnabled() {
            return true;
        }

        @Override
        public int getPopupMenuResId(int position) {
            return R.menu.settings_line_switch_list_rename;
        }

        @Override
        public boolean isReorderEnabled() {
            return false;
        }

        @Override
        public PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener(SettingsItemViewHolder holder, int position) {
            return item -> {
                // The device is read from the bound position before the item id is checked, so
                // that position must still be valid when the menu is clicked.
                NoonDevice device = mItems.get(position);
                if (item.getItemId() == R.id.rename) {
                    showDialogEditDeviceName(device, holder, position);
                }
                return true;
            };
        }

        @Override
        public void onBindViewHolder(SettingsItemViewHolder h, final int position) {
            super.onBindViewHolder(h, position);

            final NoonDevice device = mItems.get(position);
            h.title.setText(device.getDisplayName());

            // Room directors get the director icon and every other device gets the extension icon,
            // matching the banner icon choice in setBannerIcon.
            int resId = ModelUtilsKt.isRoomDirector(device)
                    ? R.drawable.switch_room_director_settings
                    : R.drawable.switch_extension_settings;

            h.icon.setVisibility(View.VISIBLE);
            h.icon.setImageResource(resId);

            h.setOnClickListener(v -> {
                Intent intent = new Intent(LineSettingsActivity.this, DeviceSettingsActivity.class);
                intent.putExtra("extra_device_guid", device.getGuid());
                startActivity(intent);
            });

            // The space is looked up afresh on each bind instead of using mSpace.
            updateDeviceStatus(h, ModelUtils.findSpaceInCurrentStructure(mSpaceGuid), device);
            // getType must be non-null here. Only sativa devices get bars, derived from
            // checkApRssi.
            if (device.getType().equalsIgnoreCase("sativa")) {
                h.setWifiBars(checkApRssi(device));
                h.showWifiBars(true);
            } else {
                h.showWifiBars(false);
            }
        }

        /**
         * Checks in order of precedence: the line offline in the space, then the device itself
         * offline, then an update in progress. The offline dot is cleared only when all three
         * checks pass.
         */
        private void updateDeviceStatus(SettingsItemViewHolder h, NoonSpace space, NoonDevice device) {
            if (!ModelUtils.isOnline(mLine, space)) {
                h.showOfflineDot(true);
            } else if (!ModelUtils.isOnline(device)) {
                h.showOfflineDot(true);
            } else if (OtaUtils.deviceCurrentlyUpdating(device)) {
                h.showUpdatingDot(true);
            } else {
                h.showOfflineDot(false);
            }
        }

        private void showDialogEditDeviceName(NoonDevice device, SettingsItemViewHolder holder, int position) {
            // The dialog opens with an empty prefill, and highlightTextEntryField then fills in
            // the current name. The old name is read when the entry is submitted, so a failed
            // server call can restore it.
            AlertDialog dialog = DialogUtils.showTextEntryDialog(
                    LineSettingsActivity.this,
                    R.string.settings_line_rename_switch_dialog_title,
                    "",
                    (newDeviceDisplayName) -> updateDeviceDisplayName(newDeviceDisplayName, device.getDisplayName(), holder, position));

            highlightTextEntryField(dialog, device.getDisplayName());
        }

        /**
         * Applies the rename locally first: device object, row title and sorted list. It then asks
         * the server. On any response it records the name in the model service. On failure it
         * shows an error dialog, restores the old name and re-sorts.
         */
        private void updateDeviceDisplayName(String newDisplayName, String currentDisplayName, SettingsItemViewHolder holder, int position) {
            final NoonDevice device = mItems.get(position);

            NoonDeviceAttribute body = new NoonDeviceAttribute();
            body.setDisplayName(newDisplayName);

            // update UI for responsiveness.
            device.setDisplayName(newDisplayName);
            holder.title.setText(newDisplayName);
            updateListUI();

            KushHelper.getInstance().alterDevice(device.getGuid(), body, new Callback<NoonDeviceAttributeResponse>() {
                @Override
                public void onResponse(Call<NoonDeviceAttributeResponse> call, Response<NoonDeviceAttributeResponse> response) {
                    NoonModelService.getInstance().alterDevice(device, mLine, null, newDisplayName, null, null, null, null, null);
                }

                @Override
                public void onFailure(Call<NoonDeviceAttributeResponse> call, Throwable t) {
                    runOnUiThread(() -> {
                        DialogUtils.showServiceErrorDialog(LineSettingsActivity.this);
                        device.setDisplayName(currentDisplayName);
                        holder.title.setText(currentDisplayName);
                        updateListUI();
                    });
                }
            });
        }

        /**
         * Re-sorts before redrawing, so renamed or replaced devices land in type order, with a
         * delayed transition animating the moves.
         */
        final void updateListUI() {
            sortItems();
            TransitionManager.beginDelayedTransition(LineSettingsActivity.this.mRootView);
            notifyDataSetChanged();
        }

        /**
         * Maps the access-point RSSI to 0 to 4 bars by lower bounds: 40 or more gives 4, 25 to 39
         * gives 3, 15 to 24 gives 2, 10 to 14 gives 1, and anything lower or null gives 0.
         * Example: 30 fails the first test and passes the second, returning 3.
         */
        private int checkApRssi(NoonDevice device) {
            final Long apRssi = device.getApRssi();
            if (apRssi == null) return 0;
            Log.d(TAG, "checkApRssi: rssi = " + apRssi);
            if (apRssi >= 40L) {
                return 4;
            } else if (apRssi >= 25L && apRssi < 40L) {
                return 3;
            } else if (apRssi >= 15L && apRssi < 25L) {
                return 2;
            } else if (apRssi >= 10L && apRssi < 15L) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Needs a dialog that is already shown and whose layout contains R.id.text_input, which is why
     * it is called right after the show helper returns. selectAll makes the first keystroke
     * replace the prefilled name.
     */
    private void highlightTextEntryField(Dialog dialog, String displayName) {
        EditText field = dialog.findViewById(R.id.text_input);
        field.setText(displayName);
        field.selectAll();
    }

    /**
     * Renames the line locally first, in both mLine and the row, and then calls the server. On any
     * response the model service is updated using mLineGuid. On failure an error dialog is shown
     * and the previous name is restored on the UI thread.
     */
    private void updateLineDisplayNameKush(String newDisplayName, String previousDisplayName) {
        NoonAlterLineRequest body = new NoonAlterLineRequest();
        body.setDisplayName(newDisplayName);

        // update UI for responsiveness
        mLine.setDisplayName(newDisplayName);
        this.mEditLineName.setText(newDisplayName);

        KushHelper.getInstance().alterLine(mLine.getGuid(), body, new Callback<NoonAlterLineResponse>() {
            @Override
            public void onResponse(Call<NoonAlterLineResponse> call, Response<NoonAlterLineResponse> response) {
                Log.d(TAG, "onResponse: updateLineDisplayNameKush success");
                NoonModelService.getInstance().alterLineDisplayName(mLineGuid, newDisplayName);
            }

            @Override
            public void onFailure(Call<NoonAlterLineResponse> call, Throwable t) {
                runOnUiThread(() -> {
                    DialogUtils.showServiceErrorDialog(LineSettingsActivity.this);
                    mLine.setDisplayName(previousDisplayName);
                    mEditLineName.setText(previousDisplayName);
                });
            }
        });
    }

    private void updateDimmingType() {
        if (mLine == null) {
            return;
        }
        // The line's stored bulb type is mapped through BulbType.findBulbType, and the label shows
        // that type's settings name.
        BulbType bulb = BulbType.findBulbType(mLine.getBulbType());
        mBulb.setText(bulb.getNameSettingsResId());
    }

    /**
     * Offline status takes priority over updating; with neither, the banner is hidden. It is
     * computed only once, in onCreate.
     */
    private void updateBanner() {
        if (!ModelUtils.isOnline(mLine, mSpaceGuid)) {
            setBannerIcon();
            updateBannerForOfflineStatus();
        } else if (lineHasUpdatingSwitch()) {
            setBannerIcon();
            updateBannerForUpdatingStatus();
        } else {
            mBanner.setVisibility(View.GONE);
        }
    }

    private void setBannerIcon() {
        ImageView imageView = mBanner.findViewById(R.id.offline_banner_icon);
        // Uses the room director icon when the line has a master switch in the space, otherwise
        // the extension icon.
        final int resId = ModelUtils.hasMasterSwitch(mLine, mSpaceGuid)
                ? R.drawable.switch_room_director_settings
                : R.drawable.switch_extension_settings;
        imageView.setImageResource(resId);
    }

    private void updateBannerForOfflineStatus() {
        mBanner.setVisibility(View.VISIBLE);
        mBanner.setBackgroundColor(LocoColor.DANGER.getColor());
        mBannerText.setText(getString(R.string.settings_device_offline_banner_header));
        mBannerSubtext.setText(getString(R.string.settings_device_offline_banner_subheader));
    }

    private void updateBannerForUpdatingStatus() {
        mBanner.setVisibility(View.VISIBLE);
        mBanner.setBackgroundColor(LocoColor.UPDATING.getColor());
        mBannerText.setText(getString(R.string.settings_device_updating_banner_header));
        mBannerSubtext.setText(getString(R.string.settings_device_updating_banner_subheader));
    }

    private boolean lineHasUpdatingSwitch() {
        // True when any device on the line is updating. An empty device list gives false.
        return CollectionsKt.any(ModelUtils.getDevicesForLine(mLineGuid, mSpaceGuid),  OtaUtils::deviceCurrentlyUpdating);
    }

    private void updateLineName() {
        // Writes into the row's title child view. A null line leaves the previous text in place.
        TextView title = mEditLineName.findViewById(R.id.title);
        if (mLine != null) {
            title.setText(mLine.getDisplayName());
        }
    }

    private void setupLineNameListener() {
        LineSettingsActivity activity = this;
        // Both the row and its edit icon open the rename dialog. The icon forwards through
        // performClick, so only one handler exists.
        mEditLineName.setOnClickListener(v -> activity.onShowDialogEditLineName());
        View editIcon = mEditLineName.findViewById(R.id.icon_right);
        editIcon.setOnClickListener(v -> {
            LineSettingsActivity.this.mEditLineName.performClick();
        });
    }

    private void onShowDialogEditLineName() {
        LineSettingsActivity activity = this;
        // The prefill is empty here and set afterwards by highlightTextEntryField. The previous
        // name passed for rollback is read when the entry is submitted.
        Dialog dialog = DialogUtils.showTextEntryDialog(this,
                R.string.settings_line_rename_dialog_title,
                "",
                (input) -> this.updateLineDisplayNameKush(input, activity.mLine.getDisplayName()));

        highlightTextEntryField(dialog, mLine.getDisplayName());
    }


    /**
     * Does nothing if the space is not found. Otherwise it passes the space guid under the key
     * extraSpaceGuid along with the line guid. The device guid comes from the multiway master, or
     * failing that from the line-based device lookup. SetupModel is primed before the chosen
     * screen starts.
     */
    public void addMultiwaySwitch() {
        NoonSpace room = ModelUtils.findSpace(mSpaceGuid);
        if (room != null) {

            Class nextActivity = getNextActivityForAddingMultiwaySwitch();


            Intent intent = new Intent(this, nextActivity);
            intent.putExtra("extraSpaceGuid", mSpaceGuid);
            intent.putExtra("EXTRA_LINE_GUID", mLineGuid);

            if (mLine != null && mLine.getMultiwayMaster() != null) {
                intent.putExtra("EXTRA_DEVICE_GUID", mLine.getMultiwayMaster().getGuid());
            } else {
                NoonDevice viper = ModelUtils.findDeviceInCurrentStructureFromLineGuid(mLineGuid);
                if (viper != null && viper.getGuid() != null) {
                    intent.putExtra("EXTRA_DEVICE_GUID", viper.getGuid());
                }
            }

            SetupModel.getInstance().setEditingExistingRoom(true);
            SetupModel.getInstance().setOriginActivityClass(LineSettingsActivity.class);
            updateSetupModelForAddingMultiwaySwitch(room);
            startActivity(intent);
        }
    }

    /**
     * Resets SetupModel for a non-director multiway add in an existing room, with this room and
     * line as current. getNextActivityForAddingMultiwaySwitch has already run, so this does not
     * change the destination.
     */
    private void updateSetupModelForAddingMultiwaySwitch(NoonSpace room) {
        Room currentRoom = new Room(room.getName(), room.getType());
        currentRoom.setUuid(room.getGuid());
        SetupModel.getInstance().setCurrentRoom(currentRoom);
        SetupModel.getInstance().setCurrentLine(mLine.getGuid());
        SetupModel.getInstance().setAddingDirector(false);
        SetupModel.getInstance().setEditingExistingRoom(true);
        SetupModel.getInstance().setOriginActivityClass(LineSettingsActivity.class);
        SetupModel.getInstance().clearDevicesInMultiway(); // otherwise they pile up

        // maintain a list of already added blobs in this line
        List<NoonDevice> devicesInLine = ModelUtils.getDevicesForLine(mLine.getGuid(), mSpaceGuid);
        // Seeds the multiway set with every device already on the line, so the setup flow knows
        // which devices are present.
        for (NoonDevice blob : devicesInLine) {
            SetupModel.getInstance().getDevicesInMultiway().add(blob.getGuid());
        }
    }

    /**
     * Shown by the whole-home row when the sativa device reports no whole-home scene capability.
     */
    private void showOtaNeededModal() {
        String title = "Director Control";
        String msg = "Unable to control whole home scenes from Director. A software update is required. Check again later.";
        int iconResId = R.drawable.dialog_warning;
        DialogUtils.showMessageDialog(this, title, msg, iconResId, null);
    }

    /**
     * The base destination is the multiway intro when the line has exactly one device, otherwise
     * the summary. With the multiple.rds feature on, a switch-selection screen is involved.
     */
    private Class<?> getNextActivityForAddingMultiwaySwitch() {
        Class nextActivity = ModelUtils.getDevicesForLine(mLine.getGuid(), mSpaceGuid).size() == 1
                ? MultiwayIntroActivity.class
                : MultiwaySummaryActivity.class;

        boolean needsUserToSelectExtender = KushHelper.getInstance().hasFeature("multiple.rds");

        // Without a saved password: feature on opens WiFiSelectionActivity and stores
        // AddDeviceSelectSwitchActivity for afterwards, while feature off stores the base screen
        // and also returns it directly. With a password, the result is
        // AddDeviceSelectSwitchActivity when the feature is on, else the base screen.
        if (SetupModel.getInstance().getWiFiPassword() == null) {
            // no saved WiFi password: remember the next destination and route through WiFi selection
            SetupModel.getInstance().setActivityAfterWifi(needsUserToSelectExtender
                    ? AddDeviceSelectSwitchActivity.class
                    : nextActivity);
            nextActivity = needsUserToSelectExtender
                    ? WiFiSelectionActivity.class
                    : nextActivity;
        } else {
            // WiFi password already saved in the SetupModel, so the WiFi screen is skipped
            nextActivity = needsUserToSelectExtender ? AddDeviceSelectSwitchActivity.class
                    : nextActivity;
        }
        return nextActivity;
    }
}
