/*
 * Drives the setup step where a user reviews the lighting scenes of the room being set up. The
 * user can swipe between them, toggle lights, open a scene for tuning and finish. onCreate
 * resolves mSpace for the setup model's current room. If the space has no scenes it asks the
 * server for default scenes and waits on a MatchingGuidsHelper. Otherwise it builds the pager at
 * once and activates the everyday scene. After that, a Viper change stream and a NoonModel stream
 * keep mSpace, the pager and the light visuals in sync, and PageChangeListener sends a setScene
 * request for each page the user selects. donePressed disposes both subscriptions, clears the room
 * and finishes the task.
 */
package co.evbedex.alaska.oobe;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.BackgroundWholeHomeSceneService;
import co.evbedex.alaska.home.IncompleteUtils;
import co.evbedex.alaska.home.NoonPageIndicator;
import co.evbedex.alaska.home.PulseRing;
import co.evbedex.alaska.home.SceneActivity;
import co.evbedex.alaska.home.SceneAdapter;
import co.evbedex.alaska.home.SceneViewPager;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.kush.filters.NoonChangeFilter;
import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonCreateSceneResponse;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonField;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSetupEventRequest;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.settings.RoomSettingsActivity;
import co.evbedex.alaska.telemetry.SetupEvent;
import co.evbedex.alaska.telemetry.TelemetryUtils;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.LocoColor;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.MatchingGuidsHelper;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.SceneIcon;
import co.evbedex.alaska.utils.SimpleCallback;
import co.evbedex.alaska.utils.Tag;

import com.google.gson.internal.LinkedTreeMap;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements MatchingGuidsHelper.Callback so the helper can report a match, a timeout or a
 * listening error for the room's scene guids.
 */
public class ReviewScenesActivity extends OobeBaseActivity implements MatchingGuidsHelper.Callback {

    static final String TAG = Tag.make(ReviewScenesActivity.class);

    /**
     * Gap in pixels between pager pages, passed to setPageMargin in onCreate.
     */
    private static final int VIEWPAGER_MARGIN_PIXELS = 150;
    /**
     * Timeout handed to MatchingGuidsHelper when it is created in onCreate for a room that has no
     * scenes yet.
     */
    private static final long SETTLE_SCENE_GUID_TIMEOUT_DURATION = 120000;

    /**
     * Disposable of the NoonModel subscription. It is set in onSubscribe and checked in onNext to
     * drop late emissions. It is disposed on pause, before each resubscribe and in donePressed.
     */
    private Disposable mModelSubscription;

    /**
     * Last activated scene.
     */
    NoonScene mLastActiveScene;

    /**
     * Page change.
     */
    PageChangeListener mPageChangeListener;

    /**
     * Scene adapter.
     */
    SceneAdapter mSceneAdapter;

    /**
     * Name.
     */
    TextView mSceneName;

    /**
     * Description.
     */
    TextView mSceneDescription;

    /**
     * Root view.
     */
    ViewGroup mRoot;

    /**
     * Handler.
     */
    Handler mHandler = new Handler();

    /**
     * All the scenes.
     */
    SceneViewPager mScenePager;

    /**
     * Current space.
     */
    NoonSpace mSpace;

    /**
     * Indicator Widget.
     */
    NoonPageIndicator mIndicator;

    /**
     * Tune scene button.
     */
    View mTuneScene;

    /**
     * Done button.
     */
    View mDoneButton;

    /**
     * Pulse ring.
     */
    PulseRing mPulseRing;

    /**
     * Current room in the setup model.
     */
    Room mCurrentRoom;

    /**
     * Disposable of the Viper change subscription, which only onCreate starts. The model observer
     * checks it: while it is live, the first model emission with allowed scenes disposes it and
     * activates the everyday scene. Once it is disposed, model emissions only resync the pager to
     * the active scene.
     */
    Disposable mSceneChangeSubscription;

    /**
     * Created only when the space has no scenes on entry. showTimeoutDialog and its retry action
     * restart its listening.
     */
    private MatchingGuidsHelper mMatchingScenesGuidHelper;

    /**
     * Holds whichever dialog is showing: the scene-creation progress dialog, or the service error
     * dialog in release builds.
     */
    Dialog mDialog;

    /**
     * Result codes compared against resultCode, not requestCode, in onActivityResult after
     * SceneActivity returns.
     */
    private static final int MANUAL_MEERKAT_STOPSCAN= 4;
    private static final int MANUAL_KUSH_SETSCENES = 8;


    /**
     * @param scene Noon scene to base properties on.
     */
    private void updateUX(NoonScene scene) {
        // The description is chosen by icon group. OTHER, DINNER, BEDROOM, OFFICE and COOKING
        // share the open-plan blurb, HIGH gets the bright blurb, MEDIUM everyday and LOW relax.
        // Any other icon, such as EVERYDAY2, falls to default and gets an empty description.
        mSceneName.setText(scene.getName());
        // The scene's icon value is mapped to a SceneIcon, which supplies the pulse-ring drawable
        // and selects the blurb below.
        SceneIcon icon = SceneIcon.get(scene.getIcon());
        mPulseRing.setImageDrawable((icon.getPulseRing().getDrawable(this)));
        switch (icon) {
            case OTHER:
            case DINNER:
            case BEDROOM:
            case OFFICE:
            case COOKING:
                mSceneDescription.setText(R.string.scene_preview_blurb_open_plan);
                break;
            case HIGH:
                mSceneDescription.setText(R.string.scene_preview_blurb_bright);
                break;
            case MEDIUM:
                mSceneDescription.setText(R.string.scene_preview_blurb_everyday);
                break;
            case LOW:
                mSceneDescription.setText(R.string.scene_preview_blurb_relax);
                break;
            default:
                mSceneDescription.setText("");
            break;

        }
    }

