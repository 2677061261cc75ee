/*
 * Shows the editable scenes of one space (night light filtered out) and lets the user open, add,
 * delete and reorder them, and switch a grid-view preference for the space. The list is rebuilt
 * from the shared model through a debounced observer, while edits go out through KushHelper
 * requests that also patch the local model. After a delete or reorder, MatchingGuidsHelper listens
 * until the server's guids match, and onGuidsMatch then queries the space and rewrites the
 * adapter, the baseline order and the model. Shared fields tie the steps together:
 * mInitialSceneGuidListOrder is the baseline that decides when the reorder snackbar shows,
 * vhPositionToRemoveAfterDeleteScene tells a finished delete from a finished reorder, and
 * mLastActiveScene with mLastActiveLightsOnState are replayed when the scene screen returns
 * without adding a scene.
 */
package co.evbedex.alaska.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterSpaceRequest;
import co.evbedex.alaska.model.NoonCreatePreference;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonPreference;
import co.evbedex.alaska.model.NoonPreferenceRequest;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSceneSchedule;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.settings.BaseSettingsListAdapter;
import co.evbedex.alaska.settings.SettingsItemView;
import co.evbedex.alaska.settings.SettingsItemViewHolder;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.MatchingGuidsHelper;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements MatchingGuidsHelper.Callback so the helper built in onCreate can report a guid match,
 * a timeout or a listening error back to this activity.
 */
public class SceneSelectionActivity extends SetupBaseActivity implements MatchingGuidsHelper.Callback {

    static final String TAG = Tag.make(SceneSelectionActivity.class);

    /**
     * Milliseconds to wait after a new scene comes back from SceneActivity before setScene is sent
     * for it.
     */
    private static final long SET_SCENE_DELAY = 250L;

    /**
     * Intent extra read in onCreate; the space guid it carries picks the space whose scenes are
     * listed and edited.
     */
    public static final String KEY_SPACE_GUID = "key_space_guid";
    /**
     * Preference key used both in the request sent to the server and when matching entries in the
     * local model's preferences.
     */
    private static final String GRID_VIEW = "GRID_VIEW";
    /**
     * Model emissions closer together than this collapse into a single list refresh.
     */
    private static final long MODEL_OBSERVER_DEBOUNCE_TIMEOUT = 1200L; // debounce timeout in millis.
    /**
     * Passed to the guid helper in onCreate; 30000 ms is 30 seconds.
     */
    private static final long SCENE_GUID_TIMEOUT_DURATION = 30000;
    ViewGroup mRootView;
    RecyclerView mSceneRecycler;
    SettingsItemView mGridView;
    SceneAdapter mSceneAdapter;
    String mSpaceGuid;
    /**
     * Built lazily by setupSnackbar the first time a changed order is detected, then reused;
     * cleared in onDestroy.
     */
    Snackbar mScenesReorderSnackbar;
    /**
     * Active scene captured in onCreate, onPause and onGuidsMatch; it is re-sent in the default
     * branch of onActivityResult.
     */
    NoonScene mLastActiveScene;
    boolean mLastActiveLightsOnState;
    SettingsItemView mAddScene;
    /**
     * Guids of every scene in the space, night light included, as last copied from the model or
     * server; sceneOrderHasChanged compares the adapter's order against it.
     */
    List<String> mInitialSceneGuidListOrder = new LinkedList<>();
    /**
     * Set when a scene delete succeeds; onGuidsMatch reads it to handle the match as a delete and
     * then resets it.
     */
    int vhPositionToRemoveAfterDeleteScene = -1;   // position of the scene being deleted, -1 if none.
    /**
     * While this dialog is showing, back presses, add clicks and row clicks are ignored.
     */
    private Dialog mProgressDialog;
    private MatchingGuidsHelper mScenesGuidHelper;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * posted work runs on the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Held as one instance so that removeCallbacks in onGuidsMatch can cancel the delayed dismiss
     * posted when a delete starts.
     */
    private final Runnable mDismissDialogRunnable = this::dismissDialog;
    /**
     * Filled in by onSubscribe; its null or disposed state decides whether setupModelObserver
     * subscribes again.
     */
    Disposable mModelSubscription;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The Activity is being restored, e.g. after permissions were revoked.
            // Finish the whole task so the app gets relaunched from scratch.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            // Activity still requires super.onCreate before returning, even though the task is
            // being finished.
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        super.onCreate(null);
        setContentView(R.layout.activity_scene_selection);
        mRootView = findViewById(R.id.container);
        mSceneRecycler = findViewById(R.id.scene_recycler);
        mGridView = findViewById(R.id.grid_view);
        mAddScene = findViewById(R.id.add_scene);
        // addScene takes a View, so the method reference serves as the click listener.
        mAddScene.setOnClickListener(this::addScene);
        subscribeToViperMsg();

