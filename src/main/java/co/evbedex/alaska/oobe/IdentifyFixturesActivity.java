/*
 * Lets the user pick which fixture types, and how many of each, are wired to one line of the
 * current room, then turns that choice into light records on the server before moving to the next
 * setup screen. onCreate runs init, which reads the current room from SetupModel, the line and
 * device from the intent and the structure, and the base's dimming ability, and then setupLine,
 * which builds the grid adapter over a fixture list. Tapping a cell opens a count dialog whose
 * listeners write selection and bulb count into two lists: mFixtures and the adapter's own list.
 * Next runs nextClicked, which pushes a request list onto the room's create-light stack, deletes
 * the line's old lights and creates the new ones. After that the line may be renamed and
 * completeFixtureSetup picks the next screen. The fan and light counters and flags kept here
 * decide which cells may be chosen together.
 */
package co.evbedex.alaska.oobe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.CurrentSamplingHelper;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterLineRequest;
import co.evbedex.alaska.model.NoonAlterLineResponse;
import co.evbedex.alaska.model.NoonCreateLightRequest;
import co.evbedex.alaska.model.NoonCreateLightResponse;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.BulbType;
import co.evbedex.alaska.oobemodel.Fixture;
import co.evbedex.alaska.oobemodel.FixtureType;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.ModelUtilsKt;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import kotlin.collections.CollectionsKt;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IdentifyFixturesActivity extends OobeBaseActivity {
    /**
     * Log tag for the activity; the inner adapter's log calls use it too.
     */
    static final String TAG = Tag.make(IdentifyFixturesActivity.class);
    /**
     * Request code that onActivityResult matches, together with RESULT_OK, before it reads a bulb
     * type from the result.
     */
    public static final int IDENTIFY_BULB_ACTIVITY_ID = 321;
    /**
     * Adapter view type for a tappable fixture cell, which spans one grid column.
     */
    private static final int ITEM_VIEW_TYPE_ITEM = 0;
    /**
     * Adapter view type for a section header row, which spans both grid columns.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 1;
    /**
     * Grid width in cells; the span lookup in setupLine gives an item 1 span and a header 2, so a
     * header fills a whole row.
     */
    private static final int COLUMNS = 2;

    RecyclerView mFixtureGrid;

    TextView mHeaderText;

    /**
     * Progress dialog shown while lights are created or the bulb type is altered;
     * hideProgressDialog dismisses it and sets it back to null, and onActivityResult opens a new
     * one only when none is showing.
     */
    private Dialog mWaitDialog;

    FixtureAdapter mFixtureAdapter;

    /**
     * Space that holds the current room; init finds it by room uuid, and onCreate may replace it
     * with the space found by findSpace when the line isn't in it.
     */
    NoonSpace mCurrentSpace = null;

    /**
     * Line whose lights are being chosen; taken from the "extra_line" parcelable when one is
     * passed, otherwise looked up by lineGuid in the space.
     */
    NoonLine mCurrentLine;

    /**
     * Full fixture list from FixtureType; the request list and the line name are built from the
     * selection in this list, not from the adapter's list.
     */
    private List<Fixture> mFixtures;

    private Handler mHandler;

    private Room mCurrentRoom;

    private String mCurrentRoomUuid;

    /**
     * Name sent as the line's display name; it stays "" until updateLineNameKushAlterLine sets it,
     * and completeFixtureSetup compares it with "Other Devices" to choose the next screen.
     */
    private String mSelectedFixture = "";

    /**
     * Guid of the line being set up, from EXTRA_LINE_GUID or from the existing line; it goes into
     * every create-light request and is passed on to the sampling intro.
     */
    private String lineGuid;

    /**
     * Holds just the existing line when one was passed in; setupLine fills it.
     */
    private List<NoonLine> mLines;

    /**
     * Set when the line has, or has just been given, a fan-side fixture; setupFixtureModal uses it
     * to decide whether a fan cell may be opened.
     */
    private boolean isFanSelected = false;

    /**
     * Set after a light-side fixture is saved; setupFixtureModal uses it to decide whether a light
     * cell may be opened.
     */
    private boolean isLightSelected = false;

    /**
     * Number of light-side fixtures; onResume and nextClicked re-read it from the line's stored
     * lights, and the dialog listeners raise or lower it.
     */
    private int lightCount = 0;

    /**
     * Number of fan-side fixtures; checkForLightsAndFans, onResume and nextClicked set it from the
     * line, and the dialog listeners raise or lower it.
     */
    private int fanCount = 0;

    /**
     * Set only by the model observer's onSubscribe; onNext stops working once it is disposed, and
     * onDestroy disposes it.
     */
    Disposable mModelSubscription;

    /**
     * Copy of SetupModel's light-required flag, taken at the end of init after the device type has
     * set it; nextClicked clears it the first time the modal is shown, so the modal appears once.
     */
    private boolean showRequiredOneLightModal = false;

    Button mDoneButton;

    /**
     * Last message dialog opened by nextClicked or a failed create; onResume dismisses it.
     */
    Dialog mDialog;

    private String deviceGuid;

    private NoonDevice device;

    /**
     * Starts true and stays true when there is no device or the device has no base; otherwise init
     * sets it from the base serial prefix.
     */
    boolean baseDimmable = true;

    /**
     * Line passed in as "extra_line"; when it is non-null the button reads Save, the line's lights
     * are preselected, and onBackPressed sees line index 0.
     */
    private NoonLine mExistingLine;

    /**
     * True when the device type equals "sativa", ignoring case; init also uses that test to set
     * SetupModel's light-required flag.
     */
    private boolean isSativa = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in transition for entering; onBackPressed plays the reverse pair.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_identify_fixtures);
        mFixtureGrid = findViewById(R.id.fixture_grid);
        mHeaderText = findViewById(R.id.header);
        mDoneButton = findViewById(R.id.nextButton);

        subscribeToViperMsg();

        // init must run before setupLine, because setupLine reads baseDimmable, mExistingLine and
        // mCurrentRoom, which init fills in. When init finishes the activity, nothing more is
        // set up.
        init();
        if (isFinishing()) {
            return;
        }
        setupLine();

        // Re-reads the line from the space by lineGuid, replacing what init set. If the space
        // doesn't hold it, the space found by the current room's uuid is tried. If both lookups
        // miss, mCurrentLine ends up null, and nextClicked then shows the setup-failed dialog.
        mCurrentLine = ModelUtils.findLine(lineGuid, mCurrentSpace);
        if (mCurrentLine == null) {
            NoonSpace space = ModelUtils.findSpace(SetupModel.getInstance().getCurrentRoom().getUuid());
            mCurrentSpace = space;
            mCurrentLine = ModelUtils.findLine(lineGuid, mCurrentSpace);
        }
        // Adds one to fanCount for each fan or other-device light already on the line, before
        // onResume recounts.
        checkForLightsAndFans();

        // Title fallback chain: first the simple display name from ModelUtils, then the line's own
        // display name when that is null or "", and then the scene_setup string when both are
        // null.
        String lineDisplayName = ModelUtils.getSimpleDisplayNameFromLine(this, mCurrentSpace, mCurrentLine);
        if (lineDisplayName == null || lineDisplayName.equals("")) {
            if (mCurrentLine != null) {
                lineDisplayName = mCurrentLine.getDisplayName();
            }
        }

        if (lineDisplayName == null) {
            lineDisplayName = getString(R.string.scene_setup);
        }

        // setHeaderTitle comes from the base activity; mHeaderText below gets a fixed string,
        // separate from this title.
        setHeaderTitle(lineDisplayName);
        mHeaderText.setText(R.string.setup_fixture_from_settings_header);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity on which no model observer was ever subscribed.
        if (mModelSubscription != null) {
            mModelSubscription.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // kushCreateAllLights disables Next while requests run, so the button is enabled again
        // each time the screen comes back to the front.
        mDoneButton.setEnabled(true);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Recounts fans and lights from the line's stored lights. When there are fans,
        // isFanSelected is set; when there are only lights, it is cleared; when there are neither,
        // the flag keeps its value. isLightSelected is not touched here.
        fanCount = ModelUtilsKt.getNumberOfFans(mCurrentLine);
        lightCount = ModelUtilsKt.getNumberOfLights(mCurrentLine);

        if (fanCount > 0) {
            isFanSelected = true;
        } else if (lightCount > 0) {
            isFanSelected = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.Companion.d(TAG, "onActivityResult requestCode=" + requestCode + "  resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the bulb-identification result with RESULT_OK; other request codes or a
        // cancelled result are only passed to super.
        if (requestCode == IDENTIFY_BULB_ACTIVITY_ID && resultCode == Activity.RESULT_OK) {
            final String bulbTypeString = data.getStringExtra("BULB_TYPE");
            final BulbType bulbType = BulbType.findBulbType(bulbTypeString);

            // A missing or empty bulb type skips the alter call and goes straight to nextClicked,
            // as if Next had been pressed.
            if(bulbTypeString == null || bulbTypeString.isEmpty()) {
                Logger.Companion.d(TAG, "BulbType null or empty!");
                nextClicked(findViewById(R.id.nextButton));

            } else {
                // Opens a progress dialog unless one is already showing, so repeated results don't
                // stack dialogs.
                if (mWaitDialog == null || !mWaitDialog.isShowing()) {
                    mWaitDialog = DialogUtils.showProgressDialog(this, R.string.setup_fixture_setup_lights_progress_message);
                }

                final NoonAlterLineRequest request = new NoonAlterLineRequest();
                request.setBulbType(bulbType.getBulbId());

                // The bulb type is written to the local model and nextClicked runs for any HTTP
                // reply; Retrofit calls onResponse for error statuses too. Only a transport
                // failure ends here with the progress dialog hidden and no further step.
                KushHelper.getInstance().alterLine(mCurrentLine.getGuid(), request, new Callback<NoonAlterLineResponse>() {
                    @Override
                    public void onResponse(Call<NoonAlterLineResponse> call, Response<NoonAlterLineResponse> response) {
                        NoonModelService.getInstance().alterLineBulbType(mCurrentLine.getGuid(), request.getBulbType());
                        runOnUiThread(() -> IdentifyFixturesActivity.this.nextClicked(findViewById(R.id.nextButton)));
                    }

                    @Override
                    public void onFailure(Call<NoonAlterLineResponse> call, Throwable t) {
                        hideProgressDialog();
                    }
                });
            }
        }
    }

    /**
     * Fills the fields from SetupModel, the intent extras and the structure. It finishes the
     * activity and returns early when there is no current room or no matching space, leaving later
     * fields unset; onCreate checks isFinishing for that reason.
     */
    private void init() {
        if (SetupModel.getInstance().getCurrentRoom() == null) {
            Logger.Companion.d(TAG, "getCurrentRoom() == null!");
            finish();
            return;
        }

        mHandler = new Handler();
        mCurrentRoom = SetupModel.getInstance().getCurrentRoom();
        mCurrentRoomUuid = mCurrentRoom.getUuid();

        // The space is looked up in the current structure by the room's uuid; without it nothing
        // else can be resolved, so the activity exits.
        mCurrentSpace = ModelUtils.findSpaceInCurrentStructure(mCurrentRoomUuid);
        if (mCurrentSpace == null) {
            Logger.Companion.e(TAG, "IdentifyFixturesActivity initiated without a current space available! EXITING!");
            finish();
            return;
        }

        if (mCurrentRoom == null) {
            mCurrentRoom = new Room(mCurrentSpace.getName(), mCurrentSpace.getType());
            mCurrentRoom.setUuid(mCurrentSpace.getGuid());
            SetupModel.getInstance().setCurrentRoom(mCurrentRoom);
        }

        // Fresh fixture list from FixtureType; the dialog listeners update its entries by the same
        // position as the adapter's list, except for the 15-entry remapping in the save and remove
        // listeners.
        mFixtures = FixtureType.getListOfAllFixtures();


        // this is the lineGuid from the previous screen which is currently marked as the current line
        lineGuid = getIntent().getStringExtra("EXTRA_LINE_GUID");

        // The device is looked up first by EXTRA_DEVICE_GUID and, when that fails, through the
        // device that owns lineGuid.
        deviceGuid = getIntent().getStringExtra("EXTRA_DEVICE_GUID");

        device = ModelUtils.findDeviceInCurrentStructure(deviceGuid);
        if (device == null) {
            device = ModelUtils.findDeviceInCurrentStructureFromLineGuid(lineGuid);
        }

        // An existing line passed as a parcelable wins over the guid extra: lineGuid is replaced
        // with its guid, so requests and the rename go to that line.
        mExistingLine = getIntent().getParcelableExtra("extra_line");
        Logger.Companion.d(TAG, "init: onBackPressed " + mExistingLine);
        if (mExistingLine != null) {
            mCurrentLine = mExistingLine;
            lineGuid = mCurrentLine.getGuid();
        } else {
            mCurrentLine = ModelUtils.findLine(lineGuid, mCurrentSpace);
        }

        // Base dimming is set from the base serial's first two characters. "BZ" or "B2" gives
        // true, and any other prefix, or a null serial, gives false. For example, a base serial
        // beginning "B3" gives false, so only non-dimmable requests are built and the sampling
        // intro is skipped.
        if (device != null) {
            Logger.Companion.d(TAG, "onCreate: device = " + device);
            if (device.getBase() != null) {
                if (device.getBase().getSerial() != null && device.getBase().getSerial().startsWith("BZ")) {
                    baseDimmable = true;
                    Logger.Companion.d(TAG, "onCreate: base dimmingCapabilities = true");
                } else if (device.getBase().getSerial() != null && device.getBase().getSerial().startsWith("B2")) {
                    baseDimmable = true;
                    Logger.Companion.d(TAG, "onCreate: base dimmingCapabilities = true");
                } else {
                    baseDimmable = false;
                    Logger.Companion.d(TAG, "onCreate: base dimmingCapabilities = false");
                }
            }
        }

        // The light-required modal is turned on for a "sativa" device and off for any other
        // device; with no device, SetupModel's flag keeps its earlier value.
        if (device != null) {
            if (device.getType() != null && device.getType().equalsIgnoreCase("sativa")) {
                SetupModel.getInstance().setShowLightRequiredModal(true);
                isSativa = true;
            } else {
                SetupModel.getInstance().setShowLightRequiredModal(false);
                isSativa = false;
            }
        }

        Logger.Companion.d(TAG, "init: space = " + mCurrentSpace + " line = " + mCurrentLine);

        // The line and space are handed to CurrentSamplingHelper so the sampling screens reached
        // later work on the same line.
        CurrentSamplingHelper.getInstance().setLine(mCurrentLine);
        CurrentSamplingHelper.getInstance().setSpace(mCurrentSpace);

        // only start sampling if it hasn't been started yet and this isn't an edit of an existing room
        if (!CurrentSamplingHelper.getInstance().getCurrentSamplingStarted()
                && !SetupModel.getInstance().isEditingExistingRoom()
                && SetupModel.getInstance().isBaseDimmable()) {
            // The condition reads SetupModel's isBaseDimmable, not this activity's baseDimmable
            // field, so the two can differ.
            CurrentSamplingHelper.getInstance().startCurrentSampling();
        }

        // Read after the device check above, so it reflects the value set for this device.
        showRequiredOneLightModal = SetupModel.getInstance().shouldShowLightRequiredModal();
    }

    /**
     * When editing an existing line, listens to model updates, maps each update to the current
     * spaces, and emits each space's line list. It finds the line with mCurrentLine's guid and
     * re-applies that line's lights to both fixture lists. observeOn comes before map, so the
     * mapping runs on the main thread too.
     */
    private void subscribeModelObserverIfExistingLine() {
        if (mExistingLine != null) {
            // live updates for the fixture list
            NoonModelService.getInstance().getNoonModelObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(model -> ModelUtils.getCurrentSpaces())
                    .flatMap(spaces -> Observable.fromIterable(spaces).map(space -> {
                        return space.getLines();
                    }))
                    .subscribe(new Observer<List<NoonLine>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            mModelSubscription = d;
                        }

                        @Override
                        public void onNext(List<NoonLine> lines) {
                            // Lists that arrive after the subscription has been disposed are
                            // ignored.
                            if (mModelSubscription == null || mModelSubscription.isDisposed()) {
                                return;
                            }

                            // Most spaces hold no line with this guid; their lists are skipped,
                            // and only the matching line's lights refresh the grid.
                            NoonLine remoteLine = CollectionsKt.firstOrNull(lines, line -> Objects.equals(line.getGuid(), mCurrentLine.getGuid()));
                            if (remoteLine != null) {
                                List<NoonLight> remoteLights = remoteLine.getLights();

                                runOnUiThread(() -> {
                                    updateFixturesWithExistingLights(remoteLights);
                                    mFixtureAdapter.updateFixturesWithExistingList(remoteLights);
                                    mFixtureAdapter.notifyDataSetChanged();
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Picks the grid's list: a dimmable base gets the light-only list from FixtureType, and
     * otherwise the full list, with fans and other devices, is shown. The adapter and grid are
     * then attached, and lights already on the line are preselected.
     */
    private void setupLine() {
        List<Fixture> fixtureList = FixtureType.getListOfAllFixtures();
        List<Fixture> lightFixtureList = FixtureType.getListOfLightFixtures();

        Logger.Companion.d(TAG, "setupLine: baseDimmable = " + baseDimmable + "   isSativa = " + isSativa);
        if ((isSativa && baseDimmable) || (baseDimmable)) {
            fixtureList = lightFixtureList;
        }

        Logger.Companion.d(TAG, "setupLine: fixtureList = " + fixtureList.size());
        mFixtureAdapter = new FixtureAdapter(fixtureList);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, COLUMNS);
        // Headers take the whole row of COLUMNS cells and items take one, so two fixture cells sit
        // side by side under each header.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mFixtureAdapter.getItemViewType(position)) {
                    case ITEM_VIEW_TYPE_ITEM:
                        return 1;
                    case ITEM_VIEW_TYPE_HEADER:
                        return 2;
                    default:
                        return -1;
                }
            }
        });
        mFixtureGrid.setLayoutManager(gridLayoutManager);
        mFixtureGrid.setAdapter(mFixtureAdapter);

        // When editing an existing line, the room's line index is set to 0, so onBackPressed will
        // not step back a line or pop a request list. Its lights are marked selected in both
        // fixture lists before the button is labelled Save.
        if (mExistingLine != null) {
            mLines = new ArrayList<>();
            mLines.add(mExistingLine);
            mCurrentRoom.setCurrentLineIndex(0);

            // fill the existing lights in the UI
            List<NoonLight> existingLights = mExistingLine.getLights();
            if (existingLights != null && existingLights.size() > 0) {
                mFixtureAdapter.updateFixturesWithExistingList(existingLights);
                updateFixturesWithExistingLights(existingLights);
            }

            mDoneButton.setText(R.string.setup_fixture_button_text_save);

        } else {
            mDoneButton.setText(R.string.setup_fixture_next_button_next);

        }

        // When editing a room, the lights of the line init chose are also preselected, even when
        // no line was passed as a parcelable.
        if (SetupModel.getInstance().isEditingExistingRoom()) {
            if (mCurrentLine != null && mCurrentLine.getLights() != null &&  mCurrentLine.getLights().size() > 0) {
                mFixtureAdapter.updateFixturesWithExistingList(mCurrentLine.getLights());
                updateFixturesWithExistingLights(mCurrentLine.getLights());
            }
        }
    }

    /**
     * Marks as selected each entry of mFixtures whose fixture id equals some light's fixture type,
     * and copies that light's bulb quantity into it. It never deselects, so entries with no
     * matching light keep their earlier state. If two lights share a type, the later light's
     * quantity stays. Every light must carry a non-null fixture type, since equals is called on
     * it.
     */
    final void updateFixturesWithExistingLights(List<NoonLight> existingLights) {
        Logger.Companion.d(TAG, "updateFixturesWithExistingLights");
        for (Fixture fixture : mFixtures) {
            Logger.Companion.d(TAG, "updateFixturesWithExistingLights: fixture selected ? = " + fixture.getIsSelected());
            for (NoonLight light: existingLights) {
                if (light.getFixtureType().equals(fixture.getFixtureId())) {
                    Logger.Companion.d(TAG, "updateFixturesWithExistingLights: selected! setting to true = " + fixture.getFixtureType());
                    fixture.setBulbCount(light.getBulbQuantity());
                    fixture.setIsSelected(true);
                }
            }
        }
    }

    /**
     * Gate for the Next button: with no cell selected in the adapter's list it shows the limit
     * dialog, and otherwise it goes on to the light-required check and then to creating lights.
     */
    public void nextClicked(View view) {
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");

        // For example, a fresh room with nothing tapped yields 0 here, so only the message dialog
        // appears and no request is built.
        if (mFixtureAdapter.getNumSelectedLights() == 0) {
            mDialog = DialogUtils.showMessageDialog(this,
                    R.string.setup_fixture_dialog_limit_title, R.string.setup_fixture_dialog_limit_msg);
            mDoneButton.setEnabled(true);
            return;
        }

        // Fan and light counts come from the line's stored lights, not from the cells picked on
        // this screen.
        fanCount = ModelUtilsKt.getNumberOfFans(mCurrentLine);
        lightCount = ModelUtilsKt.getNumberOfLights(mCurrentLine);

        // The modal appears when it is wanted and the stored line has fans but no lights; its
        // confirm action calls createLights itself, so this path returns without creating.
        if (showRequiredOneLightModal && fanCount > 0 && (lightCount == 0)) {
            showRequiredOneLightModal = false;
            SetupModel.getInstance().setShowLightRequiredModal(false);
            showLightRequiredModalError();
            return;
        }

        // A null line can't take lights, so the setup-failed dialog is shown instead of sending
        // requests.
        if (mCurrentLine == null) {
            showSetupErrorNoLights();
        } else {
            createLights();
        }
    }

    /**
     * The request list is pushed first because kushCreateAllLights builds the request it sends
     * from everything on the room's stack.
     */
    private void createLights() {
        addLightsToStack();
        mWaitDialog = DialogUtils.showProgressDialog(this, R.string.setup_fixture_setup_lights_progress_message);

        kushCreateAllLights();

    }

    private void addLightsToStack() {
        Logger.Companion.d(TAG, "addLightsToStack()");
        // Builds and pushes the request list for the current selection.
        addKushCreateLightsToStack();
    }

    /**
     * Builds the create-light requests for the selected fixtures and pushes them onto the room's stack.
     */
    private void addKushCreateLightsToStack() {
        // Each call pushes one list. onBackPressed or a failed create pops the top one, and a
        // successful delete or completeFixtureSetup replaces the stack with an empty one.
        List<NoonCreateLightRequest> createLightsRequest = generateKushCreateLightsRequestList();
        mCurrentRoom.getCreateLightStack().push(createLightsRequest);
    }

    /**
     * Generates a NoonCreateLightRequest for every selected fixture and updates the line's
     * remote controllable flag depending on the fixture kind.
     */
    private List<NoonCreateLightRequest> generateKushCreateLightsRequestList() {
        // Builds one request per selected entry of mFixtures, in list order; unselected entries
        // add nothing, so an empty selection gives an empty list.
        List<NoonCreateLightRequest> createLightsRequest = new ArrayList<>();

        for (Fixture fixture : mFixtures) {
            if (fixture.getIsSelected()) {
                // Each selected fixture also triggers its own alterLine call through
                // updateLineRemoteControllable, so three selected fixtures send three
                // remote-controllable updates, and the local flag ends with whichever reply is
                // handled last.
                NoonCreateLightRequest request = new NoonCreateLightRequest();

                Logger.Companion.d(TAG, "generateKushCreateLightsRequestList: selected fixture = " + fixture.getFixtureType());

                // special case if user has selected other non light devices
                if (fixture.getFixtureId().equalsIgnoreCase("otherNonLight")) {
                    // Other non-light devices make the line not remote controllable and use a
                    // non-dimmable bulb type.
                    updateLineRemoteControllable(false);
                    request.setBulbType("nonDimmable");

                } else if (fixture.getFixtureId().equalsIgnoreCase("ceilingFan")
                        || fixture.getFixtureId().equalsIgnoreCase("exhaustFan")) {
                    // Fans keep the line remote controllable but always use a non-dimmable bulb
                    // type.
                    updateLineRemoteControllable(true);
                    request.setBulbType("nonDimmable");

                } else {
                    // normal lights

                    if (!baseDimmable) {
                        // A normal light is non-dimmable only when the base isn't dimmable; on a
                        // dimmable base no bulb type is set in the request.
                        request.setBulbType("nonDimmable");
                        updateLineRemoteControllable(true);
                    } else {
                        updateLineRemoteControllable(true);
                    }
                }

                // A device serial starting with "E3" on a base whose serial starts with "B3"
                // forces a non-dimmable bulb type, whatever the fixture and whatever was set
                // above.
                if (device != null && device.getSerial() != null && device.getSerial().startsWith("E3")) {
                    if (device.getBase() != null && device.getBase().getSerial() != null && device.getBase().getSerial().startsWith("B3")) {
                        request.setBulbType("nonDimmable");
                    }
                }

                // Each request names the target line, the fixture id and the chosen bulb count.
                request.setLine(lineGuid);
                request.setFixtureType(fixture.getFixtureId());
                request.setBulbQuantity(fixture.getBulbCount());
                createLightsRequest.add(request);
            }
        }

        Logger.Companion.d(TAG, "generateKushCreateLightsRequestList: " + createLightsRequest);
        return createLightsRequest;
    }

    /**
     * Collects the stacked create-light requests and passes them to KushHelper responsible for sending
     * the API call. Stores the resulting List<NoonLight> in the model
     */
    private void kushCreateAllLights() {
        // Next stays disabled until the failure handler, onResume or a later screen makes it
        // usable again.
        mDoneButton.setEnabled(false);
        List<NoonCreateLightRequest> requestList = new ArrayList<>();
        // The stack is copied before it is flattened, and a Stack iterates from bottom to top. For
        // example, stacked lists [A, B] then [C] give the single request list [A, B, C].
        List<List<NoonCreateLightRequest>> createLightsRequestList = new ArrayList<>(mCurrentRoom.getCreateLightStack());
        for (List<NoonCreateLightRequest> item : createLightsRequestList) {
            requestList.addAll(item);
        }

        Logger.Companion.d(TAG,"kushCreateAllLights");

        // The line's light list must be non-null here. Old lights are deleted one call each, and
        // the create call below is sent without waiting for those deletes.
        List<NoonLight> currentLights = mCurrentLine.getLights();
        if (currentLights.size() > 0) {
            // we already have lights - delete them before creating the new ones
            for (NoonLight light : currentLights) {
                Logger.Companion.d(TAG, "kushCreateAllLights: deleting light = " + light);
                KushHelper.getInstance().deleteLight(light.getGuid(), new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // A successful delete removes the light from the local model and
                            // empties the room's stack. The request list already sent is not
                            // affected.
                            NoonModelService.getInstance().deleteLight(mCurrentSpace.getGuid(), mCurrentLine.getGuid(), light.getGuid());
                            Logger.Companion.d(TAG, "onResponse: deleted light");
                            mCurrentRoom.setCreateLightStack(new Stack<>());
                            if (!SetupModel.getInstance().isEditingExistingRoom()) {
                                // For a new room, the name is cleared so that, if this reply comes
                                // before the create reply, updateLineNamesAndProceed renames the
                                // line from the selected fixtures.
                                mCurrentLine.setDisplayName(null);
                            }

                            Logger.Companion.d(TAG, "kushCreateAllLights: after deleting all lights " + mCurrentLine.getLights());
                            Logger.Companion.d(TAG, "kushCreateAllLights: line = " + mCurrentLine);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.Companion.e(TAG, "onFailure: unable to delete light.");
                    }
                });
            }
        }

        KushHelper.getInstance().createLights(requestList, new Callback<List<NoonCreateLightResponse>>() {
            @Override
            public void onResponse(Call<List<NoonCreateLightResponse>> call, Response<List<NoonCreateLightResponse>> response) {
                // On success, each response becomes a NoonLight with its guid, bulb type, quantity
                // and fixture type. These replace the line's lights both in the model service and
                // on mCurrentLine.
                if (response.isSuccessful()) {
                    Logger.Companion.d(TAG, "onResponse: success");
                    List<NoonCreateLightResponse> responses = response.body();
                    ArrayList<NoonLight> lights = new ArrayList<>();

                    for (NoonCreateLightResponse resp : responses) {
                        NoonLight light = new NoonLight();
                        light.setGuid(resp.getGuid());
                        light.setBulbType(resp.getBulbType());
                        light.setBulbQuantity(resp.getBulbQuantity());
                        light.setFixtureType(resp.getFixtureType());
                        lights.add(light);
                    }

                    NoonModelService.getInstance().createLights(mCurrentSpace.getGuid(), mCurrentLine.getGuid(), lights);
                    mCurrentLine.setLights(lights);

                    // A non-dimmable base also marks the line itself as non-dimmable.
                    if (!baseDimmable) {
                        mCurrentLine.setBulbType("nonDimmable");
                    }
                }
                // Setup goes on to naming for any HTTP reply, successful or not; only a transport
                // failure goes to the branch below.
                runOnUiThread(() -> updateLineNamesAndProceed());
            }

            @Override
            public void onFailure(Call<List<NoonCreateLightResponse>> call, Throwable t) {
                // Drops the list this attempt pushed, so that pressing Next again does not send it
                // a second time.
                if (!mCurrentRoom.getCreateLightStack().isEmpty()) {
                    mCurrentRoom.getCreateLightStack().pop();
                }
                runOnUiThread(() -> {
                    hideProgressDialog();
                    mDialog = DialogUtils.showMessageDialog(IdentifyFixturesActivity.this,
                            R.string.setup_fixture_create_lights_error_title, R.string.setup_fixture_create_lights_error_msg);
                    // Both clickable and enabled are restored so the user can press Next again
                    // after the error dialog.
                    mDoneButton.setClickable(true);
                    mDoneButton.setEnabled(true);
                });
            }
        });
    }

    /**
     * Called from the create reply via runOnUiThread, so it runs on the main thread.
     */
    @MainThread
    final void updateLineNamesAndProceed() {
        // The latch is counted down at once when the line already has a name. Otherwise the rename
        // reply, whatever its outcome, counts it down and then runs completeFixtureSetup.
        CountDownLatch countDownLatch = new CountDownLatch(1);

        // A line that already has a name goes straight on to the next screen; the rename call is
        // made only when the name is null or empty.
        if (mCurrentLine.getDisplayName() != null && !mCurrentLine.getDisplayName().isEmpty()){
            countDownLatch.countDown();
        } else {
            Logger.Companion.e(TAG, "is not multiway, update line name");
            updateLineNameKushAlterLine(countDownLatch);
            // The rename reply is delivered on this (main) thread, so awaiting it here would block
            // it for good: the reply counts the latch down and goes on to completeFixtureSetup.
            return;
        }

        completeFixtureSetup();
    }

    /**
     * Derives the line name from the selected entries of mFixtures, in list order. An
     * otherNonLight entry sets "Other Devices", and any later selected entry replaces it with its
     * own type name. For example, [pendant, otherNonLight] gives "Other Devices", while
     * [otherNonLight, pendant] gives the pendant's localized name.
     */
    private void updateLineNameKushAlterLine(CountDownLatch countDownLatch) {
        for (Fixture fixture : mFixtures) {
            if (fixture.getIsSelected()) {
                if (fixture.getFixtureType().getFixtureId().equals("otherNonLight")) {
                    mSelectedFixture = "Other Devices";
                } else if (!mSelectedFixture.equalsIgnoreCase("Other Devices")){
                    // the last selected fixture in the list names the line
                    mSelectedFixture = getResources().getString(fixture.getFixtureType().getNameResId());
                } else {
                    // After "Other Devices" has been set, a later selected light fixture still
                    // overwrites it with its own localized name.
                    mSelectedFixture = getResources().getString(fixture.getFixtureType().getNameResId());
                }

                Logger.Companion.d(TAG, "updateLineNameKushAlterLine: selected fixture = " + mSelectedFixture);
            }
        }

        FixtureType.getFixtureTypeEnum(mSelectedFixture);

        NoonAlterLineRequest request = new NoonAlterLineRequest();
        Logger.Companion.d(TAG, "updateLineNameKushAlterLine: lineDisplayName " + mSelectedFixture);
        request.setDisplayName(mSelectedFixture);
        // The rename targets lineGuid. On success both the model service and mCurrentLine get the
        // new name. Success or failure, the latch is counted down and completeFixtureSetup runs on
        // the UI thread.
        KushHelper.getInstance().alterLine(lineGuid, request, new Callback<NoonAlterLineResponse>() {
            @Override
            public void onResponse(Call<NoonAlterLineResponse> call, Response<NoonAlterLineResponse> response) {
                if (response.isSuccessful()) {
                    Logger.Companion.d(TAG, "onResponse: successfully able to update line name.");
                    NoonModelService.getInstance().alterLineDisplayName(lineGuid, request.getDisplayName());
                    mCurrentLine.setDisplayName(mSelectedFixture);
                }
                countDownLatch.countDown();
                runOnUiThread(() -> completeFixtureSetup());
            }

            @Override
            public void onFailure(Call<NoonAlterLineResponse> call, Throwable t) {
                Logger.Companion.e(TAG, "onFailure: unable to update line name: " + t.getMessage());
                countDownLatch.countDown();
                runOnUiThread(() -> completeFixtureSetup());
            }
        });
    }

    /**
     * Chooses the next screen. Editing an existing room with a known bulb type returns to the
     * origin. A line named "Other Devices" or a non-dimmable base goes to the device summary. Any
     * other line goes to the sampling intro.
     */
    private void completeFixtureSetup() {
        mDoneButton.setClickable(true);
        hideProgressDialog();

        Logger.Companion.d(TAG, "completeFixtureSetup: line " + mCurrentLine.getBulbType());

        // mSelectedFixture is still "" on a first pass when the line already had a name, so in
        // that case the "Other Devices" branch is not taken.
        if (SetupModel.getInstance().isEditingExistingRoom() && mCurrentLine.getBulbType() != null) {
            goBackToOrigin();
        } else if (mSelectedFixture.equalsIgnoreCase("Other Devices")) {
            Logger.Companion.d(TAG, "completeFixtureSetup: Skipping current sampling altogether");
            startAddDevicesSummary();
        } else if (!baseDimmable) {
            startAddDevicesSummary();
        } else {
            startCurrentSamplingIntro();
        }

        // Runs after the startActivity and finish calls above, which don't stop this method, so
        // the next line starts with an empty request stack.
        mCurrentRoom.setCreateLightStack(new Stack<>());
    }

    private void startAddDevicesSummary() {
        // Opens the device summary and closes this screen, skipping current sampling.
        Intent intent = new Intent(this, AddDevicesSummaryActivity.class);
        startActivity(intent);
        finish();
    }

    private void startCurrentSamplingIntro() {
        // Opens the sampling intro for lineGuid. CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance on the stack, and finishAffinity then closes this activity and the ones below
        // it in the task that share its affinity.
        Intent intent = new Intent(this, CurrentSamplingIntroActivity.class);
        intent.putExtra("EXTRA_LINE_GUID", lineGuid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finishAffinity();
    }

    private void goBackToOrigin() {
        // Only when an origin class is recorded does it clear the editing flag and close this
        // task's activities; otherwise the screen stays open with its progress dialog already
        // hidden.
        if (SetupModel.getInstance().getOriginActivityClass() != null) {
            SetupModel.getInstance().setEditingExistingRoom(false);
            finishAffinity();
        }
    }

    @MainThread
    final void hideProgressDialog() {
        // Dismissal is posted to the UI thread so the reply callbacks can call it. A dismiss that
        // throws IllegalArgumentException, as for a dialog whose window is gone, is logged, and
        // the field is cleared in finally either way.
        runOnUiThread(() -> {
            if (mWaitDialog != null) {
                try {
                    mWaitDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Logger.Companion.e(TAG, "Unable to dismiss dialog since activity was paused.");
                } finally {
                    mWaitDialog = null;
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Stepping back from line index n > 0 moves to n - 1 and drops the top request list that
        // this line pushed; at index 0 the stack is left as it is.
        int lineIndex = mCurrentRoom.getCurrentLineIndex();
        if (lineIndex > 0) {
            lineIndex--;
            mCurrentRoom.setCurrentLineIndex(lineIndex);

            if (!mCurrentRoom.getCreateLightStack().isEmpty()) {
                mCurrentRoom.getCreateLightStack().pop();
            }
        }

        // The activity is finished after super, and the reverse slide transition is played on
        // exit.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /**
     * Shows the new count, then scales the view to 1.25 when adding or 0.75 when removing over 100
     * ms, and back to 1 over another 100 ms.
     */
    private void updateCounter(TextView countView, int bulbCount, boolean isAdd) {
        countView.setText(String.valueOf(bulbCount));
        float scale = isAdd ? 0.25f : -0.25f;
        countView.animate().scaleX(1 + scale).scaleY(1 + scale).setDuration(100).withEndAction(() -> countView.animate().scaleX(1).scaleY(1).setDuration(100).start()).start();
    }

    private void updateLineRemoteControllable(boolean isRemoteControllable) {
        final NoonAlterLineRequest request = new NoonAlterLineRequest();
        request.setRemoteControllable(isRemoteControllable);

        // The guid is null when there is no current line, and the alter request is still sent with
        // it.
        final String lineGuidToUpdate = mCurrentLine != null ? mCurrentLine.getGuid() : null;

        KushHelper.getInstance().alterLine(lineGuidToUpdate, request, new Callback<NoonAlterLineResponse>() {
            @Override
            public void onResponse(@NonNull Call<NoonAlterLineResponse> call, @NonNull Response<NoonAlterLineResponse> response) {
                // The reply writes the flag into both the model service and mCurrentLine; the
                // local line keeps the value from the reply handled last.
                if (mCurrentLine != null) {
                    NoonModelService.getInstance().alterLine(mCurrentLine.getGuid(), null, isRemoteControllable, null, null, null, null, null);
                    mCurrentLine.setRemoteControllable(isRemoteControllable);
                    Logger.Companion.d(TAG, "onResponse: updated line to remoteControllable = " + isRemoteControllable);
                }
            }

            @Override
            public void onFailure(Call<NoonAlterLineResponse> call, Throwable t) {
                Logger.Companion.e(TAG, "onFailure: unable to set remote controllable on line: " + t.getMessage());
            }
        });
    }

    /**
     * Warns that the space needs a light; confirming clears the SetupModel flag and goes on to
     * createLights, so the warning never blocks creation.
     */
    private void showLightRequiredModalError() {
        Logger.Companion.d(TAG, "showLightRequiredModalError");
        DialogUtils.showMessageDialog(this,"Heads Up!",
                getString(R.string.setup_fixture_setup_required_light_in_space_msg),R.drawable.dialog_warning, () -> {
                    SetupModel.getInstance().setShowLightRequiredModal(false);
                    createLights();
                });

    }

    /**
     * Shown when there is no line; confirming only clears the light-required flag, and nothing is
     * retried.
     */
    private void showSetupErrorNoLights() {
        Logger.Companion.d(TAG, "showSetupErrorNoLights");
        DialogUtils.showMessageDialog(this,"Heads Up!",
                "Setup Failed. Factory reset your devices and try again."
                ,R.drawable.dialog_warning, () -> {
                    SetupModel.getInstance().setShowLightRequiredModal(false);
                });
    }


    /**
     * Counts lights whose fixture type is ceilingFan, exhaustFan or otherNonLight, ignoring case,
     * into fanCount and sets isFanSelected. Lights without a fixture type are skipped, and plain
     * lights are not counted here.
     */
    private void checkForLightsAndFans() {
        if (mCurrentLine != null && mCurrentLine.getLights() != null && mCurrentLine.getLights().size() > 0) {
            for (NoonLight light : mCurrentLine.getLights()) {
                if (light.getFixtureType() != null) {

                    if (light.getFixtureType().equalsIgnoreCase("ceilingFan") || light.getFixtureType().equalsIgnoreCase("exhaustFan")) {
                        isFanSelected = true;
                        fanCount++;
                    } else if (light.getFixtureType().equalsIgnoreCase("otherNonLight")) {
                        isFanSelected = true;
                        fanCount++;
                    }
                }
            }
        }
    }




    /**
     * Adapter over the list chosen in setupLine. Adapter positions equal list indices, header rows
     * included, and tapping a cell opens the fixture dialog whose listeners change selection in
     * this list and in mFixtures.
     */
    class FixtureAdapter extends RecyclerView.Adapter<FixtureAdapter.FixtureViewHolder> {

        /**
         * Adapter's own fixture list: the light-only list or the full list, depending on the base.
         */
        List<Fixture> mFixtureList;


        public FixtureAdapter(List<Fixture> fixtureList) {
            mFixtureList = fixtureList;
        }

        @Override
        public FixtureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Headers and cells share FixtureViewHolder, and onBindViewHolder only touches the
            // name view on header rows.
            if (viewType == ITEM_VIEW_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_item_fixture_header, parent, false);

                return new FixtureViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_item_fixture_type, parent, false);

                return new FixtureViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(FixtureViewHolder holder, int position) {
            // Header rows are Fixture entries too; their type gives the header text.
            final Fixture fixture = mFixtureList.get(position);

            final int typeNameResId = fixture.getFixtureType().getNameResId();
            holder.mFixtureName.setText(typeNameResId);

            // If it's a header there won't be an icon or count
            if (isHeader(position)) return;

            final int iconResId = fixture.getFixtureType().getDrawableResId();
            holder.mFixtureIcon.setImageResource(iconResId);

            // A selected cell shows its bulb count in place of the icon, on the selected circle
            // background.
            if (fixture.getIsSelected()) {
                holder.mFixtureCount.setVisibility(View.VISIBLE);
                holder.mFixtureIcon.setVisibility(View.INVISIBLE);
                holder.mItemBackground.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.setup_fixture_circle_background_selected));

                holder.mFixtureCount.setText(String.valueOf(fixture.getBulbCount()));

                // The reveal plays once per selection: the flag is set here so later rebinds skip
                // it, and the save listener clears it so the reveal plays again after a save.
                if (!fixture.isAnimated()) {
                    fixture.setAnimated(true);
                    // The 150 ms delay lets the cell be laid out before its size is read.
                    mHandler.postDelayed(() -> {
                        int cx = (holder.mItemBackground.getRight() - holder.mItemBackground.getLeft()) / 2;
                        int cy = (holder.mItemBackground.getBottom() - holder.mItemBackground.getTop()) / 2;
                        int dx = holder.mItemBackground.getWidth() / 2;
                        int dy = holder.mItemBackground.getHeight() / 2;
                        // Radius is half the diagonal, so the circle covers the corners. For
                        // example, a 200x100 cell gives dx 100 and dy 50, so the radius is (int)
                        // sqrt(12500) = 111.
                        int radius = (int) Math.sqrt(dx * dx + dy * dy);
                        // A detached cell has no parent and gets no reveal; any failure of the
                        // reveal is logged and ignored.
                        if (holder.mItemBackground.getParent() != null) {
                            try {
                                ViewAnimationUtils.createCircularReveal(holder.mItemBackground,
                                        cx, cy, 0f, radius)
                                        .setDuration(600)
                                        .start();
                            } catch (Exception ex) {
                                Logger.Companion.e(TAG, "Bummer... fancy animation failed... anyone care?");
                            }
                        }
                    }, 150);
                }
            } else {
                holder.mItemBackground.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.setup_fixture_circle_background_unselected));
                holder.mFixtureCount.setVisibility(View.INVISIBLE);
                holder.mFixtureIcon.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(view -> {
                // The grid's enabled state acts as a lock so only one dialog opens at a time; the
                // dismiss listener below unlocks it.
                if (!mFixtureGrid.isEnabled()) return;

                mFixtureGrid.setEnabled(false);
                Rect displayRectangle = new Rect();
                Window window = IdentifyFixturesActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialog_fixture_setup, null);
                // Dialog size is at least 90% of the visible width and 80% of the visible height.
                // For example, a 1080x1920 frame gives 972x1536.
                dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
                dialogView.setMinimumHeight((int) (displayRectangle.height() * 0.8f));
                Dialog dialog = new AlertDialog.Builder(IdentifyFixturesActivity.this).setView(dialogView).create();
                if(dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
                }
                dialog.setOnDismissListener(dialogInterface -> mFixtureGrid.setEnabled(true));
                dialog.show();
                Logger.Companion.d(TAG, "onClick: " + holder.mFixtureName.getText());

                // These branches only log; the mixing rule is enforced in setupFixtureModal.
                if (isFanSelected) {
                    Logger.Companion.d(TAG, "onClick: do not allow for lights selection");
                } else if (isLightSelected) {
                    //do not allow for fan selection
                    Logger.Companion.d(TAG, "onClick: do not allow for fan selection");
                }

                // getAdapterPosition is read at tap time, so the dialog targets the cell's current
                // position.
                setupFixtureModal(dialog, dialogView, holder.getAdapterPosition());
            });

            // Run on every bind, so the Next button's fade follows the selection.
            updateButtonState();
        }

        /**
         * Next is faded to 0.3 alpha with no selection and restored to full alpha otherwise; only
         * its look changes, and nextClicked still checks the count itself.
         */
        void updateButtonState() {
            if (getNumSelectedLights() > 0) {
                mDoneButton.animate().alpha(1.0f).setDuration(250).start();
            } else {
                mDoneButton.animate().alpha(0.3f).setDuration(250).start();
            }
        }

        @Override
        public int getItemCount() {
            return mFixtureList.size();
        }

        /**
         * Counts selected entries in the adapter's list; this is the count nextClicked tests for
         * zero.
         */
        public int getNumSelectedLights() {
            int numLights = 0;
            for (Fixture fixture : mFixtureList) {
                if (fixture.getIsSelected()) {
                    numLights++;
                }
            }
            return numLights;
        }

        /**
         * Rows 0, 7, 12, 16 and 19 are headers for either list, so these positions span a full row
         * and show no icon or count.
         */
        private boolean isHeader(int position) {
            if (baseDimmable) {
                return position == 0 || position == 7 || position == 12 || position == 16 || position == 19; // header positions
            }
            return position == 0 || position == 7 || position == 12 || position == 16 || position == 19; // header positions
            // todo for now show the same header. begs the question whether or not we should separate fans and lights.
        }

        @Override
        public int getItemViewType(int position) {
            return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
        }


        /**
         * Decides whether the tapped cell may be set. Positions above 15 count as fans and
         * positions below 16 as lights. A fan is refused when the line has lights and no fan flag,
         * and a light is refused when fans exist and no light flag; the open dialog is dismissed
         * before the warning. For example, lightCount 2 with isFanSelected false and a tap on
         * position 17 shows the fan error.
         */
        private void setupFixtureModal(Dialog dialog, View dialogView, int position) {
            // lighting fixtures end at index 15 which is "Other Non-Lights"
            Fixture fixture = mFixtures.get(position);

            Logger.Companion.d(TAG, "setupFixtureModal: " + position);

            // this is a fan selection but the line already has lights, show an error and quit
            // prematurely
            if (!isFanSelected && lightCount > 0 && position > 15) {
                Logger.Companion.d(TAG, "setupFixtureModal: now showing error modal");
                dialog.dismiss();
                setupFixtureFanErrorModalError();

                // this is a lights selection but user has already selected a fan, show error and
                // quit prematurely
            } else if (!isLightSelected && fanCount > 0 && position < 16) {
                Logger.Companion.d(TAG, "setupFixtureModal: now showing error modal");
                dialog.dismiss();
                setupFixtureLightsErrorModalError();

            } else {
                setupNormalFixtureModal(dialog, dialogView, position);
            }
        }

        /**
         * Warning that a light can't be added to a line that already has a fan.
         */
        private void setupFixtureLightsErrorModalError() {
            Logger.Companion.d(TAG, "setupFixtureErrorModalError");
            DialogUtils.showMessageDialog(IdentifyFixturesActivity.this,"Heads Up!",
                    getString(R.string.setup_fixture_setup_add_light_on_fan_line) , R.drawable.dialog_warning, null);
        }

        /**
         * Warning that a fan can't be added to a line that already has lights.
         */
        private void setupFixtureFanErrorModalError() {
            Logger.Companion.d(TAG, "setupFixtureErrorModalError");
            DialogUtils.showMessageDialog(IdentifyFixturesActivity.this,"Heads Up!",
                    getString(R.string.setup_fixture_setup_add_fan_on_light_line) , R.drawable.dialog_warning, null);
        }

        /**
         * Fills the dialog header from the fixture type, then picks a mode. otherNonLight gets its
         * own two-step handler, a selected fixture gets Save and Remove, and an unselected one
         * gets Save and Cancel. Plus and minus are wired in every mode.
         */
        private void setupNormalFixtureModal(Dialog dialog, View dialogView, int position) {

            View plusButton = dialogView.findViewById(R.id.plus);
            View minusButton = dialogView.findViewById(R.id.minus);
            ViewGroup root = dialogView.findViewById(R.id.root);
            TextView counterView = dialogView.findViewById(R.id.counter);
            Button actionButton = dialogView.findViewById(R.id.done_button);
            Button cancelButton = dialogView.findViewById(R.id.cancel_button);
            View counterContainer = dialogView.findViewById(R.id.counter_container);
            View descriptionContainer = dialogView.findViewById(R.id.description_container);
            Fixture fixture = mFixtureList.get(position);
            TextView fixtureName = dialogView.findViewById(R.id.fixture_title);
            ImageView fixtureImage = dialogView.findViewById(R.id.fixture_image);
            TextView fixtureDescription = dialogView.findViewById(R.id.fixture_description);
            fixtureName.setText(fixture.getFixtureType().getNameResId());
            fixtureImage.setImageResource(fixture.getFixtureType().getDrawableResId());
            fixtureDescription.setText(fixture.getFixtureType().getDescriptionResId());
            TextView fixtureHowManyText = dialogView.findViewById(R.id.fixture_how_many);
            fixtureHowManyText.setText(fixture.getFixtureType().getFixtureCountStringResId());

            if(fixture.getFixtureType().getFixtureId().equalsIgnoreCase("otherNonLight")) {
                otherDevicesModalHandler(dialog, dialogView, position);

            // already selected: offer save or remove
            } else if (fixture.getIsSelected()) {
                // For an already-selected fixture, the counter is shown at its stored bulb count.
                counterContainer.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                fixtureHowManyText.setVisibility(View.VISIBLE);
                fixtureImage.setVisibility(View.INVISIBLE);
                descriptionContainer.setVisibility(View.INVISIBLE);
                cancelButton.setTranslationY(0f);
                counterView.setText(String.valueOf(fixture.getBulbCount()));
                actionButton.setText(R.string.setup_fixture_button_text_save);
                cancelButton.setText(R.string.setup_fixture_button_text_remove);
                actionButton.setOnClickListener(setFixtureCountListener(dialog, counterView, position));
                cancelButton.setOnClickListener(setFixtureRemoveButtonListener(dialog, position, fixture));

            }  else {
                // For a new selection, the counter is shown right away and the image and
                // description are hidden.
                counterContainer.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                fixtureHowManyText.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.setup_fixture_button_text_save);
                cancelButton.setText(R.string.setup_fixture_button_text_cancel);

                fixtureImage.setVisibility(View.INVISIBLE);
                descriptionContainer.setVisibility(View.INVISIBLE);
                fixtureDescription.setVisibility(View.INVISIBLE);
                cancelButton.setOnClickListener(setFixtureCancelButtonListener(dialog, position));
                actionButton.setOnClickListener(setFixtureCountListener(dialog, counterView, position));
            }
            plusButton.setOnClickListener(setFixturePlusButtonListener(counterView));
            minusButton.setOnClickListener(setFixtureMinusButtonListener(counterView));
        }

        //specifically handles the other device modal.
        private void otherDevicesModalHandler(Dialog dialog, View dialogView, int position){

            View plusButton = dialogView.findViewById(R.id.plus);
            View minusButton = dialogView.findViewById(R.id.minus);
            ViewGroup root = dialogView.findViewById(R.id.root);
            TextView counterView = dialogView.findViewById(R.id.counter);
            Button actionButton = dialogView.findViewById(R.id.done_button);
            Button cancelButton = dialogView.findViewById(R.id.cancel_button);
            View counterContainer = dialogView.findViewById(R.id.counter_container);
            View descriptionContainer = dialogView.findViewById(R.id.description_container);
            Fixture fixture = mFixtureList.get(position);
            TextView fixtureName = dialogView.findViewById(R.id.fixture_title);
            ImageView fixtureImage = dialogView.findViewById(R.id.fixture_image);
            TextView fixtureDescription = dialogView.findViewById(R.id.fixture_description);
            fixtureName.setText(fixture.getFixtureType().getNameResId());
            fixtureImage.setImageResource(fixture.getFixtureType().getDrawableResId());
            fixtureDescription.setText(fixture.getFixtureType().getDescriptionResId());
            TextView fixtureHowManyText = dialogView.findViewById(R.id.fixture_how_many);
            fixtureHowManyText.setText(fixture.getFixtureType().getFixtureCountStringResId());

            if (!fixture.getIsSelected()) {
                fixtureImage.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                descriptionContainer.setVisibility(View.VISIBLE);

                counterContainer.setVisibility(View.INVISIBLE);
                fixtureHowManyText.setVisibility(View.INVISIBLE);
                counterView.setText(String.valueOf(fixture.getBulbCount()));
                actionButton.setText(R.string.setup_fixture_button_text_next);
                cancelButton.setText(R.string.setup_fixture_button_text_cancel);
                cancelButton.setOnClickListener(setFixtureCancelButtonListener(dialog, position));
                actionButton.setOnClickListener(view -> {
                    // Animates the visibility changes below inside the dialog's root view.
                    TransitionManager.beginDelayedTransition(root);
                    counterContainer.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    fixtureHowManyText.setVisibility(View.VISIBLE);
                    fixtureImage.setVisibility(View.INVISIBLE);
                    descriptionContainer.setVisibility(View.INVISIBLE);
                    actionButton.setText(R.string.setup_fixture_button_text_save);
                    actionButton.setOnClickListener(setFixtureCountListener(dialog, counterView, position));
                    cancelButton.setOnClickListener(setFixtureCancelButtonListener(dialog, position));
                });
            } else if (fixture.getFixtureType().getFixtureId().equalsIgnoreCase("otherNonLight") &&
                    fixture.getIsSelected()) {

                // For a selected entry, the counter starts from its stored count and the cancel
                // button becomes Remove.
                counterContainer.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                fixtureHowManyText.setVisibility(View.VISIBLE);

                fixtureImage.setVisibility(View.INVISIBLE);
                descriptionContainer.setVisibility(View.INVISIBLE);
                cancelButton.setTranslationY(0f);
                counterView.setText(String.valueOf(fixture.getBulbCount()));
                actionButton.setText(R.string.setup_fixture_button_text_save);
                cancelButton.setText(R.string.setup_fixture_button_text_remove);

                cancelButton.setOnClickListener(setFixtureRemoveButtonListener(dialog, position, fixture));
                actionButton.setOnClickListener(setFixtureCountListener(dialog, counterView, position));
            }



            plusButton.setOnClickListener(setFixturePlusButtonListener(counterView));
            minusButton.setOnClickListener(setFixtureMinusButtonListener(counterView));
        }


        /**
         * Save reads the counter, then stores the count and selection in mFixtures and in the
         * adapter's list. With a 15-entry adapter list, position 14 maps to index 15 of mFixtures,
         * and any other position maps to the same index. For example, saving 3 at position 14
         * selects mFixtures[15] with 3 bulbs.
         */
        private View.OnClickListener setFixtureCountListener(Dialog dialog, TextView counterView, int position) {
            return view -> {
                int bulbCount = Integer.valueOf(counterView.getText().toString());
                Fixture fixture = mFixtureList.get(position);

                if (mFixtureList.size() == 15) {
                    Logger.Companion.d(TAG, "setFixtureCountListener: fixture " + fixture.getFixtureType());
                    if (position == 14) {
                        mFixtures.get(15).setBulbCount(bulbCount);
                        mFixtures.get(15).setIsSelected(true);
                    } else {
                        mFixtures.get(position).setBulbCount(bulbCount);
                        mFixtures.get(position).setIsSelected(true);
                    }
                } else {
                    mFixtures.get(position).setBulbCount(bulbCount);
                    mFixtures.get(position).setIsSelected(true);
                }

                fixture.setBulbCount(bulbCount);
                // The counter bounce plays only when the adapter entry wasn't selected yet.
                if (!fixture.getIsSelected()) {
                    fixture.setIsSelected(true);
                    mFixtureList.get(position).setIsSelected(true);
                    updateCounter(counterView, Integer.valueOf(counterView.getText().toString()), true);
                }

                // Positions above 15 count toward fans and the rest toward lights; after the
                // increment, the matching flag is set from the new count.
                if (position > 15) {
                    fanCount++;
                    if (fanCount == 0) isFanSelected = false;
                    else isFanSelected = true;

                } else {
                    lightCount++;
                    if (lightCount == 0) isLightSelected = false;
                    else isLightSelected = true;
                }

                // Clears the animated flag so the circular reveal plays when the cell is rebound.
                fixture.setAnimated(false);
                mFixtureAdapter.notifyItemChanged(position);
                mFixtureAdapter.notifyDataSetChanged();
                dialog.dismiss();
                updateButtonState();
            };
        }

        /**
         * Cancel clears the fan or light flag for the matching side and closes the dialog; the
         * selection and counts are left unchanged.
         */
        private View.OnClickListener setFixtureCancelButtonListener(Dialog dialog, int position) {
            return view -> {

                if (isLightSelected && (position < 16)) {
                    //turn off lights
                    Logger.Companion.d(TAG, "setFixtureCountListener: isLightsSelected = false");
                    isLightSelected = false;
                } else if (isFanSelected && (position > 15)){
                    //turn off fans
                    Logger.Companion.d(TAG, "setFixtureCountListener: isFanSelected = false");
                    isFanSelected = false;
                }
                dialog.dismiss();
            };
        }

        /**
         * Remove lowers the fan or light count by position and clears the flag at zero. It then
         * resets the bulb count to 1 and deselects the entry in both lists, using the same index
         * 14 to 15 mapping for a 15-entry list.
         */
        private View.OnClickListener setFixtureRemoveButtonListener(Dialog dialog, int position, Fixture fixture) {
            return view -> {
                fixture.getBulbCount();
                if (position > 15) {
                    fanCount--;
                    if (fanCount == 0) isFanSelected = false;
                    Logger.Companion.d(TAG, "onClick: count " + fanCount + " selected " + isFanSelected);

                } else {
                    lightCount--;
                    if (lightCount == 0) isLightSelected = false;
                    Logger.Companion.d(TAG, "onClick: count " + lightCount + " selected " + isLightSelected);
                }

                // The count goes back to 1, the counter's lowest value, so reopening the fixture
                // starts there.
                fixture.setBulbCount(1);
                fixture.setIsSelected(false);
                mFixtures.get(position).setIsSelected(false);
                mFixtureList.get(position).setIsSelected(false);

                if (mFixtureList.size() == 15) {
                    if (position == 14) {
                        mFixtures.get(15).setBulbCount(1);
                        mFixtures.get(15).setIsSelected(false);
                    } else {
                        mFixtures.get(position).setBulbCount(1);
                        mFixtures.get(position).setIsSelected(false);
                    }
                } else {
                    mFixtures.get(position).setBulbCount(1);
                    mFixtures.get(position).setIsSelected(false);
                }

                mFixtureAdapter.notifyItemChanged(position);
                mFixtureAdapter.notifyDataSetChanged();
                dialog.dismiss();
                updateButtonState();
            };
        }

        private View.OnClickListener setFixturePlusButtonListener(TextView counterView) {
            return view -> {
                // Caps the count at 99; at 99 the counter still bounces but keeps its value.
                int count = Integer.valueOf(counterView.getText().toString());
                if (count < 99) {
                    count += 1;
                }

                updateCounter(counterView, count, true);
                updateButtonState();
            };
        }

        private View.OnClickListener setFixtureMinusButtonListener(TextView counterView) {
            return view -> {
                // Keeps the count at least 1; at 1 the counter still bounces but keeps its value.
                int count = Integer.valueOf(counterView.getText().toString());
                if (count > 1) {
                    count -= 1;
                }
                updateCounter(counterView, count, false);
            };
        }



        /**
         * Holds the cell views; header rows share this holder even though onBindViewHolder uses
         * only the name there.
         */
        class FixtureViewHolder extends RecyclerView.ViewHolder {
            TextView mFixtureName;

            TextView mFixtureCount;

            ViewGroup mItemBackground;

            AppCompatImageView mFixtureIcon;

            FixtureViewHolder(View view) {
                super(view);
                mFixtureName = view.findViewById(R.id.fixture_name);
                mFixtureCount = view.findViewById(R.id.fixture_count);
                mItemBackground = view.findViewById(R.id.item_background);
                mFixtureIcon = view.findViewById(R.id.fixture_image);
            }

        }

        /**
         * Same matching as updateFixturesWithExistingLights, but applied to the adapter's list. It
         * only marks entries selected and copies quantities, and never deselects.
         */
        public void updateFixturesWithExistingList(List<NoonLight> existingLights) {
            for (Fixture fixture : mFixtureList) {
                Logger.Companion.d(TAG, "updateFixturesWithExistingLights: fixture selected ? = " + fixture.getIsSelected());
                for (NoonLight light : existingLights) {
                    if (light.getFixtureType().equals(fixture.getFixtureId())) {
                        Logger.Companion.d(TAG, "updateFixturesWithExistingLights: selected! setting to true = " + fixture.getFixtureType());
                        fixture.setBulbCount(light.getBulbQuantity());
                        fixture.setIsSelected(true);
                    }
                }
            }
        }
    }


}