    /**
     * This should be called only when the indexes actually line up, e.g. when the position changes with respect to mSpace.getScenes().
     */
    private void updateUX(int position) {
        // findSceneWithIndex falls back to ModelUtils.getScene for an out-of-range index. The
        // indicator is still moved to the raw position, unlike the NoonScene overload, which
        // leaves the indicator alone.
        NoonScene scene = findSceneWithIndex(position);
        mSceneName.setText(scene.getName());
        mIndicator.setCurrentItem(position);
        SceneIcon icon = SceneIcon.get(scene.getIcon());
        mPulseRing.setImageDrawable((icon.getPulseRing().getDrawable(this)));
        switch (icon) {
            case OTHER:
            case DINNER:
            case BEDROOM:
            case OFFICE:
            case COOKING:
                mSceneDescription.setText(R.string.scene_preview_blurb_open_plan);
                break;
            case HIGH:
                mSceneDescription.setText(R.string.scene_preview_blurb_bright);
                break;
            case MEDIUM:
                mSceneDescription.setText(R.string.scene_preview_blurb_everyday);
                break;
            case LOW:
                mSceneDescription.setText(R.string.scene_preview_blurb_relax);
                break;
            default:
                mSceneDescription.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the right-to-left slide applies as this screen opens.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_scenes);

        mScenePager = findViewById(R.id.scene_pager);
        mIndicator = findViewById(R.id.indicator);
        mRoot = findViewById(R.id.root);
        mDoneButton = findViewById(R.id.nextButton);
        mSceneName = findViewById(R.id.scene_name);
        mSceneDescription = findViewById(R.id.scene_description);
        mTuneScene = findViewById(R.id.tune_scene);
        mPulseRing = findViewById(R.id.pulse_ring);

        setHeaderTitle(R.string.room_finished);
        subscribeToViperMsg();

        // Resets the setup model's current line and sets its adding-director flag before the
        // current room is read.
        SetupModel.getInstance().setCurrentLine(null);
        SetupModel.getInstance().setAddingDirector(true);

        mCurrentRoom = SetupModel.getInstance().getCurrentRoom();

        // The room uuid doubles as the space guid. The general lookup is tried first and the
        // current structure second, and onResume and onPageSelected repeat the same lookup order.
        mSpace = ModelUtils.findSpace(mCurrentRoom.getUuid());
        if (mSpace==null) {
            mSpace = ModelUtils.findSpaceInCurrentStructure(mCurrentRoom.getUuid());
        }
        // The indicator starts with the standard scene count. updateList later resets it to the
        // size of the night-light-filtered list.
        mIndicator.setCount(ModelUtils.getStandardSceneCount(mSpace));
        mIndicator.setFillColor(LocoColor.PRIMARY.getColor());

        // With no scenes, the helper starts listening before the create request, so guids that
        // arrive early are not missed. Its onGuidsMatch later dismisses the progress dialog that
        // createDefaultScene opens.
        if (mSpace.getScenes() == null || mSpace.getScenes().size() == 0) {
            mMatchingScenesGuidHelper = new MatchingGuidsHelper(this, mCurrentRoom.getUuid(), SETTLE_SCENE_GUID_TIMEOUT_DURATION);
            mMatchingScenesGuidHelper.startListening();
            createDefaultScene();
        } else {
            mSceneDescription.setVisibility(View.GONE);
            // onCreate runs on the main thread, so updateList's runOnUiThread body runs inline.
            // mSceneAdapter therefore exists before activateSceneOn reaches setLightOn.
            updateList();
            // Sends a lights-on setScene for the everyday scene, then shows the same index in the
            // pager.
            activateSceneOn(getInitialSceneIndex());
            mScenePager.setCurrentItem(getInitialSceneIndex());
        }

        mPulseRing.setLightsOn(true);

        mScenePager.setSpace(mSpace); // Must set space before scenes.
        mScenePager.setPulseHolder(mPulseRing);
        mScenePager.setPageMargin(VIEWPAGER_MARGIN_PIXELS);
        // Cross-fade transformer. Alpha is 1 minus |position| capped at 1, so a page at 0.5 is
        // half transparent and one at 1 or beyond is invisible. For pages at or right of centre,
        // the translation cancels the normal slide: width 1000 at position 0.3 gives -300, so the
        // incoming page fades in place. Pages leaving to the left still slide.
        mScenePager.setPageTransformer(true, (page, position) -> {
            page.setAlpha(1f - Math.min(1, Math.abs(position)));
            if (position >= 0) {
                page.setTranslationX(page.getWidth() * -position);
            }
        });
        mPageChangeListener = new PageChangeListener();
        mScenePager.addOnPageChangeListener(mPageChangeListener);

        final ReviewScenesActivity activity = this;
        // A tap finds the index of the space's active scene by case-insensitive guid and toggles
        // it. Lights on sends lights-off for that scene, and lights off or unknown sends
        // lights-on. If no scene matches, the tap does nothing.
        mScenePager.setOnClickListener(v -> {
            for (int count = 0; count < mSpace.getScenes().size(); count++) {
                if (mSpace.getScenes().get(count).getGuid().equalsIgnoreCase(mSpace.getActiveScene().getGuid())) {
                    if (mSpace.getLightsOn() != null && mSpace.getLightsOn()){
                        activateSceneOff(count);
                    }
                    else{
                        activateSceneOn(count);
                    }
                    break;
                }
            }
        });

        mTuneScene.setOnClickListener(v -> {
            // Disabled so repeated taps cannot stack SceneActivity instances; onResume enables it
            // again.
            mTuneScene.setEnabled(false);
            NoonScene scene = findSceneWithIndex(mScenePager.getCurrentItem());
            Intent intent = new Intent(activity, SceneActivity.class);
            intent.putExtra("extra_space_guid", mSpace.getGuid());
            intent.putExtra("extra_scene_guid", scene.getGuid());
            intent.putExtra("extra_from_review_scene", true);
            // Request code 0 is not checked on return; onActivityResult branches only on
            // resultCode.
            startActivityForResult(intent, 0);
        });

        enableHomeButton(false);

        // The Viper stream is subscribed only here. The model stream is also subscribed again from
        // onResume.
        subscribeViperObserver();
        subscribeToModelObserver();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the tune button that its click handler disabled before launching
        // SceneActivity.
        mTuneScene.setEnabled(true);
        // subscribeToModelObserver disposes any live subscription first. The onCreate and onResume
        // calls on first launch therefore leave a single subscription.
        subscribeToModelObserver();

        if (mSpace == null) {
            mSpace = ModelUtils.findSpace(mCurrentRoom.getUuid());
        }

        // Fall back to the current structure.
        if (mSpace == null) {
            mSpace = ModelUtils.findSpaceInCurrentStructure(mCurrentRoom.getUuid());
        }

        // Return early if scenes OTA did not happen.
        if (mSpace == null || mSpace.getScenes() == null || !ModelUtils.areScenesAllowedInSpace(mSpace)) {
            return;
        }

        // Finds the active scene by object equality and rebuilds the pager at its index. If no
        // scene equals it, the pager is left as is.
        for (int count = 0; count < mSpace.getScenes().size(); count++) {
            if (mSpace.getScenes().get(count).equals(mSpace.getActiveScene())) {
                updateList(count);
                return;
            }
        }
    }

