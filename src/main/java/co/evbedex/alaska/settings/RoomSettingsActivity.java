/*
 * Shows and edits one room (a NoonSpace) in settings: its name, its icon and the list of its
 * lines, each row backed by switches or by smart bulbs. The space guid comes from the intent. The
 * space is looked up in the current model and fed to a LineListAdapter, and a subscription to
 * NoonModelService refreshes the name, icon, rows and offline banner on every model emission.
 * Edits go to the server through KushHelper callbacks and, on success, are copied into
 * NoonModelService. Removing an extension shows a wait dialog and starts MatchingGuidsHelper,
 * whose match or timeout callback closes that dialog, while deletedDevices holds the removed
 * devices until a reset-instructions dialog clears them.
 */
package co.evbedex.alaska.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterLineRequest;
import co.evbedex.alaska.model.NoonAlterLineResponse;
import co.evbedex.alaska.model.NoonAlterSpaceRequest;
import co.evbedex.alaska.model.NoonCreatePreference;
import co.evbedex.alaska.model.NoonDeleteLineResponse;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonExternalDevice;
import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonPreference;
import co.evbedex.alaska.model.NoonPreferenceRequest;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonSystemEventRequest;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.BulbType;
import co.evbedex.alaska.oobemodel.FixtureType;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.settings.worksWith.SmartBulbSettingsActivity;
import co.evbedex.alaska.telemetry.TelemetryUtils;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.MatchingGuidsHelper;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.ModelUtilsKt;
import co.evbedex.alaska.utils.OtaUtils;
import co.evbedex.alaska.utils.RoomIcon;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import kotlin.collections.CollectionsKt;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements MatchingGuidsHelper.Callback so the helper built in onResume can report back through
 * onGuidsMatch, onGuidsMatchTimeout and onListeningToGuidsError. All three are called on this
 * activity, so each one checks its own state before touching dialogs.
 */
public class RoomSettingsActivity extends SetupBaseActivity implements MatchingGuidsHelper.Callback {

    private static final String TAG = "RoomSettingsActivity";

    /**
     * Request code for ChooseIconActivity. onActivityResult compares against it to tell the icon
     * result apart from any other result the base class may receive, so it must not collide with
     * another request code used in this activity.
     */
    private static final int REQUEST_CODE_SET_ROOM_ICON = 32415;

    // Preference key for grid view.
    private static final String GRID_VIEW = "GRID_VIEW";

    /**
     * All of these views are bound by findViewById in onCreate and stay null until then. Every
     * method below that touches them, including model callbacks, relies on onCreate having
     * finished binding.
     */
    ViewGroup mRootView;
    View mOfflineBanner;
    RecyclerView mLineList;
    ImageView mRoomIcon;
    TextView mRoomName;
    /**
     * Hidden in onCreate, but its switch is still loaded from and kept in step with the per-room
     * proximity preference in onCreate and onResume.
     */
    SettingsItemView mProximity;
    ImageView mRoomIconBorder;
    SettingsItemView mAddSwitch;
    SettingsItemView mAddSmartBulb;

    /**
     * Rebuilt by setupLineList in onCreate and on every onResume. updateLineList, querySpace and
     * the delete paths always work on whichever instance is current at the time they run.
     */
    LineListAdapter mLineListAdapter;

    /**
     * Read from the "extra_space_guid" intent extra. Every lookup, server request and
     * child-activity intent in this class is keyed by it, so it must be set before any of them
     * runs.
     */
    String mSpaceGuid;
    /**
     * Created while the activity is constructed on the main thread, so post() runs its Runnables
     * on the UI thread. Network callbacks in ungroupMultiway and querySpace use it before touching
     * the list or its adapter.
     */
    Handler mHandler = new Handler();
    /**
     * Cached copy of the space. onResume, updateLineList and querySpace replace it, and
     * sortLinesWithSmartBulbsAtEndOfList sorts its line list in place, so it must be non-null
     * whenever a sort runs.
     */
    NoonSpace mSpace;
    /**
     * Copies of extensions removed while this screen is open. The deleteDevice success path adds
     * to it, onGuidsMatch passes it to the reset dialogs, and it is cleared on timeout, when a
     * final dialog closes without leaving, and in onDestroy.
     */
    final ArrayList<NoonDevice> deletedDevices = new ArrayList<>();

    /**
     * Set by the observer's onSubscribe and disposed in onDestroy, so model emissions stop
     * reaching views of a destroyed activity. It stays null when onCreate exits early, which is
     * why onDestroy checks it first.
     */
    private Disposable mModelSubscription;
    /**
     * Created in onResume, started just before an extension is deleted, and stopped on delete
     * failure or in onDestroy. Only one helper is kept at a time, so a helper that is still
     * listening is reused rather than replaced.
     */
    private MatchingGuidsHelper mLinesMatchingHelper;
    /**
     * Wait dialog shown while an extension is being removed. It is set back to null whenever it is
     * dismissed, and onGuidsMatch and onGuidsMatchTimeout act only while it is non-null and
     * showing, so each removal is answered at most once.
     */
    private AlertDialog mLinesWaitDialog;