        setHeaderTitle(R.string.scene_selection_header_title);

        updateToolbarTitleFontAndSize();

        mSpaceGuid = getIntent().getStringExtra(KEY_SPACE_GUID);
        // The helper is created before the space lookup, so it exists even if the activity
        // finishes below; onDestroy calls stopListening on it.
        mScenesGuidHelper = new MatchingGuidsHelper(this, mSpaceGuid, SCENE_GUID_TIMEOUT_DURATION);

        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);

        // Without the space there is nothing to show, so the observer, adapter and captured scene
        // are never set up.
        if (space == null) {
            finish();
            return;
        }

        // The switch is set before its listener is attached, so restoring the stored state does
        // not fire toggleGridView and resend the preference.
        if (ModelUtils.hasExistingPreference(mSpaceGuid)) {
            mGridView.getSwitch().setChecked(true);
        }

        mGridView.getSwitch().setOnCheckedChangeListener((compoundButton, isChecked) ->
                toggleGridView(isChecked));

        // The debounced observer delivers on the main thread only after its delay, so
        // setupSceneList below has created mSceneAdapter before updateSceneList can use it.
        setupModelObserver();
        setLastActiveScene(space);
        setupSceneList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The baseline is retaken on each resume, so an edit made in SceneActivity becomes the new
        // reference for reorder detection.
        copyOriginalSceneList();
        // Listening while in the foreground; paired with the stop in onPause.
        mScenesGuidHelper.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Re-captures the active scene on leaving, for example when SceneActivity opens, so
        // onActivityResult can restore the scene that was active at that point.
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);

        if (space != null) {
            setLastActiveScene(space);
        }

        if (mScenesGuidHelper != null) {
            // Stops only when listening, since the helper may already have stopped itself through
            // onGuidsMatch.
            if (mScenesGuidHelper.isListening()) {
                mScenesGuidHelper.stopListening();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScenesGuidHelper != null) {
            mScenesGuidHelper.stopListening();
        }
        // Disposes the model subscription so no list refresh is posted after the activity is gone.
        unsubscribeModelObserver();
        mScenesReorderSnackbar = null;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while an update is in progress, so the user cannot leave before the
        // dialog closes.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch uses the result code; both startActivityForResult calls pass request code 0,
        // so the request code cannot tell an add from an edit.
        switch (resultCode) {
            case 4: // a scene was added
                updateSceneList();
                // The returned intent carries the new scene's guid under key_active_scene_guid.
                if (data != null) {
                    NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
                    String sceneGuid = data.getStringExtra("key_active_scene_guid");
                    // The scene is looked up now, before the delay; if the model does not hold it
                    // yet, scene is null and onResponse only logs.
                    NoonScene scene = ModelUtils.findScene(sceneGuid, space);
                    // After SET_SCENE_DELAY the new scene is applied with lights on, and the
                    // model's lights state and active scene are updated only when the request
                    // succeeds.
                    mHandler.postDelayed(() -> {
                        KushHelper.getInstance().setScene(mSpaceGuid, sceneGuid, true, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Update model accordingly with new active scene.
                                if (scene != null) {
                                    // Update model accordingly
                                    NoonModelService.getInstance().alterLightsOn(mSpaceGuid, true);
                                    NoonModelService.getInstance().alterSpaceActiveScene(mSpaceGuid, scene.getGuid());
                                } else {
                                    Log.e(TAG, "onResponse: new scene was null!");
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.e(TAG, "onFailure: unable to set scene");
                            }
                        });
                    }, SET_SCENE_DELAY);
                }
                break;

            default:
                // Restore the scene that was active before opening the scene screen.
                if (mLastActiveScene != null) {
                    // Any other result, including RESULT_CANCELED when the user backs out,
                    // re-sends the captured scene with its captured lights state.
                    KushHelper.getInstance().setScene(mSpaceGuid, mLastActiveScene.getGuid(), mLastActiveLightsOnState, new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The model is updated only on response; a failed request only logs
                            // and leaves the model as it is.
                            NoonModelService.getInstance().alterLightsOn(mSpaceGuid, mLastActiveLightsOnState);
                            NoonModelService.getInstance().alterSpaceActiveScene(mSpaceGuid, mLastActiveScene.getGuid());
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "onFailure: " + t.getMessage());
                        }
                    });
                }
                break;
        }
    }

    /**
     * Click handler for the add row; ignored while a progress dialog shows.
     */
    public void addScene(View view) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        NoonModel model = NoonModelService.getInstance().getModel();
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid, model);
        // Only standard scenes count toward the limit: with 5 the add screen opens with extra_mode
        // true, and with 6 or more the limit dialog shows instead.
        int sceneCount = ModelUtils.getStandardSceneCount(space);
        if (sceneCount < 6) {
            Intent intent = new Intent(getApplicationContext(), SceneActivity.class);
            intent.putExtra("extra_mode", true);
            intent.putExtra("extra_space_guid", mSpaceGuid);
            // The result arrives in onActivityResult, where result code 4 marks a newly added
            // scene.
            startActivityForResult(intent, 0);
        } else {
            DialogUtils.showMessageDialog(this, R.string.add_scene_limit_dialog_title, R.string.add_scene_limit_dialog_msg, R.drawable.dialog_warning);
        }
    }

    private void updateToolbarTitleFontAndSize() {
        TextView actionBarTitle = findViewById(R.id.actionbar_title);
        actionBarTitle.setTypeface(ResourcesCompat.getFont(this, R.font.brandon_medium));
        // Title text is 16 sp with 0.15 em letter spacing.
        actionBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        actionBarTitle.setLetterSpacing(0.15F);
    }

    /**
     * Keeps the previous scene when the space reports none, and treats a null lights state as off;
     * for example, getLightsOn null gives false.
     */
    private void setLastActiveScene(NoonSpace space) {
        if (space.getActiveScene() != null) {
            mLastActiveScene = space.getActiveScene();
        }

        if (space.getLightsOn() != null) {
            mLastActiveLightsOnState = space.getLightsOn();
        } else {
            mLastActiveLightsOnState = false;
        }
    }

    private void setupSceneList() {
        // Night light is excluded from the list, so it can never be dragged, opened or removed
        // from this screen.
        List<NoonScene> editableScenes = getEditableScenes();
        mSceneAdapter = new SceneAdapter(this, editableScenes);
        mSceneRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mSceneRecycler.setAdapter(mSceneAdapter);
    }

    final void setupModelObserver() {
        // The guard prevents a second live subscription when this is called again after a
        // guid-helper outcome.
        if (mModelSubscription == null || mModelSubscription.isDisposed()) {
            NoonModelService.getInstance()
                    .getNoonModelObservable()
                    .debounce(MODEL_OBSERVER_DEBOUNCE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NoonModel>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // subscribe(Observer) returns nothing, so the disposable is kept from
                            // this callback.
                            mModelSubscription = d;
                        }

                        @Override
                        public void onNext(NoonModel noonModel) {
                            Log.i(TAG, "onNext");

                            NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
                            // When the space is no longer in the model the screen is left through
                            // onBackPressed, which itself does nothing while a progress dialog
                            // shows.
                            if (space == null) {
                                onBackPressed();
                                return;
                            }

                            // The emitted model is not used directly; updateSceneList re-reads the
                            // current model through the service.
                            mHandler.post(SceneSelectionActivity.this::updateSceneList);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.i(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            Log.i(TAG, "onComplete");
                        }
                    });
        }
    }

    private void unsubscribeModelObserver() {
        if (mModelSubscription != null) {
            // After dispose the field stays non-null but disposed, which is why setupModelObserver
            // checks isDisposed as well as null.
            mModelSubscription.dispose();
        }
    }

    private void setupSnackbar() {
        // LENGTH_INDEFINITE keeps the prompt up until it is dismissed or its action is tapped.
        mScenesReorderSnackbar = Snackbar.make(mRootView, R.string.scene_selection_reorder_snackbar_title, Snackbar.LENGTH_INDEFINITE);
        mScenesReorderSnackbar.setAction(R.string.scene_selection_reorder_snackbar_action, view -> {
            reorderScenesWithKushAlterSpace();
        });
    }

    private void copyOriginalSceneList() {
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        if (space != null) {
            // Copies from the unfiltered scene list, so the night light is part of the baseline,
            // in the position the model stores it.
            mInitialSceneGuidListOrder = CollectionsKt.map(space.getScenes(), noonScene -> noonScene.getGuid());
        }
    }

    private void updateSceneListOrder(NoonSpace space) {
        List<NoonScene> scenes = mSceneAdapter.getItems();
        // Writes the adapter's current order, which has no night light, into the given space.
        space.setScenes(scenes);
    }

    final void updateSceneList() {
        List<NoonScene> editableScenes = getEditableScenes();
        if (BuildUtils.isDebug()) {
            Log.i(TAG, "updateSceneList: scene count = " + editableScenes.size());
        }
        // updateScenes only swaps the list, so the full rebind below is needed for rows to change.
        mSceneAdapter.updateScenes(editableScenes);
        mSceneAdapter.notifyDataSetChanged();
    }

    private List<NoonScene> getEditableScenes() {
        NoonModel model = NoonModelService.getInstance().getModel();
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid, model);
        // Shared source of rows for the first setup and every refresh.
        return ModelUtils.filterNightLightOut(space);
    }

    private boolean sceneOrderHasChanged() {
        final NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        // The adapter's guids plus the night light at the end form the same shape as the baseline,
        // and List.equals compares both order and size. For example, baseline [A, B, N] and
        // adapter [B, A] give [B, A, N], so the result is true; dragging back to [A, B] gives
        // false. The lists are equal only when the baseline also lists the night light last.
        List<String> guids = CollectionsKt.map(mSceneAdapter.getItems(), noonScene -> noonScene.getGuid());

        // For API purposes, add night light.
        NoonScene nightLight = ModelUtils.findNightLightScene(space);
        if (nightLight != null) {
            guids.add(nightLight.getGuid());
        }

        boolean hasChanged = !mInitialSceneGuidListOrder.equals(guids);
        return hasChanged;
    }

    /**
     * Sends the new scene order with kush alterSpace and updates the model on success.
     * The list is refreshed once the guids match.
     */
    private void reorderScenesWithKushAlterSpace() {
        // Kept for use inside the anonymous callback, where this refers to the callback.
        final SceneSelectionActivity activity = this;
        // The dialog goes up first, so back, add and row clicks are blocked for the whole update.
        showReorderProgressDialog();

        final NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        List<String> guids = CollectionsKt.map(mSceneAdapter.getItems(), noonScene -> noonScene.getGuid());

        // For API purposes, add night light.
        NoonScene nightLight = ModelUtils.findNightLightScene(space);
        if (nightLight != null) {
            // The night light is appended last, matching the order built in sceneOrderHasChanged.
            guids.add(nightLight.getGuid());
        }
        NoonAlterSpaceRequest request = new NoonAlterSpaceRequest();
        request.setScene_order(guids);
        // Only the scene order is set on the request.
        request.setLines(null);

        // Listening starts before the request is sent; the dialog is closed by the guid-helper
        // callbacks, not by onResponse.
        mScenesGuidHelper.startListening();

        KushHelper.getInstance().alterSpace(mSpaceGuid, request, new Callback<NoonSpace>() {
            @Override
            public void onResponse(Call<NoonSpace> call, Response<NoonSpace> response) {
                // Reorder scenes in model.
                NoonScene nightLight = ModelUtils.findNightLightScene(space);
                // The model gets the adapter order plus the night light at the end, the same order
                // sent to the server.
                ArrayList<NoonScene> sceneList = new ArrayList<>(mSceneAdapter.getItems());
                if (nightLight != null) {
                    sceneList.add(nightLight);
                }
                NoonModelService.getInstance().alterSpaceSceneOrder(mSpaceGuid, sceneList);
            }

            @Override
            public void onFailure(Call<NoonSpace> call, Throwable t) {
                // Dismisses the dialog and shows the error on the UI thread, whatever thread the
                // callback runs on.
                activity.runOnUiThread(() -> {
                    activity.dismissDialog();
                    DialogUtils.showServiceErrorDialog(activity);
                });
            }
        });
    }

    private void showReorderProgressDialog() {
        mProgressDialog = DialogUtils.showProgressDialog(this, "Updating scene order", true);
    }

    private void updateActiveScene() {
        Log.i(TAG, "updateActiveScene");

        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        // Falls back to the first editable scene when the active scene's guid matches no scene in
        // the space; otherwise the current scene is sent again.
        if (!activeSceneExists(space)) {
            setDefaultActiveScene(space);
        } else {
            reapplyActiveScene();
        }
    }

    /**
     * Re-sends the space's current active scene with its current lights state; the model's lights
     * state and active scene are updated only on a successful response.
     */
    private void reapplyActiveScene() {
        Log.i(TAG, "reapplyActiveScene");
        final NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        if (space != null) {
            if (space.getActiveScene() != null) {
                if (space.getActiveScene().getGuid() != null) {
                    NoonScene activeScene = ModelUtils.findScene(space.getActiveScene().getGuid(), space);
                    Log.d(TAG, "  reapply to scene = " + activeScene.getName());
                    final String activeSceneGuid;
                    if (activeScene != null) {
                        activeSceneGuid = activeScene.getGuid();
                    } else {
                        activeSceneGuid = "";
                    }
                    KushHelper.getInstance().setScene(space.getGuid(), activeSceneGuid, space.getLightsOn(), new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            NoonModelService.getInstance().alterLightsOn(space.getGuid(), space.getLightsOn());
                            NoonModelService.getInstance().alterSpaceActiveScene(space.getGuid(), activeSceneGuid);
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
            }
        }
    }

    private boolean activeSceneExists(@Nullable NoonSpace space) {
        // True only when the active scene's guid equals the guid of one of the space's scenes,
        // night light included, since the list is not filtered; Objects.equals lets null guids
        // compare without throwing.
        if (space != null && space.getActiveScene() != null) {
            List<String> guids = CollectionsKt.map(space.getScenes(), noonScene -> noonScene.getGuid());
            for (String guid : guids) {
                if (Objects.equals(guid, space.getActiveScene().getGuid())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Takes the first editable scene as the default. It writes that scene to the model before
     * sending setScene, and does nothing when the space's lights state is null.
     */
    private void setDefaultActiveScene() {
        Log.i(TAG, "setDefaultActiveScene");
        NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
        if (space != null) {
            List<NoonScene> scenes = ModelUtils.filterNightLightOut(space);
            // For example, editable scenes [A, B] with lights on set A in the model at once, then
            // send A with lights on.
            if (scenes.get(0) != null && space.getLightsOn() != null) {
                NoonModelService.getInstance().alterSpaceActiveScene(mSpaceGuid, scenes.get(0).getGuid());
                KushHelper.getInstance().setScene(mSpaceGuid, scenes.get(0).getGuid(), space.getLightsOn(), new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        NoonModelService.getInstance().alterLightsOn(mSpaceGuid, space.getLightsOn());
                        NoonModelService.getInstance().alterSpaceActiveScene(mSpaceGuid, scenes.get(0).getGuid());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "onFailure: unable to setDefualtActiveScene");
                    }
                });
            }
        }
    }

    /**
     * Same as the no-argument version, but works on the given space and does not require a known
     * lights state.
     */
    private void setDefaultActiveScene(NoonSpace space) {
        Log.i(TAG, "setDefaultActiveScene");
        if (space != null) {
            List<NoonScene> scenes = ModelUtils.filterNightLightOut(space);
            if (scenes.get(0) != null) {
                // The model's active scene is set before the request is sent and again on
                // response, together with the lights state.
                NoonModelService.getInstance().alterSpaceActiveScene(mSpaceGuid, scenes.get(0).getGuid());
                KushHelper.getInstance().setScene(mSpaceGuid, scenes.get(0).getGuid(), space.getLightsOn(), new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        NoonModelService.getInstance().alterLightsOn(mSpaceGuid, space.getLightsOn());
                        NoonModelService.getInstance().alterSpaceActiveScene(mSpaceGuid, scenes.get(0).getGuid());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "onFailure: unable to set default active scene.");
                    }
                });
            }
        }
    }

    /**
     * Finds every schedule in the current structure whose scene guid equals sceneGuid and sends a
     * separate delete for each. Each schedule is removed from the model only when its own request
     * succeeds, so a failure leaves that schedule in place.
     */
    final void deleteAllSchedulesAssociatedWithScene(final String sceneGuid) {
        NoonModel model = NoonModelService.getInstance().getModel();
        NoonStructure structure = ModelUtils.getCurrentStructure(getApplicationContext(), model);

        if (structure != null && structure.getSceneSchedules() != null) {
            List<NoonSceneSchedule> schedules = structure.getSceneSchedules();
            for (NoonSceneSchedule schedule : schedules) {
                // Schedules that are null or have no scene are skipped rather than compared.
                if (schedule != null && schedule.getScene() != null
                        && Objects.equals(schedule.getScene().getGuid(), sceneGuid)) {
                    KushHelper.getInstance().deleteSceneSchedule(schedule.getGuid(), new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            NoonModelService.getInstance().deleteSceneSchedule(structure.getGuid(), schedule.getGuid());
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "onFailure: unable to delete scene schedule.");
                        }
                    });
                }
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private void toggleGridView(Boolean isEnabled) {
        NoonCreatePreference createPreference = new NoonCreatePreference();
        List<NoonPreferenceRequest> requests = new ArrayList<>();
        createPreference.setPreferences(requests);
        NoonPreferenceRequest request = new NoonPreferenceRequest();
        // The value combines the switch state with this space's guid, so one GRID_VIEW entry
        // carries both.
        String spaceGuidWithValueOf = ModelUtils.createGridViewString(isEnabled, mSpaceGuid);
        request.setKey(GRID_VIEW);
        request.setValue(spaceGuidWithValueOf);
        createPreference.getPreferences().add(request);
        KushHelper.getInstance().setPreferences(createPreference, new Callback<NoonCreatePreference>() {
            @Override
            public void onResponse(@NotNull Call<NoonCreatePreference> call, @NotNull Response<NoonCreatePreference> response) {
                // A non-success HTTP response leaves the local preferences unchanged.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "onResponse: Unable to set preference");
                    return;
                }
                if (BuildUtils.isDebug()) {
                    Log.d(TAG, "onResponse: grid view is now set to " + String.valueOf(isEnabled));
                }

                List<NoonPreference> localPreferences = NoonModelService.getInstance().getModel().getPreferences();

                // Existing GRID_VIEW entries are overwritten in place on the model's own objects.
                if (ModelUtils.hasGridViewPreference()) {
                    if (localPreferences != null) {
                        for (NoonPreference pref : localPreferences) {
                            if (pref.getKey().equals(GRID_VIEW)) {
                                pref.setValue(spaceGuidWithValueOf);
                            }
                        }
                    }
                } else {
                    NoonPreference preference = new NoonPreference();
                    preference.setKey(GRID_VIEW);
                    preference.setValue(spaceGuidWithValueOf);
                    // A null list is replaced by a new one so the first GRID_VIEW entry can be
                    // added.
                    if (localPreferences == null) {
                        localPreferences = new ArrayList<>();
                    }
                    localPreferences.add(preference);
                    // The model receives a copy of the list with the new entry appended.
                    NoonModelService.getInstance().alterPreferences(new ArrayList<>(localPreferences));
                }

            }

            @Override
            public void onFailure(@NotNull Call<NoonCreatePreference> call, @NotNull Throwable t) {
                Log.e(TAG, "onFailure: Unable to set preference");
            }
        });
    }

    @Override
    public void onGuidsMatch() {
        SceneSelectionActivity activity = this;
        // Cancels the 30-second dismiss posted when a delete started, so it cannot close a later
        // dialog.
        mHandler.removeCallbacks(mDismissDialogRunnable);

        // Listening stops and the dialog closes before the space is queried again. A failed query
        // reloads the list and baseline from the model.
        mScenesGuidHelper.stopListening();
        dismissDialog();

        KushHelper.getInstance().querySpace(mSpaceGuid, new Callback<NoonStructure>() {
            @Override
            public void onResponse(Call<NoonStructure> call, Response<NoonStructure> response) {
                // The queried structure's first space is taken as the space that was asked for.
                NoonStructure structure = response.body();
                String structureGuid = NoonModelService.getInstance().getCurrentStructureStoredGuid(activity);

                // Get in-depth space object.
                NoonSpace space = structure.getSpaces().get(0);

                // Update local model with new space and scenes.
                mHandler.post(() -> {
                    // The captured active scene and lights state are refreshed from the server,
                    // with a null lights state read as off.
                    mLastActiveScene = space.getActiveScene();
                    mLastActiveLightsOnState = space.getLightsOn() != null && space.getLightsOn();
                    List<NoonScene> filteredScenes = ModelUtils.filterNightLightOut(space);
                    mSceneAdapter.updateScenes(filteredScenes);
                    mSceneAdapter.notifyDataSetChanged();
                    // The server's version of the space replaces the model's copy under the stored
                    // structure guid.
                    NoonModelService.getInstance().alterSpace(structureGuid, space);

                    // A pending delete only clears its marker here; any other match is treated as
                    // a finished reorder.
                    if (vhPositionToRemoveAfterDeleteScene > -1) {
                        if (BuildUtils.isDebug()) {
                            Log.d(TAG, "  mSceneAdapter items count = " + mSceneAdapter.getItemCount());
                            Log.d(TAG, "  vHPosition = " + vhPositionToRemoveAfterDeleteScene);
                        }
                        vhPositionToRemoveAfterDeleteScene = -1;
                    } else {
                        if (mScenesReorderSnackbar != null) {
                            mScenesReorderSnackbar.dismiss();
                        }
                        // The new baseline is the server's unfiltered order, so the next drag is
                        // compared against what the server now holds.
                        mInitialSceneGuidListOrder = CollectionsKt.map(space.getScenes(), noonScene -> noonScene.getGuid());
                        runOnUiThread(SceneSelectionActivity.this::updateSceneList);
                    }

                    // Subscribes again if the model subscription was disposed in the meantime.
                    if (mModelSubscription == null || mModelSubscription.isDisposed()) {
                        setupModelObserver();
                    }

                    // Reordering is allowed once the list has been refreshed.
                    mSceneAdapter.setReorderEnabled(true);
                });
            }

            @Override
            public void onFailure(Call<NoonStructure> call, Throwable t) {
                onSpaceQueryFailed();
            }
        });
    }

    /**
     * Drops any pending delete marker and the snackbar, then takes the baseline and rows from the
     * local model, since the server's space could not be read.
     */
    private void onSpaceQueryFailed() {
        mHandler.post(() -> {
            vhPositionToRemoveAfterDeleteScene = -1;
            if (mScenesReorderSnackbar != null) {
                mScenesReorderSnackbar.dismiss();
            }
            copyOriginalSceneList();
            updateSceneList();
            mSceneAdapter.setReorderEnabled(true);
        });
    }

    @Override
    public void onGuidsMatchTimeout() {
        dismissDialog();
        mSceneAdapter.setReorderEnabled(true);
        DialogUtils.showMessageDialog(this, R.string.modify_scene_failure_dialog_title, R.string.modify_scene_failure_dialog_msg, R.drawable.dialog_warning);
        if (mModelSubscription == null || mModelSubscription.isDisposed()) {
            setupModelObserver();
        }
    }

    @Override
    public void onListeningToGuidsError() {
        dismissDialog();
        mSceneAdapter.setReorderEnabled(true);
        DialogUtils.showServiceErrorDialog(this);
        if (mModelSubscription == null || mModelSubscription.isDisposed()) {
            setupModelObserver();
        }
    }

    @Override
    public void onLongbackPressed() {
    }

    /**
     * Also runs through mDismissDialogRunnable 30 seconds after a delete starts. The reference is
     * kept after dismiss, so the isShowing checks elsewhere rely on the dialog's own state.
     */
    final void dismissDialog() {
        Log.d(TAG, "dismissDialog: ");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Inner class, so rows reach the activity's fields, dialog and model helpers directly; mItems
     * comes from the base adapter.
     */
    class SceneAdapter extends BaseSettingsListAdapter<NoonScene> {

        /**
         * Reported to the base adapter through isReorderEnabled and set by setReorderEnabled.
         */
        private boolean reorderEnabled = true;

        public SceneAdapter(Activity activity, List<NoonScene> items) {
            // Needs mRootView, which onCreate sets before setupSceneList builds the adapter.
            super(activity, items, SceneSelectionActivity.this.mRootView);
        }

        public void updateScenes(List<NoonScene> scenes) {
            // Only swaps the reference; callers call notifyDataSetChanged themselves.
            mItems = scenes;
        }

        @Override
        public void onBindViewHolder(SettingsItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final NoonScene scene = mItems.get(position);
            holder.title.setText(scene.getName());
            holder.iconRight.setImageResource(R.drawable.active_scene_checkmark);
            // Tapping a row opens SceneActivity for that scene without extra_mode, so it is an
            // edit rather than an add.
            holder.setOnClickListener(view -> {
                // Enter Edit Scene
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), SceneActivity.class);
                intent.putExtra("extra_space_guid", mSpaceGuid);
                intent.putExtra("extra_scene_guid", scene.getGuid());
                startActivityForResult(intent, 0);
            });

            NoonSpace space = ModelUtils.findSpace(mSpaceGuid);
            // Runs on every bind while the space has no active scene, choosing the first editable
            // scene as the default.
            if (space != null && space.getActiveScene() == null) {
                setDefaultActiveScene();
            }

            // The checkmark shows only on the row whose guid matches the active scene, ignoring
            // case. INVISIBLE rather than GONE keeps the same row layout for every title.
            if (space != null && space.getActiveScene() != null
                    && space.getActiveScene().getGuid().equalsIgnoreCase(scene.getGuid())) {
                holder.iconRight.setVisibility(View.VISIBLE);
            } else {
                holder.iconRight.setVisibility(View.INVISIBLE);
            }

            // The left icon is hidden for every scene row.
            holder.icon.setVisibility(View.GONE);

        }

        @Override
        protected PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener(final SettingsItemViewHolder holder, final int vhPosition) {
            SceneAdapter adapter = this;
            final SceneSelectionActivity activity = SceneSelectionActivity.this;
            return item -> {
                if (item.getItemId() == R.id.remove) {
                    final NoonScene scene = adapter.mItems.get(vhPosition);
                    NoonSpace space = ModelUtils.findSpace(mSpaceGuid);

                    // Chooses the warning text when any schedule references the scene; otherwise
                    // the message names the scene and the space.
                    boolean isSceneInUseBySchedules = isSceneInUseBySchedules(scene.getGuid());

                    String dialogMsg;

                    if (isSceneInUseBySchedules) {
                        dialogMsg = getString(R.string.edit_scene_delete_dialog_msg_with_schedule_warning);
                    } else {
                        dialogMsg = getString(R.string.edit_scene_delete_dialog_msg, scene.getName(), space.getName());
                    }
                    DialogUtils.showConfirmationDialog(activity, R.string.edit_scene_delete_dialog_title,
                            dialogMsg, R.drawable.dialog_warning, R.string.edit_scene_delete_keep, R.string.edit_scene_delete_remove,
                            null, () -> {
                                // Confirming with 1 standard scene left shows the limit dialog and
                                // deletes nothing; with 2 or more the delete proceeds.
                                if (ModelUtils.getStandardSceneCount(space) == 1) {
                                    DialogUtils.showMessageDialog(activity, R.string.edit_scene_delete_limit_dialog_title,
                                            R.string.edit_scene_delete_limit_dialog_msg);
                                } else {
                                    // Listening starts before the delete request, so onGuidsMatch
                                    // can refresh the list afterwards.
                                    mScenesGuidHelper.startListening();
                                    mProgressDialog = DialogUtils.showProgressDialog(activity, R.string.scene_selection_remove_scene_progress_msg, false);
                                    // Closes the dialog after 30 seconds if no guid outcome has
                                    // arrived first; onGuidsMatch cancels this.
                                    mHandler.postDelayed(mDismissDialogRunnable, 30000L);
                                    KushHelper.getInstance().deleteScene(scene.getGuid(), new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            // Marks the next guid match as a delete, removes the
                                            // scene's schedules, then removes the scene from the
                                            // model on the main thread.
                                            vhPositionToRemoveAfterDeleteScene = vhPosition;
                                            deleteAllSchedulesAssociatedWithScene(scene.getGuid());
                                            mHandler.post(() -> {
                                                NoonStructure structure = NoonModelService.getInstance().getCurrentStructure(activity);
                                                if (structure != null && space != null) {
                                                    NoonModelService.getInstance().deleteScene(structure.getGuid(), space.getGuid(), scene.getGuid());
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            // On failure the dialog closes and a service error
                                            // shows on the UI thread.
                                            activity.runOnUiThread(() -> {
                                                activity.dismissDialog();
                                                DialogUtils.showServiceErrorDialog(activity);
                                            });
                                        }
                                    });
                                }
                            });
                }
                // Returns true for every menu item, consuming the click even when it is not
                // remove.
                return true;
            };
        }

        @Override
        public void onFinishReorder() {
            super.onFinishReorder();

            if (sceneOrderHasChanged()) {
                if (mScenesReorderSnackbar == null) {
                    setupSnackbar();
                }
                mScenesReorderSnackbar.show();
            } else {
                if (mScenesReorderSnackbar != null) {
                    mScenesReorderSnackbar.dismiss();
                }
            }
        }

        /**
         * Schedules without a scene are filtered out before their scene guids are read, so only
         * real references count.
         */
        private boolean isSceneInUseBySchedules(String sceneGuid) {
            NoonModel model = NoonModelService.getInstance().getModel();
            NoonStructure structure = ModelUtils.getCurrentStructure(getApplicationContext(), model);
            if (structure != null && structure.getSceneSchedules() != null) {
                List<NoonSceneSchedule> schedules = CollectionsKt.filter(structure.getSceneSchedules(), sceneSchedule -> sceneSchedule.getScene() != null);
                List<String> sceneGuids = CollectionsKt.map(schedules, sceneSchedule -> sceneSchedule.getScene().getGuid());
                return CollectionsKt.contains(sceneGuids, sceneGuid);
            }
            return false;
        }

        @Override
        public boolean isReorderEnabled() {
            return reorderEnabled;
        }

        @Override
        public boolean isOptionsEnabled() {
            return true;
        }

        /**
         * Lets the guid-helper outcomes and query results turn reordering back on.
         */
        public void setReorderEnabled(boolean reorderEnabled) {
            this.reorderEnabled = reorderEnabled;
        }
    }
}