    @Override
    public void onPause() {
        // Both streams are released while the screen is hidden. Only the model stream is
        // resubscribed in onResume.
        super.onPause();
        if (mSceneChangeSubscription != null && !mSceneChangeSubscription.isDisposed()) {
            mSceneChangeSubscription.dispose();
        }
        if (mModelSubscription != null && !mModelSubscription.isDisposed()) {
            mModelSubscription.dispose();
        }
    }

    /**
     * @param index Position of scene in either scene pager or scene adapter.
     * @return Scene object for that index.
     */
    private NoonScene findSceneWithIndex(int index) {
        SceneAdapter adapter = (SceneAdapter) mScenePager.getAdapter();
        List<NoonScene> scenes = mSpace.getScenes();
        // Any index outside 0..size-1 falls back to ModelUtils.getScene. With 4 scenes, -1 and 4
        // both take the fallback, and with an empty list every index does.
        if (index < 0 || index > scenes.size() - 1) {
            return ModelUtils.getScene(mSpace);
        } else {
            return scenes.get(index);
        }
    }

    /**
     * Create the default scenes, showing a progress dialog while they are created.
     */
    private void createDefaultScene() {
        Logger.Companion.d(TAG, "createDefaultScene");
        // This dialog is closed by onGuidsMatch through dismissProgressDialog, or by the failure
        // paths below.
        mDialog = DialogUtils.showProgressDialog(this, R.string.create_scenes_progress_message);
        KushHelper.getInstance().createDefaultScenes(mSpace.getGuid(), new Callback<ArrayList<NoonCreateSceneResponse>>() {
            @Override
            public void onResponse(Call<ArrayList<NoonCreateSceneResponse>> call, Response<ArrayList<NoonCreateSceneResponse>> response) {
                Logger.Companion.d(TAG, "Successfully created default scenes!");

                // Retrofit also calls onResponse for non-success HTTP statuses. In that case the
                // body can be null, and the pager is not built on this path.
                ArrayList<NoonCreateSceneResponse> serverScenes = response.body();
                NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure(ReviewScenesActivity.this);

                if (serverScenes != null) {
                    if (noonStructure != null) {
                        // The server responses are turned into NoonScene objects for this
                        // structure and space and replace the space's scene list. This is skipped
                        // when there is no current structure.
                        ArrayList<NoonScene> noonScenes = NoonModelService.getInstance().createScenes(noonStructure.getGuid(), mSpace.getGuid(), serverScenes);
                        mSpace.setScenes(noonScenes);
                    }
                    runOnUiThread(() -> {
                        mSceneAdapter = new SceneAdapter(ReviewScenesActivity.this);
                        mSceneAdapter.setHomeView(false);
                        mSceneAdapter.setSpace(mSpace);
                        mSceneAdapter.setScenes(mSpace.getScenes(), true, false);
                        mSceneAdapter.notifyDataSetChanged();

                        // Computed after the scenes are set so the search for the everyday icon
                        // sees the new list.
                        int initialSceneIndex = getInitialSceneIndex();

                        // Now set up actual Scenes list upon populating the scenes.
                        mScenePager.setAdapter(mSceneAdapter);
                        mScenePager.setSpace(mSpace);
                        mScenePager.setScenes(mSpace.getScenes(), true, false);
                        mScenePager.setCurrentItem(initialSceneIndex);

                        // The adapter reports the current light state as toggleLightsOn, so true
                        // sends the scene with lights off and false with lights on.
                        mSceneAdapter.setListener((space, noonScene, toggleLightsOn, retarget) -> activateScene(noonScene, !toggleLightsOn));
                        // Records the initial scene as active in the local model only. No setScene
                        // request is sent on this path.
                        NoonModelService.getInstance().alterSpaceActiveScene(mSpace.getGuid(), mSpace.getScenes().get(initialSceneIndex).getGuid());
                    });

                    final List<NoonSpace> spaces = NoonModelService.getInstance().getCurrentStructure().getSpaces();
                    IncompleteUtils.validateSpaces(spaces);
                }

                // Runs whether or not the body was null, so a whole-home scene attempt follows
                // every successful HTTP exchange.
                createDefaultWholeHomeScenes();
            }

            @Override
            public void onFailure(Call<ArrayList<NoonCreateSceneResponse>> call, Throwable t) {
                Logger.Companion.e(TAG, "Failed to create default scenes! Maybe...");
                // Failure telemetry is sent before the retry or error dialog, so it is reported
                // even if the user then backs out.
                sendSetupEventTelemetryData(new SetupEvent.Operation.Download(), new SetupEvent.Status.Failure(), new SetupEvent.EventType.Scenes());

                // Debug builds try to recover by refetching the model and looking the room up
                // again. Release builds show a service error whose action goes back, which runs
                // donePressed.
                if (BuildUtils.isDebug()) {
                    KushHelper.getInstance().fetchModel(new Callback<NoonModel>() {
                        @Override
                        public void onResponse(@NotNull Call<NoonModel> call, @NotNull Response<NoonModel> response) {
                            mSpace = ModelUtils.findSpaceInCurrentStructure(mCurrentRoom.getUuid());
                            runOnUiThread(() -> {
                                mDialog.dismiss();

                                // A null space after the refetch means the room is still unknown,
                                // so the user is offered a retry through the timeout dialog.
                                if (mSpace == null) {
                                    showTimeoutDialog();
                                } else {
                                    dismissProgressDialog();
                                    updateList();
                                    List<NoonScene> scenes = mSpace.getScenes();
                                    if (scenes != null && scenes.size() > 0) {
                                        mScenePager.setCurrentItem(getInitialSceneIndex());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(@NotNull Call<NoonModel> call, @NotNull Throwable t) {
                            runOnUiThread(() -> {
                                mDialog.dismiss();
                                showTimeoutDialog();
                            });
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        mDialog.dismiss();
                        mDialog = DialogUtils.showServiceErrorDialog(ReviewScenesActivity.this, () -> ReviewScenesActivity.this.onBackPressed());
                    });
                }
            }
        });
    }

    final void createDefaultWholeHomeScenes() {
        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure(this);
        // Skips when there is no structure or it already has two or more scenes. For example, a
        // structure with one scene or a null scene list starts the background service.
        if (noonStructure == null || (noonStructure.getScenes() != null && noonStructure.getScenes().size() >= 2)) {
            return;
        }

        Intent sceneIntent = new Intent(this, BackgroundWholeHomeSceneService.class);
        startService(sceneIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For this result code the last scene this screen sent is sent again with lights on. The
        // local model is updated once the response arrives. Nothing is sent if no scene was
        // activated yet.
        if (resultCode == MANUAL_KUSH_SETSCENES){
            if (mLastActiveScene != null && mLastActiveScene.getGuid() != null) {
                KushHelper.getInstance().setScene(mSpace.getGuid(), mLastActiveScene.getGuid(), true, new SimpleCallback<ResponseBody>("") {
                    @Override
                    public void onResponse(@Nullable Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                        super.onResponse(call, response);
                        NoonModelService.getInstance().alterLightsOn(mSpace.getGuid(), true);
                        NoonModelService.getInstance().alterSpaceActiveScene(mSpace.getGuid(), mLastActiveScene.getGuid());
                    }
                });
            }
        }
        else if (resultCode == MANUAL_MEERKAT_STOPSCAN){
            // For this result code the returned active-scene guid is turned into an index of
            // mSpace's scenes, and the pager is rebuilt there. Without an intent nothing changes.
            if (data != null){
                String guid = data.getStringExtra("key_active_scene_guid");
                int sceneIndex = ModelUtils.findSceneIndex(guid, mSpace);
                updateList(sceneIndex);
            }
        }
    }

    /* Subscribe to viper messages. */
    private void subscribeViperObserver() {
        // Only changes that touch activeScene, lightsOn or scenesAllowed pass the filter. Delivery
        // is moved to the main thread, so the UI calls below run there.
        KushHelper.getInstance().getViperObservable()
                .filter(new NoonChangeFilter(true, "activeScene", "lightsOn", "scenesAllowed"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NoonChange>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mSceneChangeSubscription = d;
                    }

                    @Override
                    public void onNext(NoonChange change) {
                        // Guards against emissions already queued on the main thread when the
                        // subscription was disposed.
                        if (mSceneChangeSubscription != null && mSceneChangeSubscription.isDisposed()) {
                            return;
                        }
                        Logger.Companion.d(TAG, "onNext guid: " + change.getGuid() + " tid: " + change.getTid());
                        List<NoonField> fields = change.getFields();
                        for (NoonField field : fields) {
                            Logger.Companion.d(TAG, "onNext:    name: " + field.getName() + " value: " + field.getValue());
                            if (field.getName().equalsIgnoreCase("activeScene")) {

                                try {
                                    // The value is expected as a Gson LinkedTreeMap holding a guid
                                    // entry. Any failure to read it falls into the catch below.
                                    LinkedTreeMap<String, String> map = (LinkedTreeMap<String, String>) field.getValue();
                                    String sceneGuid = map.get("guid");
                                    Logger.Companion.d(TAG, "scene guid: " + sceneGuid);

                                    if (mSpace != null) {
                                        Logger.Companion.d(TAG, "onNext: SetupModel space guid = " + SetupModel.getInstance().getCurrentRoom().getUuid());
                                        String spaceGuid = SetupModel.getInstance().getCurrentRoom().getUuid();
                                        // Acts only while mSpace is the space of the room being
                                        // set up. Changes for other spaces are ignored.
                                        if (mSpace.getGuid().equals(spaceGuid)) {
                                            List<NoonScene> scenes = mSpace.getScenes();
                                            for (int i = 0; i < scenes.size(); i++) {
                                                NoonScene scene = scenes.get(i);
                                                String activeScene = scene.getGuid();
                                                if (activeScene.equalsIgnoreCase(sceneGuid)) {
                                                    int sceneIndex = i;
                                                    runOnUiThread(() -> {
                                                        // The flag is cleared around setCurrentItem so
                                                        // onPageSelected refreshes the labels but sends no
                                                        // setScene back for a change that came from the
                                                        // stream. It is true again once the call returns.
                                                        mPageChangeListener.activateScene = false;
                                                        mScenePager.setCurrentItem(sceneIndex, true);
                                                        mPageChangeListener.activateScene = true;
                                                    });
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                    Logger.Companion.e(TAG, "Unexpected field value from Viper - expected String");
                                }
                            }
                            if (field.getName().equalsIgnoreCase("lightsOn")) {
                                try {
                                    Boolean lightsOn = (Boolean) field.getValue();
                                    Logger.Companion.d(TAG, "onNext: lightsOn = " + lightsOn);
                                    // Light updates are posted through mHandler, so they run after
                                    // the current emission has been handled.
                                    if (!lightsOn) {
                                        mHandler.post(() -> setLightOff());
                                    } else {
                                        mHandler.post(() -> setLightOn());
                                    }
                                } catch (ClassCastException e) {
                                    Logger.Companion.e(TAG, "Unexpected field value from Viper - expected Boolean");
                                }
                            }
                            if (field.getName().equalsIgnoreCase("scenesAllowed")) {
                                try {
                                    // Only a true value acts. mSpace is reloaded when it is
                                    // missing or has no devices. Then the first device whose type
                                    // matches "sativa" is marked scenes-allowed in the model, and
                                    // the everyday scene is activated once.
                                    boolean scenesAllowed = (boolean) field.getValue();
                                    if (scenesAllowed) {
                                        if (mSpace == null || mSpace.getDevices() == null || mSpace.getDevices().size() == 0) {
                                            mSpace = ModelUtils.findSpaceInCurrentStructure(mCurrentRoom.getUuid());
                                        }
                                        if (mSpace != null && mSpace.getDevices() != null) {
                                            List<NoonDevice> devices = mSpace.getDevices();
                                            for (NoonDevice d : devices) {
                                                if (d.getType() != null && d.getType().equalsIgnoreCase("sativa")) {
                                                    NoonModelService.getInstance().alterDeviceScenesAllowed(NoonModelService.getInstance().getCurrentStructure().getGuid(), mSpace.getGuid(), d.getGuid(), true);
                                                    activateSceneOn(getInitialSceneIndex());
                                                    break;
                                                }
                                            }
                                        } else {
                                            Logger.Companion.e(TAG, "onNext: Scenes allowed, but space was null.");
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.Companion.e(TAG, "onNext: Unexpected value from viper");
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.Companion.e(TAG, "onError: " + e);
                    }

                    @Override
                    public void onComplete() {
                        Logger.Companion.d(TAG, "Complete");
                    }
                });

    }

    /* Subscribe to model changes. */
    private void subscribeToModelObserver() {
        // Disposing first keeps at most one model subscription alive across repeated onResume
        // calls.
        if (mModelSubscription != null && !mModelSubscription.isDisposed()) {
            mModelSubscription.dispose();
        }
        NoonModelService.getInstance().getNoonModelObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NoonModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                mModelSubscription = d;
            }

            @Override
            public void onNext(NoonModel model) {
                // Drops emissions after disposal or once donePressed has nulled mSpace.
                if (mModelSubscription == null || mModelSubscription.isDisposed() || mSpace == null || mSpace.getGuid() == null) {
                    return;
                }

                // mSpace is replaced by the space with the same guid from the emitted model. If
                // that model lacks the space, the old object is kept and nothing else happens.
                NoonSpace space = ModelUtils.findSpace(mSpace.getGuid(), model);

                // Keep the current space unless it is found in the new model.
                if (space != null) {
                    mSpace = space;
                } else {
                    return;
                }

                if (mSpace.getScenes() != null && ModelUtils.areScenesAllowedInSpace(mSpace)) {


                    // When the Viper stream is already disposed, the pager is moved to the active
                    // scene's index by object equality.
                    if (mSceneChangeSubscription == null || mSceneChangeSubscription.isDisposed()) {
                        for (int count = 0; count < mSpace.getScenes().size(); count++) {
                            if (mSpace.getScenes().get(count).equals(mSpace.getActiveScene())) {
                                updateList(count);
                                return;
                            }
                        }
                    } else {
                        // While the Viper stream is live, this emission disposes it and activates
                        // the everyday scene. For [LOW, HIGH, MEDIUM], indexes 0 and 1 each call
                        // activateSceneOn(2). At index 2 the scene is activated again, shown and
                        // the list rebuilt. With no MEDIUM or EVERYDAY2 scene, activateSceneOn(0)
                        // runs once per scene.
                        mSceneChangeSubscription.dispose();
                        for (int count = 0; count < mSpace.getScenes().size(); count++) {
                            SceneIcon icon = SceneIcon.get(mSpace.getScenes().get(count).getIcon());
                            Logger.Companion.d(TAG, "getInitialSceneIndex: icon = " + icon);
                            if (icon == SceneIcon.MEDIUM || icon == SceneIcon.EVERYDAY2) {
                                activateSceneOn(count);
                                mScenePager.setCurrentItem(count);
                                updateList(count);
                                return;
                            } else {
                                activateSceneOn(getInitialSceneIndex());

                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.Companion.e(TAG, "onError: ");
            }

            @Override
            public void onComplete() {
                Logger.Companion.d(TAG, "onComplete: ");
            }
        });
    }

    final void showTimeoutDialog() {
        // The listener is restarted before the dialog appears. The Yes action restarts it again
        // and retries createDefaultScene; No only closes the dialog.
        dismissProgressDialog();
        mMatchingScenesGuidHelper.startListening();
        runOnUiThread(() -> DialogUtils.showConfirmationDialog(ReviewScenesActivity.this,
                R.string.network_required_dialog_title,
                R.string.network_timeout_dialog_msg,
                0,
                android.R.string.yes,
                android.R.string.no,
                () -> {
                    mMatchingScenesGuidHelper.startListening();
                    createDefaultScene();
                }));
    }

    private void showErrorDialog() {
        dismissProgressDialog();
        // Closing the warning runs donePressed, which ends this room's setup instead of retrying.
        runOnUiThread(() -> DialogUtils.showMessageDialog(ReviewScenesActivity.this, R.string.modify_scene_failure_dialog_title,
                R.string.modify_scene_failure_dialog_msg, R.drawable.dialog_warning, () -> donePressed(mDoneButton)));
    }

    /**
     *  Build and display the list appropriately.
     */
    final void updateList() {
        Logger.Companion.d(TAG, "updateList");
        runOnUiThread(() -> {
            // The night-light scene is left out, so the pager and indicator can hold fewer pages
            // than mSpace.getScenes().
            final List<NoonScene> scenes = ModelUtils.filterNightLightOut(mSpace);

            // Listeners are removed during the rebuild so setCurrentItem does not send a setScene
            // through onPageSelected. They are added back after the adapter is in place.
            mScenePager.clearOnPageChangeListeners();
            mSceneAdapter = new SceneAdapter(ReviewScenesActivity.this);
            mSceneAdapter.setHomeView(false);
            mSceneAdapter.setSpace(mSpace);
            mSceneAdapter.setScenes(scenes, true, false);

            int initialSceneIndex = getInitialSceneIndex();

            // toggleLightsOn carries the current state: true turns the current page's scene off
            // and false turns it on.
            mSceneAdapter.setListener((space, scene, toggleLightsOn, retarget) -> {
                Logger.Companion.d(TAG, "updateList: lightsOn " + toggleLightsOn);
                if (toggleLightsOn) {
                    activateSceneOff(mScenePager.getCurrentItem());
                } else {
                    activateSceneOn(mScenePager.getCurrentItem());
                }
            });
            mIndicator.setCount(scenes.size());
            mScenePager.setAdapter(mSceneAdapter);
            mScenePager.setSpace(mSpace);
            mScenePager.setScenes(scenes, true, false);
            mScenePager.setCurrentItem(initialSceneIndex);
            mSceneAdapter.notifyDataSetChanged();
            mScenePager.addOnPageChangeListener(mPageChangeListener);
            // A null lightsOn is treated as off.
            if (mSpace.getLightsOn() != null && mSpace.getLightsOn()) {
                setLightOn();
            } else {
                setLightOff();
            }
        });
    }

    /**
     *  Build and display the list appropriately.
     */
    private void updateList(final int sceneIndex) {
        Logger.Companion.d(TAG, "updateList " + sceneIndex);
        runOnUiThread(() -> {
            // Unlike the no-argument overload, this one reuses the existing mSceneAdapter.
            // updateList() or the createDefaultScene path must therefore have created it first.
            final List<NoonScene> scenes = ModelUtils.filterNightLightOut(mSpace);
            mSceneAdapter.setSpace(mSpace);
            mSceneAdapter.setScenes(scenes, true, false);
            mIndicator.setCount(scenes.size());
            mScenePager.setSpace(mSpace);
            mScenePager.setScenes(scenes, true, false);
            // Listeners are cleared before moving the page so the move does not send a setScene.
            // mPageChangeListener is added back after the light visuals are set.
            mScenePager.clearOnPageChangeListeners();
            mScenePager.setCurrentItem(sceneIndex);
            // The scene is read from the unfiltered mSpace.getScenes() at the same index used for
            // the filtered pager list.
            NoonScene scene = mSpace.getScenes().get(sceneIndex);
            updateUX(scene);

            if (mSpace.getLightsOn() != null && mSpace.getLightsOn()) {
                setLightOn();
            } else {
                setLightOff();
            }
            mScenePager.addOnPageChangeListener(mPageChangeListener);
            mSceneAdapter.setListener((space, noonScene, toggleLightsOn, retarget) -> activateScene(noonScene, !toggleLightsOn));
            mSceneAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Sends a setScene for each page the user lands on. The activateScene flag lets the Viper
     * handler move pages without sending one.
     */
    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        boolean activateScene = true;

        private PageChangeListener() {}

        @Override
        public void onPageSelected(int position) {
            // The labels are updated from the scene list held before mSpace is refreshed below.
            NoonScene scene = mSpace.getScenes().get(position);
            updateUX(scene);
            // mSpace is replaced by a fresh lookup of the room, falling back to the current
            // structure. If neither finds it, mSpace becomes null and no scene is activated.
            mSpace = ModelUtils.findSpace(mCurrentRoom.getUuid());
            if (mSpace == null) {
                mSpace = ModelUtils.findSpaceInCurrentStructure(mCurrentRoom.getUuid());
            }
            // The light state carries over a swipe. Swiping while the lights are on sends the new
            // scene with lights on; swiping while they are off or unknown sends it with lights
            // off.
            if (mSpace!=null && activateScene) {
                Logger.Companion.d(TAG, "onPageSelected: sceneadapter = " + mSceneAdapter + " mSpace = " + mSpace.getLightsOn());
                if (mSpace.getLightsOn() != null && mSpace.getLightsOn()){
                    activateSceneOn(position);
                }
                else{
                    activateSceneOff(position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            switch (state) {
                // When the pager comes to rest, the pulse animation follows the adapter's light
                // state. Dragging always animates the pulse off, and settling leaves it alone.
                case ViewPager.SCROLL_STATE_IDLE:
                    Logger.Companion.d(TAG, "SCROLL_STATE_IDLE");
                    if (mSceneAdapter.getLightOn()) {
                        mPulseRing.pulseOnAnimate();
                    } else {
                        mPulseRing.pulseOffAnimate();
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    Logger.Companion.d(TAG, "SCROLL_STATE_DRAGGING");
                    mPulseRing.pulseOffAnimate();
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }
    }

    /**
     *  Updates everything in order to get the scene's done from review scenes to take affect.
     */
    public void setLightOn() {
        Logger.Companion.d(TAG, "setLightOn: lightsOn ");
        // The colors are set on every call, whatever the model state.
        mIndicator.setFillColor(LocoColor.PRIMARY.getColor());
        mSceneName.setTextColor(LocoColor.BLACK.getColor());
        // When the space already reports lights on, the ring and adapter are changed only if they
        // disagree, which avoids redundant redraws. Otherwise the local space is marked on and
        // both are forced on.
        if (mSpace.getLightsOn() != null && mSpace.getLightsOn()){
            if (!mPulseRing.isLightsOn()) {
                mPulseRing.setLightsOn(true, false);
                mPulseRing.update();
            }
            if (!mSceneAdapter.getLightOn()) {
                mSceneAdapter.setLightOn(true);
                mSceneAdapter.notifyDataSetChanged();
            }
        }
        else{
            mSpace.setLightsOn(true);
            mSceneAdapter.setLightOn(true);
            mPulseRing.setLightsOn(true, true);
            mSceneAdapter.notifyDataSetChanged();
            mPulseRing.update();
        }

    }

    /**
     *  Updates everything in order to get the scene's done from review scenes to take affect.
     */
    public void setLightOff() {
        Logger.Companion.d(TAG, "setLightOff: lightsOn ");
        // Mirrors setLightOn with secondary-font colors.
        mIndicator.setFillColor(LocoColor.SECONDARY_FONT.getColor());
        mSceneName.setTextColor(LocoColor.SECONDARY_FONT.getColor());

        // When the space already reports lights off, only views that disagree are changed. When
        // lightsOn is null or true, the adapter and ring are forced off but mSpace's lightsOn is
        // left as it is.
        if (mSpace.getLightsOn() != null && !mSpace.getLightsOn()){
            if (mPulseRing.isLightsOn()) {
                mPulseRing.setLightsOn(false, false);
                mPulseRing.update();
            }

            if (mSceneAdapter.getLightOn()) {
                mSceneAdapter.setLightOn(false);
                mSceneAdapter.notifyDataSetChanged();
            }
        }
        else {
            mSceneAdapter.setLightOn(false);
            mPulseRing.setLightsOn(false, false);
            mSceneAdapter.notifyDataSetChanged();
            mPulseRing.update();
        }
    }

    /**
     * Dismiss progress dialog.
     */
    final void dismissProgressDialog() {
        Logger.Companion.d(TAG, "dismissProgressDialog: ");
        // The dismiss is posted to the UI thread, so this is callable from network callbacks. It
        // does nothing when no dialog was ever shown.
        if (mDialog != null) {
            runOnUiThread(() -> mDialog.dismiss());
        }
    }


    @Override
    public void onBackPressed() {
        // Back is routed to the same path as the Done button, so leaving always clears the room
        // and finishes the task.
        donePressed(mDoneButton);
    }

    @Override
    public void onLongbackPressed() {
        onBackPressed();
    }

    /**
     * Finish out the activity chain.
     *
     * @param v Done button.
     */
    public void donePressed(View v) {
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");

        // When an existing room is being edited, RoomSettingsActivity is started with CLEAR_TOP
        // before the rest of the teardown, which runs in both cases.
        if (SetupModel.getInstance().isEditingExistingRoom()) {
            //  go to room settings if editing an exsisting room
            Intent roomSettingsIntent = new Intent(this, RoomSettingsActivity.class);
            roomSettingsIntent.putExtra("extra_space_guid", mSpace.getGuid());
            roomSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(roomSettingsIntent);
        }

        SetupModel.getInstance().clearCurrentRoom();
        if (mSceneChangeSubscription != null && !mSceneChangeSubscription.isDisposed()) {
            mSceneChangeSubscription.dispose();
        }
        mSceneChangeSubscription = null;
        if (mModelSubscription != null && !mModelSubscription.isDisposed()) {
            mModelSubscription.dispose();
        }
        mModelSubscription = null;
        // Nulling mSpace makes any pending setScene callbacks in this class return before they
        // touch the model.
        mSpace = null;
        finishAffinity();
    }

    /**
     *  Finds the everyday scene by its icon.
     * @return Initial scene index, or 0 if none matches.
     */
    public int getInitialSceneIndex() {
        // Returns the first index whose icon is MEDIUM or EVERYDAY2 in the unfiltered scene list.
        // For [LOW, HIGH, MEDIUM] it returns 2. With no match or a null mSpace it returns 0.
        if (mSpace!=null) {
            for (int count = 0; count < mSpace.getScenes().size(); count++) {
                SceneIcon icon = SceneIcon.get(mSpace.getScenes().get(count).getIcon());
                Logger.Companion.d(TAG, "getInitialSceneIndex: icon = " + icon);
                if (icon == SceneIcon.MEDIUM || icon == SceneIcon.EVERYDAY2) {
                    return count;
                }
            }
        }
        return 0;
    }


    /**
     * Shows the current scene and sets the list appropriately.
     * @param index Index of the scene.
     */
    public void activateSceneOn(final int index) {
        Logger.Companion.d(TAG, "activateSceneOn: sceneIndex = " + index + " lightsOn = true");
        // Refuses to act unless mSpace is the setup model's current room, comparing
        // case-insensitively.
        if (!mSpace.getGuid().equalsIgnoreCase(SetupModel.getInstance().getCurrentRoom().getUuid())) {
            Logger.Companion.e(TAG, "activateSceneOn: ERROR mSpace did not match current setup model space guid.");
            return;
        }

        // Return early if scenes OTA did not happen.
        if (!ModelUtils.areScenesAllowedInSpace(mSpace)) {
            Logger.Companion.e(TAG, "activateSceneOn: tried to activate scene on without scene OTA.");
            return;
        }

        // Only standard scenes are activated.
        if (index < ModelUtils.getStandardSceneCount(mSpace)) {
            mLastActiveScene = mSpace.getScenes().get(index);
            // The response updates the local model's lights and active scene. A failure is only
            // logged.
            KushHelper.getInstance().setScene(mSpace.getGuid(), mLastActiveScene.getGuid(), true, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Logger.Companion.d(TAG, "onResponse: Kush.setScene - setLightsOn: true");
                    if (mSpace == null) {
                        return;
                    }
                    NoonModelService.getInstance().alterLightsOn(mSpace.getGuid(), true);
                    NoonModelService.getInstance().alterSpaceActiveScene(mSpace.getGuid(), mLastActiveScene.getGuid());
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.Companion.e(TAG, "onFailure: ");
                }
            });
            // The UI switches to lights on right away, without waiting for the request to finish.
            setLightOn();
        }
        updateUX(index);
    }

    /**
     * Hide the current scene.
     * @param index Index of the scene.
     */
    public void activateSceneOff(final int index) {
        Logger.Companion.d(TAG, "activateSceneOff: sceneIndex = " + index + " lightsOn = false");
        // Same guards as activateSceneOn, so scenes for other spaces or without allowed scenes are
        // never sent.
        if (!mSpace.getGuid().equalsIgnoreCase(SetupModel.getInstance().getCurrentRoom().getUuid())) {
            Logger.Companion.e(TAG, "activateSceneOn: ERROR mSpace did not match current setup model space guid.");
            return;
        }

        // Return early if scenes OTA did not happen.
        if (!ModelUtils.areScenesAllowedInSpace(mSpace)) {
            Logger.Companion.e(TAG, "activateSceneOn: tried to activate scene off without scene OTA.");
            return;
        }

        // Only standard scenes are activated.
        if (index < ModelUtils.getStandardSceneCount(mSpace)) {
            mLastActiveScene = mSpace.getScenes().get(index);
            // Sends the scene with lights off. The model is updated on response, and the request
            // is skipped once donePressed has nulled mSpace.
            KushHelper.getInstance().setScene(mSpace.getGuid(), mLastActiveScene.getGuid(), false, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Logger.Companion.d(TAG, "onResponse: Kush.setScene - setLightsOn: false");
                    if (mSpace == null) {
                        return;
                    }
                    NoonModelService.getInstance().alterLightsOn(mSpace.getGuid(), false);
                    NoonModelService.getInstance().alterSpaceActiveScene(mSpace.getGuid(), mLastActiveScene.getGuid());
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.Companion.e(TAG, "onFailure: ");
                }
            });
            // The visuals switch to off immediately, ahead of the server reply.
            setLightOff();
        }
        updateUX(index);
    }

    /**
     * @param scene Scene to activate
     * @param lightsOn Light on/off state.
     */
    final void activateScene(NoonScene scene, boolean lightsOn) {
        // Unlike activateSceneOn and activateSceneOff, this path has no room-match, scenes-allowed
        // or standard-index checks. The adapter listeners use it to send the tapped scene
        // directly.
        mLastActiveScene = scene;
        KushHelper.getInstance().setScene(mSpace.getGuid(), scene.getGuid(), lightsOn, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.Companion.d(TAG, "onResponse: Kush.setScene - setLightsOn: true");
                if (mSpace == null) {
                    return;
                }
                NoonModelService.getInstance().alterLightsOn(mSpace.getGuid(), lightsOn);
                NoonModelService.getInstance().alterSpaceActiveScene(mSpace.getGuid(), mLastActiveScene.getGuid());

                // Labels refresh only after a response, posted through mHandler. The light visuals
                // below change at once.
                mHandler.post(() -> updateUX(mLastActiveScene));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.Companion.e(TAG, "onFailure: ");
            }
        });
        if (lightsOn) {
            setLightOn();
        } else{
            setLightOff();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGuidsMatch() {
        // Called when the room's scene guids are confirmed. It closes the progress dialog from
        // createDefaultScene and reports a successful download.
        Logger.Companion.d(TAG, "Expected and actual scene guids match!");

        dismissProgressDialog();
        sendSetupEventTelemetryData(new SetupEvent.Operation.Download(), new SetupEvent.Status.Success(), new SetupEvent.EventType.Scenes());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGuidsMatchTimeout() {
        // The progress dialog is closed first so the warning from showErrorDialog is not shown
        // behind it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        showErrorDialog();
        sendSetupEventTelemetryData(new SetupEvent.Operation.Download(), new SetupEvent.Status.Failure(), new SetupEvent.EventType.Scenes());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListeningToGuidsError() {
        // Handled the same way as a timeout: close the dialog, warn, report a failed download.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        showErrorDialog();
        sendSetupEventTelemetryData(new SetupEvent.Operation.Download(), new SetupEvent.Status.Failure(), new SetupEvent.EventType.Scenes());
    }

    final void sendSetupEventTelemetryData(SetupEvent.Operation operation, SetupEvent.Status status, SetupEvent.EventType eventType) {
        // Attaches the first device in the space whose isMaster is true. If mSpace, its devices or
        // such a device is missing, the event is sent with a null device. Each call sends exactly
        // one event.
        NoonDevice noonDevice = null;
        if (mSpace != null && mSpace.getDevices() != null) {
            List<NoonDevice> devices = mSpace.getDevices();
            for (NoonDevice device : devices) {
                if (device.isMaster() != null && device.isMaster()) {
                    noonDevice = device;
                    NoonSetupEventRequest body = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().getTransactionId(),
                            noonDevice,
                            operation,
                            status,
                            eventType,
                            null,
                            null);
                    KushHelper.getInstance().sendTelemetryData(body);
                    return;
                }
            }
        }
        NoonSetupEventRequest body = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().getTransactionId(),
                noonDevice,
                operation,
                status,
                eventType,
                null,
                null);
        KushHelper.getInstance().sendTelemetryData(body);
    }

    /**
     * Returns true when the adapter or pulse ring disagrees with the space's lightsOn value. It
     * also returns true when the active scene is a different object from mLastActiveScene, in
     * which case it adopts that scene as a side effect.
     */
    private boolean shouldUpdate() {
        boolean lightsOn = mSpace.getLightsOn();
        if (mSceneAdapter.getLightOn() != lightsOn) {
            return true;
        }
        if (mPulseRing.isLightsOn() != lightsOn) {
            return true;
        }
        if (mLastActiveScene != mSpace.getActiveScene()) {
            mLastActiveScene = mSpace.getActiveScene();
            return true;
        }
        return false;
    }
}