    /**
     * Binds views and handlers, resolves the space from the intent, builds the list and the
     * proximity switch, then subscribes to the model. Any restore from saved state is treated as
     * the case described below and closes the whole task instead of rebuilding.
     */
    @Override
    @SuppressLint("ApplySharedPref")
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        /**
         * If permissions were revoked while our activity was still running,
         * our Application Context could have changed. Exit this activity
         * and inform user.
         */
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            // super.onCreate has to run even on this exit path, because the framework throws if an
            // activity returns from onCreate without calling it.
            super.onCreate(savedInstanceState);
            // finishAffinity also finishes the activities below this one in the task that share
            // its affinity, so the user lands outside the app and has to relaunch it.
            finishAffinity();
            return;
        }

        // use null to enforce context change on permission revoke
        super.onCreate(null);

        // Custom activity swipe animation.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

        setContentView(R.layout.activity_room_settings);
        mRootView = findViewById(R.id.container);
        mOfflineBanner = findViewById(R.id.offline_banner);
        mLineList = findViewById(R.id.recycler_view);
        mRoomIcon = findViewById(R.id.room_icon);
        mRoomName = findViewById(R.id.room_name);
        mProximity = findViewById(R.id.proximity);
        mRoomIconBorder = findViewById(R.id.room_icon_border);
        mAddSwitch = findViewById(R.id.add_switch);
        mAddSmartBulb = findViewById(R.id.add_smart_bulb);
        // Each handler takes the clicked View, matching View.OnClickListener, so the method
        // references fit directly; displayRoomNameDialog has the same signature but is not
        // attached here.
        mRoomIconBorder.setOnClickListener(this::setRoomIcon);
        mAddSwitch.setOnClickListener(this::addNewSwitch);
        mAddSmartBulb.setOnClickListener(this::addSmartBulb);

        setHeaderTitle(R.string.settings_room_header_title);

        subscribeToViperMsg();

        // Get the space id off the intent and look for the space. If for some reason, we can't find
        // that space, we must have an old home screen with a deleted space, so kill this activity.
        mSpaceGuid = getIntent().getStringExtra("extra_space_guid");

        // Returns null when the guid is missing from the current structure; the check below
        // handles that before mSpace is used anywhere.
        mSpace = ModelUtils.findSpaceInCurrentStructure(mSpaceGuid);

        // A space with null or zero lines is handled like a missing one, so the screen never shows
        // an empty list. The return is needed so nothing below dereferences mSpace, and it also
        // skips the model subscription.
        if (mSpace == null || mSpace.getLines() == null || mSpace.getLines().size() == 0) {
            Log.d(TAG, "Space no longer exists, so exit!");
            finish();
            return;
        }
        // Must run before the model subscription below, because updateUI calls methods on
        // mLineListAdapter.
        setupLineList(mSpace.getLines());

        mRoomName.setText(mSpace.getName());
        // RoomIcon.getRoomIcon turns the space's stored icon name into the enum, whose
        // settings-sized drawable is shown here and in every other icon update in this class.
        mRoomIcon.setImageResource(RoomIcon.getRoomIcon(mSpace.getIcon())
                .getDrawableResourceIdSettings());

        // init the proximity setting
        SharedPreferences settingsPrefs = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);
        // The editor is created once and captured by the switch listener, which reuses it on every
        // click.
        final SharedPreferences.Editor editor = settingsPrefs.edit();
        // The key is per room: for a guid "abc" it is "PROXIMITY_abc". An unset key reads as true,
        // so proximity counts as on until the user turns it off.
        boolean isProximityOn = settingsPrefs.getBoolean("PROXIMITY_" + mSpaceGuid, true);
        mProximity.setVisibility(View.GONE); // Proximity setting is hidden
        mProximity.mItemSwitch.setChecked(isProximityOn);
        // The listener flips the stored value rather than reading the switch, so stored value and
        // switch stay matched only because every click toggles both. commit writes synchronously
        // on the UI thread, which is why onCreate carries the ApplySharedPref suppression.
        mProximity.mItemSwitch.setOnClickListener(view -> {
            editor.putBoolean("PROXIMITY_" + mSpaceGuid,
                    !settingsPrefs.getBoolean("PROXIMITY_" + mSpaceGuid, true)).commit();
        });
        // Subscribed last so the adapter and views exist before the first emission reaches
        // updateUI.
        subscribeModelObserver();
    }

    /**
     * Re-reads the space because it may have changed while another screen was on top, then
     * rebuilds the adapter from scratch, refreshes the banner, icon and proximity switch, and
     * makes sure a guid-matching helper exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Get updated space
        mSpace = ModelUtils.findSpaceInCurrentStructure(mSpaceGuid);
        // Same exit check as onCreate, so a space removed or emptied while this screen was in the
        // background closes the screen when it returns to the foreground.
        if (mSpace == null || mSpace.getLines() == null || mSpace.getLines().size() == 0) {
            Log.d(TAG, "Space no longer exists, so exit!");
            finish();
            return;
        }
        setupLineList(mSpace.getLines());
        updateOfflineBanner();
        mRoomIcon.setImageResource(RoomIcon.getRoomIcon(mSpace.getIcon())
                                           .getDrawableResourceIdSettings());

        // init the proximity setting
        SharedPreferences settingsPrefs = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);
        // Re-synced in case the stored value changed while the activity was paused.
        boolean isProximityOn = settingsPrefs.getBoolean("PROXIMITY_" + mSpaceGuid, true);
        mProximity.mItemSwitch.setChecked(isProximityOn);

        // A helper that is still listening is kept so that a pending extension removal can still
        // get its match callback after returning to this screen. Otherwise a new helper is built
        // for mSpaceGuid with 20000L as its last argument.
        if (mLinesMatchingHelper == null || !mLinesMatchingHelper.isListening()) {
            mLinesMatchingHelper =
                    new MatchingGuidsHelper(this, mSpaceGuid, 20000L);
        }
    }

    /**
     * Releases the model subscription and the guid helper, and drops any pending removed devices,
     * so no callback can later act on this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mModelSubscription != null) {
            mModelSubscription.dispose();
        }
        // Only a listening helper is stopped and nulled; an idle helper is left as is.
        if (mLinesMatchingHelper != null && mLinesMatchingHelper.isListening()) {
            mLinesMatchingHelper.stopListening();
            mLinesMatchingHelper = null;
        }
        deletedDevices.clear();
    }

    /**
     * super.onBackPressed already finishes the activity; the explicit finish is followed by
     * overridePendingTransition so the exit plays the reverse slide. Dialog callbacks in this
     * class call this method to leave the screen with the same animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /***************************************************
     * Implements MatchingGuidsHelper.Callback
     ***************************************************/

    @Override
    public void onListeningToGuidsError() {
    }

    /**
     * Runs when MatchingGuidsHelper reports a match. Acting only while the wait dialog is showing
     * means a match that arrives after a failure or timeout, both of which null the dialog, is
     * ignored. The reset instructions are shown without leaving the screen, for the devices
     * gathered in deletedDevices.
     */
    @Override
    public void onGuidsMatch() {
        if (mLinesWaitDialog != null && mLinesWaitDialog.isShowing()) {
            mLinesWaitDialog.dismiss();
            mLinesWaitDialog = null;
            displayResetExtensionInstructionsDialog(false, deletedDevices);
        }
    }

    /**
     * On timeout the wait dialog is closed and the removed devices are dropped without showing any
     * reset instructions.
     */
    @Override
    public void onGuidsMatchTimeout() {
        if (mLinesWaitDialog != null && mLinesWaitDialog.isShowing()) {
            mLinesWaitDialog.dismiss();
            mLinesWaitDialog = null;
        }
        this.deletedDevices.clear();
    }

    /***************************************************
     * Logic
     ***************************************************/

    private void setupLineList(List<NoonLine> lines) {
        // A new adapter is built each time; its constructor sorts the lines with the room
        // comparator, and the next call then moves smart-bulb lines to the end.
        mLineListAdapter = new LineListAdapter(this, lines);
        mLineListAdapter.sortLinesWithSmartBulbsAtEndOfList();
        mLineList.setAdapter(mLineListAdapter);
        // Vertical and not reversed, so rows appear in the adapter's order from top to bottom.
        mLineList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false));
    }

    private void subscribeModelObserver() {
        // Anonymous Observer rather than a lambda, so onSubscribe can capture the Disposable for
        // onDestroy.
        Observer<NoonModel> modelObserver = new Observer<NoonModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                mModelSubscription = d;
            }

            @Override
            public void onNext(NoonModel noonModel) {
                // The space is looked up by guid on every emission instead of being read from
                // noonModel. A null result, such as after the space was deleted, leaves the screen
                // as it is.
                NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
                if (space != null) {
                    updateUI(space);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged. By the RxJava contract, onError ends the stream, so this
                // screen gets no further model updates after it.
                Log.d(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete");
            }
        };
        // observeOn the main thread because updateUI changes views and the adapter.
        NoonModelService.getInstance().getNoonModelObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(modelObserver);
    }

    /**
     * Refreshes the title, icon, rows and offline banner from one space snapshot. When any line
     * lacks a usable name, a server query is also started, and its response re-sorts and refreshes
     * the list again.
     */
    private void updateUI(NoonSpace space) {
        mRoomName.setText(space.getName());

        mRoomIcon.setImageResource(RoomIcon.getRoomIcon(space.getIcon())
                                           .getDrawableResourceIdSettings());

        // A line whose display name is null or the literal string "null" counts as unnamed and
        // triggers querySpace on the adapter.
        if (!areValidLineNames(space.getLines())) {
            mLineListAdapter.querySpace();
        }
        updateLineList(space.getLines(), space);
        updateOfflineBanner();
    }

    /**
     * Replaces mSpace and the adapter's items. The adapter's updateList also re-sorts with smart
     * bulbs last before all rows are rebound.
     */
    private void updateLineList(List<NoonLine> lines, NoonSpace space) {
        mSpace = space;
        // Sort the lines and update the list
        mLineListAdapter.updateList(lines);
        // beginDelayedTransition must run before the data change so it can record the starting
        // layout and animate to the new one.
        TransitionManager.beginDelayedTransition(mRootView);
        mLineListAdapter.notifyDataSetChanged();
    }

    /**
     * Stops at the first bad name. For names ["Lamp", "null"] it returns false; an empty list
     * returns true, so querySpace is not triggered for a room with no lines.
     */
    private boolean areValidLineNames(List<NoonLine> lines) {
        for (NoonLine line : lines) {
            if (line.getDisplayName() == null || line.getDisplayName().equals("null")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-reads the space by guid rather than using mSpace, so the banner follows the latest model
     * state.
     */
    private void updateOfflineBanner() {
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        if (!ModelUtils.isOnline(space)) {
            mOfflineBanner.setVisibility(View.VISIBLE);
        } else {
            mOfflineBanner.setVisibility(View.GONE);
        }
    }

    /***************************************************
     * Callbacks
     ***************************************************/

    public void displayRoomNameDialog(View view) {
        // Opens the rename dialog, fills its text field with the current name and selects it all,
        // so typing replaces the old name. The dialog's callback passes the entered text to
        // updateRoomName.
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        EditText textInput = DialogUtils.showTextEntryDialog(this,
                R.string.settings_room_dialog_rename_room_title,
                R.string.settings_room_dialog_rename_room_title,
                newName -> updateRoomName(newName))
                .findViewById(R.id.text_input);
        textInput.setText(space.getName());
        textInput.selectAll();
    }

    /**
     * Hides the keyboard, shows the new name at once, and then sends it to the server. If the
     * request fails, the title keeps the new text while the model keeps the old name, until the
     * next model emission makes updateUI write the model's name back.
     */
    private void updateRoomName(String newRoomName) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity
                .INPUT_METHOD_SERVICE);
        View currentFocusedView = getWindow().getCurrentFocus();

        // hideSoftInputFromWindow needs a window token, so each check guards a case where there is
        // no focused view, no input service or no token.
        if (currentFocusedView != null && inputMethodManager != null && currentFocusedView
                .getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView
                                                               .getWindowToken(), 0);
        }
        mRoomName.setText(newRoomName);

        // The name is the only field given a value; lines and scene_order are set to null.
        NoonAlterSpaceRequest request = new NoonAlterSpaceRequest();
        request.setName(newRoomName);
        request.setLines(null);
        request.setScene_order(null);

        KushHelper.getInstance().alterSpace(mSpaceGuid, request, new Callback<NoonSpace>() {
            @Override
            public void onResponse(Call<NoonSpace> call, Response<NoonSpace> response) {
                // Only a successful response is copied into the local model, keyed by the current
                // structure guid.
                if (response.isSuccessful()) {
                    NoonStructure struct = NoonModelService.getInstance()
                            .getCurrentStructure();
                    NoonModelService.getInstance().alterSpaceName(struct.getGuid(),
                            mSpaceGuid, newRoomName);
                }
            }

            @Override
            public void onFailure(Call<NoonSpace> call, Throwable t) {
                Log.e(TAG, "onFailure: unable to update name.");
            }
        });
    }

    /**
     * The chosen icon comes back through onActivityResult under REQUEST_CODE_SET_ROOM_ICON.
     */
    public void setRoomIcon(View view) {
        Intent intent = new Intent(this, ChooseIconActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SET_ROOM_ICON);
    }

    /**
     * Prepares SetupModel for the add-switch flow on this existing room and opens
     * AddDevicesSummaryActivity. The stored Wi-Fi credentials are read before
     * SetupModel.initInstance and written back after it, so they carry over into the reset model.
     */
    public void addNewSwitch(View view) {
        // Initialize the setup model so we have data to complete the add switch flow.
        updateSetupModel();
        sendSystemEventTelemetryData(); // send telemetry event for addNewSwitch in Settings
        Log.d(TAG, "addNewSwitch: onClick going to setup flow. initializing setup model");
        String wiFiPassword = null;
        String wiFiSsid = null;
        // Only non-null credentials are kept and restored, so a missing password or SSID stays
        // unset in the reset model.
        if (SetupModel.getInstance().getWiFiPassword() != null) {
            wiFiPassword = SetupModel.getInstance().getWiFiPassword();
        }
        if (SetupModel.getInstance().getWiFiSsid() != null) {
            wiFiSsid = SetupModel.getInstance().getWiFiSsid();
        }

        // reset setup model
        SetupModel.initInstance();
        // set background variables
        SetupModel.getInstance().setAddingDirector(false);
        SetupModel.getInstance().setEditingExistingRoom(true);
        // The room in the reset model is given this space's name, guid and type, so the setup flow
        // works on the existing space instead of a new one.
        SetupModel.getInstance().setCurrentRoom(new Room(mSpace.getName()));
        SetupModel.getInstance().getCurrentRoom().setUuid(mSpaceGuid);
        SetupModel.getInstance().getCurrentRoom().setType(mSpace.getType());
        // Records this class as the origin activity in the reset model.
        SetupModel.getInstance().setOriginActivityClass(RoomSettingsActivity.class);
        // Restore the WiFi Password in case we are adding a switch again
        if (wiFiPassword != null) {
            SetupModel.getInstance().setWiFiPassword(wiFiPassword);
        }
        if (wiFiSsid != null) {
            SetupModel.getInstance().setWiFiSsid(wiFiSsid);
        }

        // The guid is passed under "extraSpaceGuid", a different key from the "extra_space_guid"
        // used for the other screens opened from this class.
        Intent intent = new Intent(this, AddDevicesSummaryActivity.class);
        intent.putExtra("extraSpaceGuid", mSpaceGuid);
        startActivity(intent);
    }

    /**
     * Add a new smart bulb to this room
     */
    public void addSmartBulb(View view) {
        // Opens the smart-bulb screen for this room; the new lines show up here through the model
        // subscription or through onResume.
        Log.d(TAG, "add_smart_bulb");
        Intent intent = new Intent(this, SmartBulbSettingsActivity.class);
        intent.putExtra("extra_space_guid", mSpaceGuid);
        startActivity(intent);
    }

    /**
     * Stores a fresh random transaction id on SetupModel, finds the first device of the space
     * marked as master (null when there is none), and sends a system event request built from
     * both.
     */
    private void sendSystemEventTelemetryData() {
        // create a new transaction id for this room
        SetupModel.getInstance().setTransactionId(UUID.randomUUID());
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        NoonDevice noonDevice =
                CollectionsKt.firstOrNull(space.getDevices(), NoonDevice::isMaster);

        NoonSystemEventRequest systemEventRequest =
                TelemetryUtils.createSystemEventRequest(getApplicationContext(),
                        SetupModel.getInstance().getTransactionId(), noonDevice);

        KushHelper.getInstance().sendTelemetryData(systemEventRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request, or a cancelled or failed result, leaves the icon unchanged.
        if (requestCode == REQUEST_CODE_SET_ROOM_ICON && resultCode == RESULT_OK) {
            updateRoomIcon(data);
        }
    }

    /**
     * Reads the chosen RoomIcon from the "extra_icon_data" extra, shows its drawable at once,
     * writes its API name onto the model space, and then asks the server to save it.
     */
    private void updateRoomIcon(@Nullable Intent data) {
        if (data != null) {
            RoomIcon newIcon = (RoomIcon) data.getSerializableExtra("extra_icon_data");

            int drawableResourceIcon = newIcon.getDrawableResourceIdSettings();
            mRoomIcon.setImageResource(drawableResourceIcon);
            NoonSpace currentSpace = ModelUtils.findSpace(mSpaceGuid);
            currentSpace.setIcon(newIcon.getApiName());
            // Save the icon to Kush
            saveRoomIconKush(currentSpace, drawableResourceIcon);
        }
    }

    /**
     * Maps the drawable id back to a RoomIcon, taking the first match in declaration order, and
     * returns early without a request when nothing matches. On success, the current structure's
     * model, mSpace and the header icon are all updated.
     */
    private void saveRoomIconKush(NoonSpace currentSpace, int drawableResourceIcon) {
        // Find icon
        RoomIcon roomIcon = CollectionsKt.firstOrNull(Arrays.asList(RoomIcon.values()),
                it -> {
                    return it.getDrawableResourceIdSettings() == drawableResourceIcon;
                });

        if (roomIcon == null) {
            return;
        }

        NoonAlterSpaceRequest request = new NoonAlterSpaceRequest();
        request.setIcon(roomIcon.getApiName());
        request.setLines(null);
        request.setScene_order(null);

        KushHelper.getInstance().alterSpace(mSpaceGuid, request, new Callback<NoonSpace>() {
            @Override
            public void onResponse(Call<NoonSpace> call, Response<NoonSpace> response) {
                if (response.isSuccessful()) {
                    NoonStructure struct = NoonModelService.getInstance()
                            .getCurrentStructure();
                    // alterSpaceIcon is given the enum's room type, while the request and mSpace
                    // are given its API name.
                    NoonModelService.getInstance().alterSpaceIcon(struct.getGuid(),
                            mSpaceGuid, roomIcon.getRoomType());
                    mSpace.setIcon(roomIcon.getApiName());
                    // The icon is derived again from mSpace's stored name, so the header shows
                    // what the name maps to after the server accepted it.
                    mRoomIcon.setImageResource(RoomIcon.getRoomIcon(mSpace.getIcon())
                                                       .getDrawableResourceIdSettings());
                }
            }

            @Override
            public void onFailure(Call<NoonSpace> call, Throwable t) {
                Log.e(TAG, "onFailure: Unable to update space icon.");
            }
        });
    }

    /***************************************************
     * UI Updates
     ***************************************************/

    /************************
     * Setup from Settings
     ************************/
    private void updateSetupModel() {
        // update the room id
        SetupModel.getInstance().setEditingExistingRoom(true);
        // The current room in SetupModel is selected by this space's guid.
        SetupModel.getInstance().setCurrentRoomById(mSpaceGuid);
        // set return shade
        SetupModel.getInstance().setOriginActivityClass(RoomSettingsActivity.class);
    }

    // Updates the line display name both in Kush and locally.
    private void updateLineDisplayName(@NotNull NoonLine line) {
        // Builds a name from the line's contents: the fixture name of the first light after
        // sorting, otherwise the first device's display name, otherwise an empty string. It sends
        // the name to the server and sets it on the line at once. Assumes both getLights() and the
        // device lookup return lists rather than null.
        String displayName = "";
        List<NoonLight> lightList = line.getLights();
        List<NoonDevice> deviceList = ModelUtils.getDevicesForLine(line.getGuid(), mSpaceGuid);
        if (lightList.size() > 0) {
            displayName = getDisplayNameFromLights(lightList);
        } else if (deviceList.size() > 0) {
            displayName = deviceList.get(0).getDisplayName();
        }

        NoonAlterLineRequest request = new NoonAlterLineRequest();
        request.setDisplayName(displayName);
        KushHelper.getInstance().alterLine(line.getGuid(), request, new Callback<NoonAlterLineResponse>() {
            @Override
            public void onResponse(Call<NoonAlterLineResponse> call, Response<NoonAlterLineResponse> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "onResponse: changed line display name");
                        // On success the model gets the request's display name, the same string
                        // already set on the line below.
                        NoonModelService.getInstance().alterLineDisplayName(line.getGuid(), request.getDisplayName());
                    }
            }

            @Override
            public void onFailure(Call<NoonAlterLineResponse> call, Throwable t) {
                    Log.e(TAG, "onFailure: unable to alter the line.");
                    // On failure only a toast is shown; the line keeps the name set locally below,
                    // so the row still shows it.
                    Toast.makeText(RoomSettingsActivity.this, "Error: Unable to update line name", Toast.LENGTH_SHORT)
                            .show();
            }
        });

        // Set right away, whatever the server answers, so onBindViewHolder, which called this
        // method because the name was null, binds a real name, and a later rebind does not call
        // this method again.
        line.setDisplayName(displayName);
    }

    /**
     * Builds a display name for the line based on the light(s) attached.
     *
     * @param lightList
     * @return the type of lights on this line
     */
    private String getDisplayNameFromLights(List<NoonLight> lightList) {

        // Sort based on fixture type
        Collections.sort(lightList,
                (light1, light2) -> FixtureType.getFixtureTypeEnum(light1.getFixtureType())
                        .compareTo(FixtureType.getFixtureTypeEnum(light2.getFixtureType())));

        // String based on display name of the lights
        StringBuilder stringBuilder = new StringBuilder();
        // Sorts lightList in place, which reorders the line's own light list, by FixtureType enum
        // order, and names the line after the first light only. For lights of types B and A, with
        // A declared first, the result is A's name. The caller guarantees the list is not empty.
        NoonLight light = lightList.get(0);
        int fixtureResId = FixtureType.getFixtureTypeEnum(light.getFixtureType()).getNameResId();
        stringBuilder.append(getString(fixtureResId));
        return stringBuilder.toString();
    }

    /**
     * Orders lines for this room. In an "openPlan" space, area names are compared first and
     * ModelUtils.compareLines breaks ties. Otherwise compareLines comes first and a tie is broken
     * by case-insensitive display names, so "kitchen" and "Kitchen" compare as equal text.
     */
    private Comparator<NoonLine> getLineNameComparator(NoonSpace space) {
        return (line1, line2) -> {
            int lineCompare = ModelUtils.compareLines(line1, line2, space);
            // Depends only on the captured space, so every comparison in one sort takes the same
            // branch.
            boolean isOpenGrid = space.getType() != null && space.getType().equals("openPlan");
            if (isOpenGrid) {
                // Compare by area name, falling back to the line order when the area names match.
                int oval = ModelUtils.compareDisplayNames(ModelUtils.getAreaNameFromLine(space,
                        line1), ModelUtils.getAreaNameFromLine(space, line2));
                // Example: areas "Den" and "Hall" give a non-zero oval and decide the order; two
                // lines in the same area fall back to lineCompare.
                return oval == 0 ? lineCompare : oval;
            }
            // If the line ordering is the same, do a compare on the names. If
            // not, sort based on the order.
            if (lineCompare == 0) {
                // Both names are lowercased before comparing, so case never changes the order.
                return ModelUtils.compareDisplayNames(ModelUtils
                                                              .getDisplayNameFromLine(RoomSettingsActivity.this,
                                                                      mSpaceGuid, line1).toLowerCase(),
                        ModelUtils.getDisplayNameFromLine(RoomSettingsActivity.this, mSpaceGuid,
                                line2).toLowerCase());
            } else {
                return lineCompare;
            }
        };

    }

    /*************************************************************************
     *
     * RecyclerView list adapter
     *
     *************************************************************************/

    class LineListAdapter extends BaseSettingsListAdapter<NoonLine> {

        /**
         * Field initializers run after the super constructor and before the rest of the
         * constructor body, so space is already set when the constructor sorts. It is replaced
         * after an extension is deleted, so the comparator and the openPlan check use the fresh
         * space.
         */
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);

        public LineListAdapter(Activity activity, List<NoonLine> items) {
            // The base adapter keeps the items as mItems, which this class sorts, reads and
            // removes from.
            super(activity, items, mRootView);
            // The first ordering uses only the room comparator; smart-bulb lines are moved to the
            // end by the caller afterwards.
            Collections.sort(mItems, getLineNameComparator(space));
        }

        @Override
        public void onBindViewHolder(final SettingsItemViewHolder viewHolder, final int i) {
            super.onBindViewHolder(viewHolder, i);
            boolean isClickable = true;
            NoonLine line = mItems.get(i);
            ArrayList<NoonDevice> switchArrayList = (ArrayList<NoonDevice>)
                    ModelUtils.getDevicesForLine(line.getGuid(), mSpaceGuid);
            viewHolder.icon.setVisibility(View.VISIBLE);
            // A null name is replaced before the setup methods below read it for the row's title.
            if (line.getDisplayName() == null) {
                updateLineDisplayName(line);
            }
            // Rows are recycled, so a holder that was disabled during a delete is enabled again
            // whenever it is rebound.
            enableViewHolder(viewHolder, true);
            if (switchArrayList.size() == 0) {
                // Smart bulb lines are not clickable
                setupViewHolderForSmartBulb(viewHolder, line);
                isClickable = false;
            } else if (switchArrayList.size() == 1) {
                setupViewHolderForSingleDeviceLine(viewHolder, switchArrayList.get(0), line);
            } else if (switchArrayList.size() > 1) {
                setupViewHolderForMultiwayLine(viewHolder, switchArrayList, line);
            }
            viewHolder.description.setVisibility(View.VISIBLE);

            // if isClickable, set the on click listener to go to LineSettingsActivity
            if (isClickable) {
                // Opens LineSettingsActivity with the space and line guids and the first device's
                // guid; only lines with at least one device reach this branch, so get(0) has an
                // element.
                viewHolder.setOnClickListener(view -> {
                    Intent intent = new Intent(outerActivity(), LineSettingsActivity.class);
                    intent.putExtra("extra_space_guid", outerActivity().mSpaceGuid);
                    intent.putExtra("extra_line_guid", line.getGuid());
                    intent.putExtra("EXTRA_DEVICE_GUID", switchArrayList.get(0).getGuid());
                    outerActivity().startActivity(intent);
                });
                // otherwise, set a generic click listener
            } else {
                // An empty listener replaces the one a recycled clickable row may still carry, so
                // tapping a smart-bulb row does nothing.
                viewHolder.setOnClickListener(view -> {
                });
            }
        }

        /**
         * Every list replacement is followed by the smart-bulbs-last ordering, so callers of
         * updateList get the same order as setupLineList.
         */
        @Override
        public void updateList(List<NoonLine> newList) {
            super.updateList(newList);
            sortLinesWithSmartBulbsAtEndOfList();
        }

        /**
         * Sets the title, subtitle, brand icon and offline markers for a line with no switches.
         * Each external device overwrites the offline markers, so the last device in the list
         * decides: for [offline, online] the markers end up hidden, and a null device or a null
         * online flag also hides them.
         */
        private void setupViewHolderForSmartBulb(final SettingsItemViewHolder viewHolder, NoonLine line) {
            String heading = line.getDisplayName();
            String subheading = ModelUtils.getDisplayNameFromLine(mActivity, mSpaceGuid, line);

            // Only the LIFX and Hue bulb ids set an icon; any other bulb type keeps the icon the
            // holder already has.
            if (line.getBulbType() != null) {
                if (line.getBulbType().equals(BulbType.LIFX.getBulbId())) {
                    viewHolder.icon.setImageResource(R.drawable.ic_lifx);
                } else if (line.getBulbType().equals(BulbType.HUE.getBulbId())) {
                    viewHolder.icon.setImageResource(R.drawable.ic_hue_icon);
                }
            }

            if (line.getExternalDevices() != null) {
                for (NoonExternalDevice noonExternalDevice : line.getExternalDevices()) {
                    if (noonExternalDevice == null || noonExternalDevice.getIsOnline() == null) {
                        viewHolder.showOfflineDot(false);
                        viewHolder.showOfflineText(false);
                    } else if (!noonExternalDevice.getIsOnline()) {
                        viewHolder.showOfflineDot(true);
                        viewHolder.showOfflineText(true);
                    } else {
                        viewHolder.showOfflineDot(false);
                        viewHolder.showOfflineText(false);
                    }
                }
            }
            viewHolder.title.setText(heading);
            viewHolder.description.setText(subheading);
        }

        private void setupViewHolderForSingleDeviceLine(final SettingsItemViewHolder viewHolder,
                                                        NoonDevice device, NoonLine line) {
            String heading = line.getDisplayName();
            String subheading = ModelUtils.getDisplayNameFromLine(mActivity, mSpaceGuid, line);
            viewHolder.title.setText(heading);
            viewHolder.description.setText(subheading);
            // The row counts as director when the type equals "sativa" ignoring case, or when the
            // device is master; that choice only selects the icon.
            boolean deviceIsDirector =
                    (device.getType() != null && device.getType().equalsIgnoreCase("sativa"))
                            || device.isMaster();
            int iconResourceId = deviceIsDirector ? R.drawable.switch_room_director_settings
                    : R.drawable.switch_extension_settings;
            viewHolder.icon.setImageResource(iconResourceId);
            updateStatus(viewHolder, device);
        }

        /**
         * Sets the title and subtitle of a line with several switches, picks the icon from whether
         * any of them is master, and shows the offline marker when any switch on the line is
         * offline.
         */
        private void setupViewHolderForMultiwayLine(final SettingsItemViewHolder viewHolder, List<NoonDevice> devices, NoonLine line) {
            String heading = line.getDisplayName();
            viewHolder.title.setText(heading);
            String subheading = null;
            boolean isSativa = false;
            // If grid type is open plan, update differently.
            if (space.getType() != null && space.getType().equals("openPlan")) {
                subheading = getMultiwayOpenPlanDescription(mActivity, mSpaceGuid, line);
            } else {
                subheading = getMultiwayDescription(devices, line);
            }

            viewHolder.description.setText(subheading);
            // Stops at the first master device; one is enough to choose the multiway icon variant.
            for (NoonDevice device : devices) {
                boolean deviceIsDirector = device.isMaster();
                if (deviceIsDirector) {
                    isSativa = true;
                    break;
                }
            }

            int iconResourceId = isSativa ? R.drawable.switches_multiway_settings_sativa :
                    R.drawable.switches_multiway_settings_elvis;
            viewHolder.icon.setImageResource(iconResourceId);
            updateStatus(viewHolder, line);
        }

        private String getMultiwayDescription(List<NoonDevice> devices, NoonLine line) {
            StringBuilder subheading = new StringBuilder();
            // With three devices this gives the formatted switch-count string, then " | ", then
            // the fixtures, for example "<count text> | <fixture list>".
            subheading.append(getString(R.string.settings_room_multiway_switch_count, devices.size()));
            subheading.append(" | ");
            subheading.append(ModelUtils.getFixtureListFromLine(getApplicationContext(), line));
            return subheading.toString();
        }

        private String getMultiwayOpenPlanDescription(Activity activity, String spaceGuid, NoonLine line) {
            StringBuilder subheading = new StringBuilder();
            subheading.append(ModelUtils.getDisplayNameFromLine(activity, spaceGuid, line));
            return subheading.toString();
        }

        /**
         * Checks in order of precedence: the whole space offline, then this device offline, then
         * an update in progress, then normal. When the space is offline, every row shows offline
         * whatever its own device reports.
         */
        private void updateStatus(SettingsItemViewHolder viewHolder, NoonDevice device) {
            if (!ModelUtils.isOnline(mSpaceGuid)) {
                viewHolder.showOfflineDot(true);
                viewHolder.showOfflineText(true);
                viewHolder.statusText.setText(R.string.settings_offline);
            } else if (!ModelUtils.isOnline(device)) {
                viewHolder.showOfflineDot(true);
                viewHolder.showOfflineText(true);
                viewHolder.statusText.setText(R.string.settings_offline);
            } else if (OtaUtils.deviceCurrentlyUpdating(device)) {
                viewHolder.showOfflineText(false);
                viewHolder.showUpdatingDot(true);
            } else {
                viewHolder.showOfflineText(false);
                viewHolder.showOfflineDot(false);
            }
        }

        /**
         * Any offline switch on the line, even one of several, shows the offline-switch label.
         */
        private void updateStatus(SettingsItemViewHolder viewHolder, NoonLine line) {
            int switchesOffline = ModelUtils
                    .getSwitchesOffline(line.getGuid(), mSpaceGuid);
            if (switchesOffline > 0) {
                viewHolder.showOfflineText(true);
                viewHolder.showOfflineDot(true);
                viewHolder.statusText.setText(R.string.settings_offline_switch);
            } else {
                viewHolder.showOfflineText(false);
                viewHolder.showOfflineDot(false);
            }
        }

        /***************************************************
         * UI Actions
         ***************************************************/

        @Override
        public int getPopupMenuResId(int itemPosition) {
            ArrayList<NoonDevice> switchArrayList =
                    (ArrayList<NoonDevice>) ModelUtils.getDevicesForLine(mItems.get(itemPosition).getGuid(),
                            mSpaceGuid);
            if (switchArrayList.size() == 1 || switchArrayList.size() == 0) {
                return R.menu.settings_delete;
            } else {
                return R.menu.settings_ungroup;
            }
        }

        @Override
        public boolean isOptionsEnabled() {
            // Turns on the options popup for rows in this list.
            return true;
        }

        @Override
        public boolean isReorderEnabled() {
            // Drag reordering is off; row order comes only from the sorting in this class.
            return false;
        }

        @Override
        public PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener(
                final SettingsItemViewHolder viewHolder, final int indexInList) {
            // Dispatches the chosen menu item by id. Returning true tells PopupMenu the click was
            // handled, including for ids matched by neither case.
            return item -> {
                switch (item.getItemId()) {
                    case R.id.remove:
                        Log.d(TAG, "getOnMenuItemClickListener: index " + indexInList + " " +
                                viewHolder);
                        Log.d(TAG, "getOnMenuItemClickListener: " + mItems.get(indexInList));
                        deleteLine(viewHolder, indexInList);
                        break;
                    case R.id.ungroup:
                        ungroupMultiway(viewHolder, indexInList);
                        break;
                }
                return true;
            };
        }

        /**
         * Removes the tapped line. With no devices, a LIFX line is deleted after confirmation, a
         * Hue line goes through deleteHue, and any other bulb type is left alone. With devices,
         * the first device decides: a director removes the whole room, an extension removes only
         * that device and waits for the model's lines to match.
         */
        private void deleteLine(final SettingsItemViewHolder viewHolder, int indexInList) {
            Log.d(TAG, "deleteLine: ");
            NoonLine noonLine = mItems.get(indexInList);
            final String lineGuid = noonLine.getGuid();
            ArrayList<NoonDevice> deviceList =
                    (ArrayList<NoonDevice>) ModelUtils.getDevicesForLine(noonLine.getGuid(), mSpaceGuid);

            if (deviceList != null && deviceList.size() == 0) {
                if (noonLine.getBulbType() != null && noonLine.getBulbType()
                        .equals(BulbType.LIFX.getBulbId())) {
                    // The confirmation callback runs only after the user accepts; the progress
                    // dialog and the request both start from there.
                    DialogUtils.showConfirmationDialog(RoomSettingsActivity.this,
                            R.string.settings_lifx_remove_lifx_title,
                            R.string.settings_lifx_remove_lifx_msg, R.drawable
                                    .smart_lamps_and_bulbs,
                            R.string.settings_alexa_remove_dialog_positive_btn,
                            R.string.settings_lifx_remove_dialog_negative_btn,
                            null, () -> {

                                Log.d(TAG, "remove");
                                AlertDialog progressDialog =
                                        DialogUtils.showProgressDialog(outerActivity(), outerActivity().getString(R.string.settings_lifx_removing_lifx_progress));


                                KushHelper.getInstance().deleteSmartBulbLine(lineGuid,
                                        new Callback<NoonDeleteLineResponse>() {
                                            @Override
                                            public void onResponse(Call<NoonDeleteLineResponse> call,
                                                                   Response<NoonDeleteLineResponse> response) {
                                                // The list and adapter may only change on the UI
                                                // thread; runOnUiThread runs the block at once when
                                                // already on it and posts it otherwise.
                                                outerActivity().runOnUiThread(() -> {

                                                    // The row is removed and animated out first, then
                                                    // the model is updated and the list re-sorted and
                                                    // fully refreshed; the model step is skipped when
                                                    // there is no current structure.
                                                    mItems.remove(indexInList);
                                                    outerActivity().mLineListAdapter
                                                            .notifyItemRemoved(indexInList);
                                                    //delete from local model here
                                                    NoonStructure currentStructure =
                                                            NoonModelService.getInstance()
                                                                    .getCurrentStructure();
                                                    if (currentStructure != null) {
                                                        NoonModelService.getInstance()
                                                                .deleteSmartBulbLine(currentStructure
                                                                        .getGuid(), mSpaceGuid, lineGuid);
                                                        outerActivity().mLineListAdapter
                                                                .sortLinesWithSmartBulbsAtEndOfList();
                                                        outerActivity().mLineListAdapter
                                                                .notifyDataSetChanged();
                                                    }
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(Call<NoonDeleteLineResponse> call,
                                                                  Throwable t) {
                                                outerActivity().runOnUiThread(() -> {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    DialogUtils.showServiceErrorDialog( outerActivity());
                                                });
                                            }
                                        });
                            });
                } else if (noonLine.getBulbType() != null && noonLine.getBulbType().equals(
                        BulbType.HUE.getBulbId())) {
                    // A device-less line whose bulb type is neither LIFX nor Hue gets no dialog
                    // and is not removed.
                    deleteHue(indexInList, noonLine);
                }
            } else {
                // For >= 1 devices, show the extension disconnect warning and
                // remove the switch.
                NoonDevice device = deviceList.get(0);
                NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
                boolean isDirector = ModelUtils.value(device.isMaster(), false);

                int headerRes = isDirector ? R.string.remove_director : R.string.remove_extension;
                // The director text needs no arguments; the extension text is formatted with the
                // extension name string and the room name.
                String bodyText = isDirector ? getString(R.string.remove_all_devices_msg) :
                        getString(R.string.remove_device_extension_msg,
                                getString(R.string.switch_extension), space.getName());

                DialogUtils.showConfirmationDialog(
                        RoomSettingsActivity.this,
                        headerRes,
                        bodyText,
                        R.drawable.dialog_warning,
                        R.string.keep,
                        R.string.remove,
                        null,
                        () -> {
                            // Removing a director removes the whole space on the server, and the
                            // screen leaves once the reset instructions are done.
                            if (isDirector) {
                                // The progress text names the room when the space was found,
                                // otherwise a generic "removing" text is used.
                                AlertDialog progressDialog =
                                        DialogUtils.showProgressDialog(outerActivity(),
                                                space != null ? outerActivity()
                                                        .getString(R.string
                                                                .remove_room_progress_message, space
                                                                .getName()) : outerActivity()
                                                        .getString(R.string.removing));
                                KushHelper.getInstance().deleteSpace(mSpaceGuid,
                                        new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call,
                                                                   Response<ResponseBody> response) {
                                                // When the room has a stored grid-view preference,
                                                // it is rewritten for this guid through
                                                // alterPreference.
                                                if (ModelUtils.hasExistingPreference(mSpaceGuid)) {
                                                    alterPreference(mSpaceGuid);
                                                }
                                                outerActivity().runOnUiThread(() -> {
                                                    NoonStructure currentStructure =
                                                            NoonModelService.getInstance()
                                                                    .getCurrentStructure();
                                                    if (currentStructure != null) {
                                                        NoonModelService.getInstance()
                                                                .deleteSpace(currentStructure
                                                                        .getGuid(), mSpaceGuid);
                                                    }
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    // Reset instructions are shown for the devices of
                                                    // the space as it was before deletion, or for an
                                                    // empty list when it was not found, in which case
                                                    // the dialog's callback just leaves the screen.
                                                    outerActivity()
                                                            .displayResetDirectorInstructionsDialog(
                                                                    space != null ? space.getDevices()
                                                                            : Collections.emptyList());
                                                });
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable
                                                    t) {
                                                outerActivity().runOnUiThread(() -> {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    DialogUtils.showServiceErrorDialog( outerActivity());
                                                });
                                            }
                                        });
                            } else {
                                // The wait dialog must be up before the request, because
                                // onGuidsMatch only proceeds while mLinesWaitDialog is showing.
                                outerActivity().showWaitDialog();
                                // Start listening for matching line guids.
                                outerActivity().mLinesMatchingHelper.startListening();
                                KushHelper.getInstance().deleteDevice(device.getGuid(),
                                        new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call,
                                                                   Response<ResponseBody> response) {
                                                // Only type, serial and dimming are copied, which
                                                // are exactly the fields the reset-dialog checks
                                                // read. The copy is made before the device leaves
                                                // the model.
                                                NoonDevice deletedDevice = new NoonDevice();
                                                deletedDevice.setType(device.getType());
                                                deletedDevice.setSerial(device.getSerial());
                                                deletedDevice.setDimmingAllowed(device.getDimmingAllowed());
                                                outerActivity().runOnUiThread(() -> {
                                                    mItems.remove(indexInList);
                                                    outerActivity().mLineListAdapter
                                                            .notifyItemRemoved(indexInList);
                                                    //delete from local model here
                                                    NoonStructure currentStructure =
                                                            NoonModelService.getInstance()
                                                                    .getCurrentStructure();
                                                    if (currentStructure != null) {
                                                        NoonModelService.getInstance()
                                                                .deleteDevice(currentStructure
                                                                        .getGuid(), mSpaceGuid, device.getGuid());
                                                        // The adapter's space is replaced with the updated
                                                        // one from the current structure, so later sorts and
                                                        // openPlan checks see the room without the removed
                                                        // device.
                                                        outerActivity().mLineListAdapter
                                                                .space = ModelUtils.findSpace(
                                                                outerActivity().mSpace,
                                                                currentStructure.getSpaces());
                                                        outerActivity().mLineListAdapter
                                                                .sortLinesWithSmartBulbsAtEndOfList();
                                                        outerActivity().mLineListAdapter
                                                                .notifyDataSetChanged();
                                                    }
                                                    // The holder is disabled after the refresh;
                                                    // onBindViewHolder enables any holder it binds
                                                    // again.
                                                    enableViewHolder(viewHolder, false);
                                                    // Kept for onGuidsMatch, which passes the collected
                                                    // devices to the reset-instructions dialogs.
                                                    outerActivity().deletedDevices.add(deletedDevice);
                                                });
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable
                                                    t) {
                                                // On failure the row is enabled again, the wait
                                                // dialog closed and nulled, and listening stopped;
                                                // with the dialog gone, a later match cannot show
                                                // reset instructions for a device that was not
                                                // removed.
                                                outerActivity().runOnUiThread(() -> {
                                                    enableViewHolder(viewHolder, true);
                                                    if (mLinesWaitDialog != null) {
                                                        mLinesWaitDialog.dismiss();
                                                        mLinesWaitDialog = null;
                                                    }
                                                    if (mLinesMatchingHelper != null
                                                            && mLinesMatchingHelper.isListening()) {
                                                        mLinesMatchingHelper.stopListening();
                                                    }
                                                    DialogUtils.showServiceErrorDialog(outerActivity());
                                                });
                                            }
                                        });
                            }
                        });
            }
        }

        /**
         * Same flow as the LIFX branch of deleteLine with Hue texts: confirm, show progress,
         * delete the smart-bulb line, then remove the row, update the model and re-sort. Any
         * failure closes the progress dialog and shows the service error dialog.
         */
        private void deleteHue(int indexInList, NoonLine noonLine) {
            final String lineGuid = noonLine.getGuid();
            DialogUtils.showConfirmationDialog(RoomSettingsActivity.this,
                    R.string.settings_hue_remove_hue_title,
                    R.string.settings_hue_remove_hue_msg, R.drawable
                            .smart_lamps_and_bulbs,
                    R.string.settings_alexa_remove_dialog_positive_btn,
                    R.string.settings_lifx_remove_dialog_negative_btn,
                    null, () -> {

                        Log.d(TAG, "remove");
                        AlertDialog progressDialog =
                                DialogUtils.showProgressDialog(outerActivity(), outerActivity().getString(R.string.settings_hue_removing_hue_progress));


                        KushHelper.getInstance().deleteSmartBulbLine(lineGuid, new Callback<NoonDeleteLineResponse>() {
                            @Override
                            public void onResponse(Call<NoonDeleteLineResponse> call, Response<NoonDeleteLineResponse> response) {
                                // Here the progress dialog is closed in the response callback
                                // itself, before the list work is handed to the UI thread.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                outerActivity().runOnUiThread(() -> {

                                    mItems.remove(indexInList);
                                    outerActivity().mLineListAdapter
                                            .notifyItemRemoved(indexInList);
                                    //delete from local model here
                                    NoonStructure currentStructure = NoonModelService.getInstance()
                                            .getCurrentStructure();
                                    if (currentStructure != null) {
                                        NoonModelService.getInstance()
                                                .deleteSmartBulbLine(currentStructure.getGuid(),
                                                        mSpaceGuid, lineGuid);
                                        outerActivity().mLineListAdapter
                                                .sortLinesWithSmartBulbsAtEndOfList();
                                        outerActivity().mLineListAdapter
                                                .notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call<NoonDeleteLineResponse> call, Throwable
                                    t) {
                                outerActivity().runOnUiThread(() -> {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    DialogUtils.showServiceErrorDialog(outerActivity());
                                });
                            }
                        });
                    });
        }

        /**
         * Asks for confirmation with the line's name, disables the row, and deletes the line on
         * the server. On response, the row is removed through the main-thread Handler, the line is
         * deleted from the model, and querySpace reloads the space so the list is re-sorted and
         * refreshed. Failure re-enables the row and shows the service error dialog.
         */
        private void ungroupMultiway(final SettingsItemViewHolder viewHolder, int indexInList) {
            NoonLine line = mItems.get(indexInList);
            DialogUtils.showConfirmationDialog(
                    RoomSettingsActivity.this,
                    R.string.settings_line_ungroup_dialog_title,
                    getString(R.string.settings_line_ungroup_dialog_message, line.getDisplayName()),
                    R.drawable.dialog_warning,
                    R.string.keep,
                    R.string.settings_line_ungroup_dialog_ungroup,
                    null,
                    () -> {
                        enableViewHolder(viewHolder, false);

                        KushHelper.getInstance().deleteLine(line.getGuid(), new Callback<NoonDeleteLineResponse>() {
                            @Override
                            public void onResponse(Call<NoonDeleteLineResponse> call,
                                                   Response<NoonDeleteLineResponse> response) {
                                // Posted to mHandler because the adapter may only change on the UI
                                // thread.
                                mHandler.post(() -> mLineListAdapter
                                        .notifyItemRemoved(indexInList));
                                NoonModelService.getInstance().deleteLine(mSpaceGuid, line.getGuid());
                                querySpace();
                            }

                            @Override
                            public void onFailure(Call<NoonDeleteLineResponse> call, Throwable t) {
                                outerActivity().runOnUiThread(() -> {
                                    enableViewHolder(viewHolder, true);
                                    DialogUtils.showServiceErrorDialog( outerActivity());
                                });
                            }
                        });
                    });
        }

        /**
         * Reloads this space from the server and copies it into the model, then refreshes mSpace
         * and re-sorts and rebinds the list on the UI thread. The current structure is captured
         * before the request, so the model update uses the structure that was current when the
         * query started. Failures are ignored.
         */
        final void querySpace() {
            NoonStructure currentStruct = NoonModelService.getInstance().getCurrentStructure();
            KushHelper.getInstance().querySpace(mSpaceGuid, new Callback<NoonStructure>() {
                @Override
                public void onResponse(Call<NoonStructure> call, Response<NoonStructure> response) {
                    NoonStructure updatedStruct = response.body();
                    if (updatedStruct != null && updatedStruct.getSpaces() != null) {
                        // The first space of the returned structure is taken as the queried space.
                        NoonSpace updatedSpace = updatedStruct.getSpaces().get(0);

                        // Without a known structure guid the model is not changed, but the UI
                        // refresh below still runs.
                        if (currentStruct != null && currentStruct.getGuid() != null) {
                            NoonModelService.getInstance().alterSpace(currentStruct.getGuid(),
                                    updatedSpace);
                            NoonModelService.getInstance().alterLinesInStructure
                                    (currentStruct.getGuid());
                        }
                        mHandler.post(() -> {
                            // Update the space and then update the UI on response.
                            mSpace = ModelUtils.findSpace(mSpaceGuid);
                            // A space that is no longer in the model leaves the list untouched.
                            if (mSpace != null) {
                                mLineListAdapter.sortLinesWithSmartBulbsAtEndOfList();
                                TransitionManager.beginDelayedTransition(mRootView);
                                mLineListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<NoonStructure> call, Throwable t) {
                }
            });

        }


        /**
         * Sorts Line list of lines with HUE bulbs to the end of the list
         */
        final void sortLinesWithSmartBulbsAtEndOfList() {
            // Splits out Hue and LIFX lines, sorts the rest with the room comparator, sorts each
            // brand by display name with case-sensitive String.compareTo, and appends Hue before
            // LIFX. Example: [LIFX "B", Hue "A", switch S] becomes [S, Hue "A", LIFX "B"].
            List<NoonLine> lifxLines = CollectionsKt.filter(mItems, ModelUtilsKt::isLifxLine);
            List<NoonLine> hueLines = CollectionsKt.filter(mItems, ModelUtilsKt::isHueLine);

            // remove hue lines and display them at end of list
            mItems.removeAll(hueLines);
            mItems.removeAll(lifxLines);
            // mSpace's own line list is sorted in place with the same comparator, which is why
            // mSpace must be non-null before this method runs.
            Collections.sort(mSpace.getLines(), getLineNameComparator(space));
            Collections.sort(mItems, getLineNameComparator(space));
            Collections.sort(hueLines, (line1, line2) ->
                    line1.getDisplayName().compareTo(line2.getDisplayName()));
            Collections.sort(lifxLines, (line1, line2) ->
                    line1.getDisplayName().compareTo(line2.getDisplayName()));
            mItems.addAll(hueLines);
            mItems.addAll(lifxLines);
        }

        /**
         * Saves the grid view preference to Kush and to the local model.
         */
        final void alterPreference(String spaceGuid) {
            // Sends one GRID_VIEW preference whose value comes from createGridViewString(false,
            // spaceGuid). On success the local preferences are updated: existing GRID_VIEW entries
            // get the new value in place, or, when there is none, a new entry is appended and
            // handed to alterPreferences.
            NoonCreatePreference preferenceRequest = new NoonCreatePreference();
            preferenceRequest.setPreferences(new ArrayList<>());
            NoonPreferenceRequest pref = new NoonPreferenceRequest();
            String gridViewData = ModelUtils.createGridViewString(false, spaceGuid);

            pref.setKey(GRID_VIEW);
            pref.setValue(gridViewData);

            preferenceRequest.getPreferences().add(pref);

            KushHelper.getInstance().setPreferences(preferenceRequest, new Callback<NoonCreatePreference>() {
                @Override
                public void onResponse(Call<NoonCreatePreference> call, Response<NoonCreatePreference> response) {
                    // A response that is not successful leaves the local preferences unchanged.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "onResponse: Unable to set preference");
                        return;
                    }
                    if (BuildUtils.isDebug()) {
                        Log.d(TAG, "onResponse: grid view is now set to false");
                    }
                    ArrayList<NoonPreference> existingPreferences = (ArrayList<NoonPreference>)
                            NoonModelService.getInstance().getModel().getPreferences();

                    if (ModelUtils.hasGridViewPreference()) {
                        if (existingPreferences != null) {
                            // Every entry with the GRID_VIEW key is given the new value.
                            for (NoonPreference preference : existingPreferences) {
                                if (preference.getKey().equals(GRID_VIEW)) {
                                    preference.setValue(gridViewData);
                                }
                            }
                        }
                    } else {
                        NoonPreference gridViewPreference = new NoonPreference();
                        gridViewPreference.setKey(GRID_VIEW);
                        gridViewPreference.setValue(gridViewData);
                        existingPreferences.add(gridViewPreference);
                        NoonModelService.getInstance().alterPreferences(existingPreferences);
                    }
                }

                @Override
                public void onFailure(Call<NoonCreatePreference> call, Throwable t) {
                    Log.e(TAG, "onFailure: Unable to set preference");
                }
            });
        }

        /**
         * Inside anonymous callbacks this refers to the callback, so this method gives a short,
         * explicit reference to the enclosing activity.
         */
        private RoomSettingsActivity outerActivity() {
            return RoomSettingsActivity.this;
        }
    }

    /**
     * Show a dialog saying to reset to factory to use the switch at the director.
     */
    final void displayResetDirectorInstructionsDialog(List<NoonDevice> devices) {
        // Shows the director reset dialog. Its callback then picks the next step from the removed
        // devices: any "elvis" device with dimming allowed leads to the extension instructions,
        // else any "elvis" device whose serial starts with "E3" leads to the non-dimmer
        // instructions, and otherwise the screen closes. Both follow-up dialogs are told to leave
        // the screen when closed.
        DialogUtils.showMessageDialog(RoomSettingsActivity.this,
                R.string.switch_removed_director_title,
                R.string.switch_removed_director_msg,
                R.drawable.factory_reset_director, () -> {
                    boolean ANY_EXT =
                            CollectionsKt.any(devices, it -> {
                                boolean hasExt = Objects.equals(it.getType(), "elvis");
                                // A null dimming flag counts as not dimming, so such a device does
                                // not match here.
                                boolean isDimming = it.getDimmingAllowed() != null && it.getDimmingAllowed();
                                return hasExt && isDimming;
                            });

                    boolean ANY_NON_DIMMING_EXT = CollectionsKt.any(devices, it -> {
                        boolean hasExt = Objects.equals(it.getType(), "elvis");
                        // A null serial never matches the "E3" prefix.
                        boolean serialStartsWith = it.getSerial() != null && it.getSerial().startsWith("E3");
                        return hasExt && serialStartsWith;
                    });


                    if (ANY_EXT) {
                        // Show reset ext dialog for instructions on how to reset.
                        displayResetExtensionInstructionsDialog(true, devices);
                    } else if (ANY_NON_DIMMING_EXT) {
                        displayResetExtensionWithoutDimmerInstructionsDialog(true);
                    } else {
                        onBackPressed();
                    }
                });
    }

    /**
     * Show a dialog saying to reset to factory to use the switch at the extension.
     *
     * @param exitActivity If <code>true</code>, when this dialog is dismissed,
     *                     {@link #onBackPressed()} will be called.
     */
    private void displayResetExtensionInstructionsDialog(final boolean exitActivity) {
        // Plain extension reset dialog; its callback leaves the screen only when exitActivity is
        // true and otherwise changes nothing.
        DialogUtils.showMessageDialog(
                RoomSettingsActivity.this,
                R.string.switch_removed_extension_title,
                R.string.switch_removed_extension_msg,
                R.drawable.factory_reset_extension,
                () -> {
                    if (exitActivity) {
                        onBackPressed();
                    }
                }
        );
    }

    /**
     * Shows the extension reset instructions dialog, followed by the appropriate
     * instructions for any removed non-dimming extensions.
     *
     * @param allDevices
     * @param exitActivity
     */
    private void displayResetExtensionInstructionsDialog(List<NoonDevice> allDevices,
                                                         boolean exitActivity) {
        // Shows the extension reset dialog for devices that include a dimming extension. Its
        // callback then shows the non-dimmer instructions when any "elvis" device has dimming
        // explicitly false or a serial starting with "E3"; otherwise it leaves the screen or, when
        // staying, clears deletedDevices.
        DialogUtils.showMessageDialog(RoomSettingsActivity.this,
                R.string.switch_removed_extension_title,
                R.string.switch_removed_extension_msg,
                R.drawable.factory_reset_extension, () -> {
                    boolean ANY_NON_DIMMING_EXT = CollectionsKt.any(allDevices, it -> {
                        boolean hasExt = Objects.equals(it.getType(), "elvis");
                        // Only an explicit false counts as non-dimming; a null flag matches
                        // neither this check nor the dimming check.
                        boolean isNonDimming = it.getDimmingAllowed() != null && !it.getDimmingAllowed();
                        return hasExt && isNonDimming;
                    });

                    boolean ANY_NON_DIMMING_EXT2 = CollectionsKt.any(allDevices, it -> {
                        boolean hasExt = Objects.equals(it.getType(), "elvis");
                        boolean serialStartsWith = it.getSerial() != null && it.getSerial().startsWith("E3");
                        return hasExt && serialStartsWith;
                    });

                    if (ANY_NON_DIMMING_EXT) {
                        displayResetExtensionWithoutDimmerInstructionsDialog(exitActivity);
                    } else if (ANY_NON_DIMMING_EXT2) {
                        displayResetExtensionWithoutDimmerInstructionsDialog(exitActivity);
                    } else if (exitActivity) {
                        onBackPressed();
                    } else {
                        deletedDevices.clear();
                    }
                });
    }

    /**
     * Shows the appropriate reset instructions dialog for the removed extensions.
     *
     * @param allDevices
     * @param exitActivity
     */
    private void displayResetExtensionInstructionsDialog(final boolean exitActivity,
                                                         List<NoonDevice> allDevices) {
        // Picks the first dialog from the removed devices, in order: a dimming "elvis" leads to
        // the extension dialog with its follow-up, a non-dimming one or one with an "E3" serial
        // goes straight to the non-dimmer dialog, and anything else gets the plain extension
        // dialog. For [elvis with dimming false], the first dialog shown is the non-dimmer one.
        boolean ANY_DIMMING_EXT = CollectionsKt.any(allDevices, it -> {
            boolean hasExt = Objects.equals(it.getType(), "elvis");
            boolean isDimming = it.getDimmingAllowed() != null && it.getDimmingAllowed();
            return hasExt && isDimming;
        });

        boolean ANY_NON_DIMMING_EXT = CollectionsKt.any(allDevices, it -> {
            boolean hasExt = Objects.equals(it.getType(), "elvis");
            boolean isNonDimming = it.getDimmingAllowed() != null && !it.getDimmingAllowed();
            return hasExt && isNonDimming;
        });

        boolean ANY_NON_DIMMING_EXT2 = CollectionsKt.any(allDevices, it -> {
            boolean hasExt = Objects.equals(it.getType(), "elvis");
            boolean serialStartsWith = it.getSerial() != null && it.getSerial().startsWith("E3");
            return hasExt && serialStartsWith;
        });

    // The overloads differ only by parameter order: (boolean, List) chooses the dialog, and (List,
    // boolean) shows the dialog that has the follow-up step.
    if (ANY_DIMMING_EXT) {
        // Show reset ext dialog for instructions on how to reset.
        displayResetExtensionInstructionsDialog(allDevices, exitActivity);
    } else if (ANY_NON_DIMMING_EXT) {
        displayResetExtensionWithoutDimmerInstructionsDialog(exitActivity);
    } else if (ANY_NON_DIMMING_EXT2) {
        displayResetExtensionWithoutDimmerInstructionsDialog(exitActivity);
    } else {
        displayResetExtensionInstructionsDialog(exitActivity);
    }
}

    /**
     * Show a dialog saying to reset to factory to use the switch at the extension.
     *
     * @param exitActivity If <code>true</code>, when this dialog is dismissed,
     *                     {@link #onBackPressed()} will be called.
     */
    private void displayResetExtensionWithoutDimmerInstructionsDialog(final boolean exitActivity) {
        // Non-dimmer reset dialog; its callback either leaves the screen or, when staying, clears
        // deletedDevices so the next removal starts with an empty list.
        DialogUtils.showMessageDialog(
                RoomSettingsActivity.this,
                R.string.switch_removed_extension_non_dimming_title,
                R.string.switch_removed_extension_non_dimming_msg,
                R.drawable.factory_reset_extension_without_dimmer,
                () -> {
                    if (exitActivity) {
                        onBackPressed();
                    } else {
                        deletedDevices.clear();
                    }
                }
        );
    }

    /**
     * Stores the dialog in mLinesWaitDialog so onGuidsMatch, onGuidsMatchTimeout and the delete
     * failure path can find and dismiss it.
     */
    private void showWaitDialog() {
        mLinesWaitDialog = DialogUtils.showProgressDialog(RoomSettingsActivity.this,
                getString(R.string.removing), false);
        mLinesWaitDialog.show();
    }

}
