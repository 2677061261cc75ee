/*
 * Lets the user create a new scene for a space or edit an existing one, by naming it, picking an
 * icon and setting line levels in a list. onCreate resolves the space (and, in edit mode, the
 * scene) from the intent and wires the listeners; edit mode also applies the scene to the space
 * right away. A save click builds a request from the adapter's lines, shows a progress dialog,
 * starts the MatchingGuidsHelper listening, then calls createScene or alterScene. A successful
 * request sets the activity result with the scene guid. The screen closes only when the helper
 * reports a match; a timeout, a listening error or a failed request shows an error dialog whose
 * dismissal also closes it.
 */
package co.evbedex.alaska.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.fragments.LinesFragment;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterSceneRequest;
import co.evbedex.alaska.model.NoonAlterSceneResponse;
import co.evbedex.alaska.model.NoonCreateSceneRequest;
import co.evbedex.alaska.model.NoonCreateSceneResponse;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonDeviceCapability;
import co.evbedex.alaska.model.NoonLightLevel;
import co.evbedex.alaska.model.NoonLightLevelRequest;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.oobemodel.BulbType;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.MatchingGuidsHelper;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.SceneIcon;
import co.evbedex.alaska.utils.SimpleCallback;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements MatchingGuidsHelper.Callback so that the three callbacks at the end of the class
 * decide how a save finishes.
 */
public class SceneActivity extends SetupBaseActivity implements MatchingGuidsHelper.Callback {

    static final String TAG = "SceneActivity";
    /**
     * Timeout in milliseconds given to the MatchingGuidsHelper; 30000L is 30 seconds.
     */
    private static final long ACTUAL_SCENE_GUID_TIMEOUT = 30000L;
    /**
     * Result code set when a create or alter request succeeds with a response; the scene guid
     * travels under "key_active_scene_guid".
     */
    public static final int RESULT_CODE_UPDATE_SCENE = 4;
    public static final String EXTRA_SPACE_GUID = "extra_space_guid";
    public static final String EXTRA_SCENE_GUID = "extra_scene_guid";
    /**
     * Boolean extra: true selects the create flow; when it is missing the default is false, which
     * selects the edit flow and requires EXTRA_SCENE_GUID.
     */
    public static final String EXTRA_CREATE_SCENE_MODE = "extra_mode";
    public static final String EXTRA_FROM_REVIEW_SCENE = "extra_from_review_scene";
    public static final int RESULT_CODE_RESTORE_SCENE = 8;
    public static final int RESULT_CODE_DELETE_SCENE = 12;

    /**
     * Built at the end of onCreate, and only when a space was found; otherwise it stays null,
     * which is why onDestroy checks it.
     */
    private MatchingGuidsHelper mScenesGuidHelper;
    /**
     * Name sent with either request; it changes only when an edited name passes
     * validateSceneNameField.
     */
    private String mCurrentSceneName;
    /**
     * Name the screen opened with; the duplicate check ignores it so that an edited scene can keep
     * its own name.
     */
    private String mInitialSceneName;
    NoonSpace mSpace;
    ViewGroup mParentContainer;
    RecyclerView mRecyclerView;
    Button mSaveButton;
    ImageView mSceneIcon;
    TextView mSceneNameTextView;
    EditText mEditSceneNameField;
    Button mUpdateNameButton;
    View mEditNameContainer;
    TextView mErrorLabel;
    CollapsingToolbarLayout mToolbarLayout;
    AppBarLayout mAppBarLayout;
    /**
     * Replaced each time setupLightLevels runs; both save paths read their lines from it.
     */
    private LinesFragment.LineLevelAdapter mAdapter;
    /**
     * Icon API name sent with either request; it starts as the default or the scene's icon and is
     * replaced in onActivityResult.
     */
    private String mCurrentSceneIconApiName;
    /**
     * Progress dialog shown during a save; its dismiss listener re-enables the save button.
     */
    private Dialog mProgressDialog;
    private boolean mIsCreateSceneMode;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);

        mParentContainer = (ViewGroup) findViewById(R.id.parent_container);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mSceneIcon = (ImageView) findViewById(R.id.scene_icon);
        mSceneNameTextView = (TextView) findViewById(R.id.scene_name_text_view);
        mEditSceneNameField = (EditText) findViewById(R.id.edit_scene_name_field);
        mUpdateNameButton = (Button) findViewById(R.id.update_name_button);
        mEditNameContainer = findViewById(R.id.edit_name_container);
        mErrorLabel = (TextView) findViewById(R.id.error_label);
        mToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

        subscribeToViperMsg();

        // The new Behavior's drag callback returns false, so the user cannot drag the app bar
        // itself; the null check avoids casting params that are missing.
        if (mAppBarLayout.getLayoutParams() != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);// DO NOT forget to add this to pause scroll of the AppBarLayout
        }

        /*
         * If scroll of the AppBarLayout is close to its end => change the height of the RecyclerView to MATCH_PARENT
         */
        mAppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            // verticalOffset grows more negative as the bar collapses; with a scroll range of 300,
            // an offset of -300 makes the list MATCH_PARENT and -120 keeps it WRAP_CONTENT.
            if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });

        // The launching intent must carry extras; sceneGuid may be null in create mode because
        // only the edit branch uses it.
        final Bundle extras = getIntent().getExtras();
        final String sceneGuid = extras.getString(EXTRA_SCENE_GUID);

        mIsCreateSceneMode = extras.getBoolean(EXTRA_CREATE_SCENE_MODE, false);
        setHeaderTitle(R.string.add_scene_header_title);
        updateToolbarTitleFontAndSize();

        // The model is used here only to resolve the space from its guid.
        NoonModel model = NoonModelService.getInstance().getModel();

        final String spaceGuid = getIntent().getStringExtra(EXTRA_SPACE_GUID);
        // A missing or empty space guid reaches the final else and finishes; an unknown guid
        // finishes and returns before any view is wired to a null space.
        if (spaceGuid != null && !spaceGuid.isEmpty()) {
            mSpace = ModelUtils.findSpace(spaceGuid, model);
            if (mSpace == null) {
                Logger.Companion.e(TAG, "No space found in model matching guid provided to SceneActivity, EXITING!");
                finish();
                return;
            }

            // Create mode uses the default name and icon and builds the list from the lines'
            // current states, with no scene applied.
            if (mIsCreateSceneMode) {
                mSaveButton.setOnClickListener(createSceneListener());
                mSceneNameTextView.setText(R.string.add_scene_new_scene);
                mCurrentSceneName = getString(R.string.add_scene_new_scene);
                mSceneIcon.setImageResource(SceneIcon.DEFAULT.getOnResource());
                mCurrentSceneIconApiName = SceneIcon.DEFAULT.getApiName();
                setupLightLevels();
            } else {
                // Edit mode looks for the scene only within the resolved space; if it is not found
                // the screen closes.
                final NoonScene scene = ModelUtils.findScene(sceneGuid, mSpace);
                if (scene == null) {
                    Logger.Companion.e(TAG, "Scene is null!");
                    finish();
                    return;
                }

                mCurrentSceneName = scene.getName();
                mSceneNameTextView.setText(mCurrentSceneName);
                // SceneIcon.get maps the stored icon value to one enum value, and both the API
                // name and the drawable are taken from it.
                mCurrentSceneIconApiName = SceneIcon.get(scene.getIcon()).getApiName();
                @DrawableRes int iconResId = SceneIcon.get(scene.getIcon()).getOnResource();
                mSceneIcon.setImageResource(iconResId);
                mSaveButton.setOnClickListener(saveSceneListener(scene));
                // Marking the scene active and running updateUX before the network call lets the
                // list show the scene's levels at once; the response runs updateUX again.
                mSpace.setActiveScene(scene);
                this.updateUX(scene);

                // Set and apply the scene even if it is currently active to ensure everything is up
                // to date, true indicates that you force the space to be on.
                KushHelper.getInstance().setScene(mSpace.getGuid(), sceneGuid, true, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // On a response, the model service records lights on and the active scene,
                        // then updateUX runs via runOnUiThread so that views are touched on the
                        // main thread.
                        Logger.Companion.d(TAG, "onResponse: Kush.setScene - setLightsOn: true");
                        NoonModelService.getInstance().alterLightsOn(spaceGuid, true);
                        NoonModelService.getInstance().alterSpaceActiveScene(mSpace.getGuid(), scene
                                .getGuid());
                        SceneActivity.this.runOnUiThread(() -> {
                            SceneActivity.this.updateUX(scene);
                        });
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        // A failure is only logged, and the screen keeps the levels that were
                        // applied locally.
                        Logger.Companion.e(TAG, "onFailure: " + throwable.getMessage());
                    }
                });
            }

            // Set after both branches, so in create mode it holds the default "new scene" string.
            mInitialSceneName = mCurrentSceneName;

            mSceneIcon.setOnClickListener(v -> {
                Intent intent = new Intent(SceneActivity.this, ChooseSceneIconActivity.class);

                // Show colored icons if there is more than one set
                final NoonDevice master = ModelUtils.findMaster(mSpace);
                // With no master device, or no capabilities, the extra is left out.
                if (master != null) {
                    final NoonDeviceCapability capability = master.getCapabilities();
                    // A missing icon set count falls back to -1 and fails the > 1 test, so only a
                    // count of 2 or more adds the extra.
                    if (capability != null && ModelUtils.value(capability.getIconSet(), Long.valueOf(-1L)).intValue() > 1) {
                        intent.putExtra("extra_icon_set", true);
                    }
                }

                // onActivityResult does not check request code 0; any RESULT_OK carrying a
                // SceneIcon is applied.
                startActivityForResult(intent, 0);
            });

            mSceneNameTextView.setOnClickListener(v -> showEditSceneNameViews(true));

            // Tapping the container closes the editor and discards the typed text, because
            // mCurrentSceneName is not updated.
            mEditNameContainer.setOnClickListener(v -> showEditSceneNameViews(false));

            mEditSceneNameField.setOnEditorActionListener((v, actionId, event) -> {
                // Returning true consumes the Done action whether or not the name is valid; an
                // invalid name keeps the editor open and pulses the error label.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // User pressing the check mark to save
                    if (!validateSceneNameField()) {
                        animateViewScale(mErrorLabel);
                        return true;
                    }
                    mCurrentSceneName = mEditSceneNameField.getText().toString().trim();
                    mSceneNameTextView.setText(mCurrentSceneName);
                    showEditSceneNameViews(false);
                    return true;
                }
                return false;
            });
            // Allows only basic characters and at most 18 of them, so longer input is cut to 18.
            mEditSceneNameField.setFilters(new InputFilter[]{DialogUtils.getBasicCharactersFilter(), new InputFilter.LengthFilter(18)});

            // Same commit path as the keyboard Done action.
            mUpdateNameButton.setOnClickListener(v -> {
                if (!validateSceneNameField()) {
                    animateViewScale(mErrorLabel);
                    return;
                }
                mCurrentSceneName = mEditSceneNameField.getText().toString().trim();
                mSceneNameTextView.setText(mCurrentSceneName);
                showEditSceneNameViews(false);
            });
            mEditSceneNameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit; validateSceneNameField also sets the label text, so the
                    // label shows either the duplicate or the required message.
                    if (!validateSceneNameField()) {
                        mErrorLabel.setVisibility(View.VISIBLE);
                    } else {
                        mErrorLabel.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Created last, for this space and with the 30 s timeout; it starts listening only
            // when a save is clicked.
            mScenesGuidHelper = new MatchingGuidsHelper(this, mSpace.getGuid(), ACTUAL_SCENE_GUID_TIMEOUT);

        } else {
            // Invalid input "extras"
            Logger.Companion.e(TAG, "No space guid provided to SceneActivity, EXITING!");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the helper so it makes no callbacks into a destroyed activity, and dismisses the
        // dialog so its window is not left attached.
        if (mScenesGuidHelper != null) {
            mScenesGuidHelper.stopListening();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void updateToolbarTitleFontAndSize() {
        TextView toolbarTitle = (TextView) findViewById(R.id.actionbar_title);
        toolbarTitle.setTypeface(ResourcesCompat.getFont(this, R.font.brandon_medium));
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                16);
        toolbarTitle.setLetterSpacing(.15f);
    }

    private void showSceneErrorDialog() {
        // The dismiss action runs onBackPressed, so acknowledging the error closes the screen.
        DialogUtils.showMessageDialog(this, R.string.modify_scene_failure_dialog_title, R.string
                .modify_scene_failure_dialog_msg, R.drawable.dialog_warning, this::onBackPressed);
    }

    private boolean validateSceneNameField() {
        // The name comes from the field while the editor is shown; otherwise it comes from the
        // committed mCurrentSceneName.
        String nameToBeUsed = mEditSceneNameField.isShown() ? mEditSceneNameField.getText().toString().trim() : mCurrentSceneName;
        boolean isNamedAlreadyUsed = false;

        for (NoonScene scene : mSpace.getScenes()) {
            // The match ignores case, and the opening name is exempt; with the initial name
            // "Dinner" and scenes Dinner and Relax, "relax" is a duplicate and "DINNER" is
            // allowed.
            if (nameToBeUsed.equalsIgnoreCase(scene.getName()) && !nameToBeUsed.equalsIgnoreCase(mInitialSceneName)) {
                isNamedAlreadyUsed = true;
                break;
            }
        }

        // The label text is always set (duplicate or required), but the callers decide whether it
        // is visible.
        if (isNamedAlreadyUsed) {
            mErrorLabel.setText(R.string.edit_scene_name_error_named_already_used);
        } else {
            mErrorLabel.setText(R.string.edit_scene_name_error_named_required);
        }

        // An empty or all-space name passes the duplicate check but fails here because its trimmed
        // length is 0.
        return !isNamedAlreadyUsed && nameToBeUsed.length() > 0;
    }

    private void animateViewScale(View view) {
        // Scales to 1.2x over 150 ms, then back to 1.0x over another 150 ms, a 300 ms pulse.
        view.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(150)
                .withEndAction(() -> view.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start())
                .start();
    }

    final void updateUX(NoonScene scene) {
        // Order matters: levels are copied onto the lines before the adapter is rebuilt, and
        // setScene runs on the new adapter because setupLightLevels replaces mAdapter.
        this.updateCurrentLineLevelsWithScene(scene);
        this.setupLightLevels();
        if (scene.getType() != null && scene.getType().equals("default")) {
            mAdapter.setScene(scene);
        }
    }

    private void showEditSceneNameViews(boolean visible) {
        // Animate changes to transition pivot point of view
        TransitionManager.beginDelayedTransition(mParentContainer);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            mEditNameContainer.setVisibility(View.VISIBLE);
            // The field is filled from the displayed name, and select-all on focus means typing
            // replaces it.
            mEditSceneNameField.setText(mSceneNameTextView.getText());
            mEditSceneNameField.setSelectAllOnFocus(true);
            mEditSceneNameField.requestFocus();

            imm.showSoftInput(mEditSceneNameField, InputMethodManager.SHOW_IMPLICIT);
        } else {
            mEditNameContainer.setVisibility(View.GONE);

            imm.hideSoftInputFromWindow(mEditSceneNameField.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and data is then expected to be present; a missing
        // "extra_scene_data" leaves the icon unchanged.
        if (resultCode == RESULT_OK) {
            final Bundle extras = data.getExtras();
            SceneIcon sceneIcon = (SceneIcon) extras.getSerializable("extra_scene_data");
            if (sceneIcon != null) {
                mSceneIcon.setImageResource(sceneIcon.getOnResource());
                mCurrentSceneIconApiName = sceneIcon.getApiName();
            }
        }
    }

    private void updateCurrentLineLevelsWithScene(@NonNull NoonScene noonScene) {
        // For each line, the first level whose line guid matches (ignoring case) sets its dimming
        // level; lines with no matching level keep their current value.
        mSpace.setActiveScene(noonScene);
        for (NoonLine line : mSpace.getLines()) {
            for (NoonLightLevel level : noonScene.getLightLevels()) {
                if (line.getGuid().equalsIgnoreCase(level.getLine().getGuid())) {
                    line.setDimmingLevel(level.getValue());
                    break;  // breaks out of inner for loop
                }
            }
        }
    }

    private void setupLightLevels() {
        // A new adapter over the space's light lines is built on every call, with scene editing
        // turned on.
        mAdapter = new LinesFragment.LineLevelAdapter(mSpace, ModelUtils.getLightLines(mSpace), this, null, 1, true);
        mAdapter.setEditingScenes(true);
        final LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Builds the create-mode save handler: reject a duplicate name, require a line that is on,
     * then send a "user" scene.
     */
    private View.OnClickListener createSceneListener() {
        final SceneActivity activity = this;
        return v -> {
            // Check to make sure the scene name is not a duplicate
            for (NoonScene scene : activity.mSpace.getScenes()) {
                // Checks the committed name against every scene in the space with no exemption,
                // since a new scene has no name of its own yet.
                if (activity.mCurrentSceneName.equalsIgnoreCase(scene.getName())) {
                    Toast.makeText(activity, R.string.edit_scene_name_error_named_already_used, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Check to verify there are lines on
            boolean foundLineOn = false;
            for (NoonLine line : activity.mSpace.getLines()) {
                // Lines with a null state are skipped, and only the exact state "on" counts.
                if (line.getLineState() == null) {
                    continue;
                }
                if (line.getLineState().equals("on")) {
                    foundLineOn = true;
                    break;
                }
            }

            if (!foundLineOn) {
                DialogUtils.showMessageDialog(activity, R.string.edit_scene_lines_on_error_dialog_title, R.string
                        .edit_scene_lines_on_error_dialog_msg, R.drawable.dialog_warning);
                return;
            }

            // Create the request body
            final NoonCreateSceneRequest request = new NoonCreateSceneRequest();
            request.setName(activity.mCurrentSceneName);
            request.setSpace(activity.mSpace.getGuid());
            request.setIcon(activity.mCurrentSceneIconApiName);
            request.setType("user");

            // Map the dimming levels to API format (0 or 100 for non-dimmable lines)
            if (activity.mAdapter != null && activity.mAdapter.getLines() != null) {
                for (final NoonLine line : activity.mAdapter.getLines()) {
                    final boolean dimmable = BulbType.findBulbType(line.getBulbType()).isDimmable();
                    final long dimmerLevel;
                    final boolean lineOn = line.getLineState() != null && line.getLineState().equals("on");
                    if (dimmable) {
                        dimmerLevel = line.getDimmingLevel();
                    } else {
                        dimmerLevel = lineOn ? 100 : 0;
                    }
                    final NoonLightLevelRequest lightLevel = new NoonLightLevelRequest();
                    lightLevel.setLine(line.getGuid());
                    lightLevel.setValue(dimmerLevel);
                    lightLevel.setLineState(line.getLineState());
                    request.getLightLevels().add(lightLevel);
                }
            }

            final String progressMessage = activity.getString(R.string.modify_scene_dialog_save, activity.mCurrentSceneName);
            // The button is disabled before the dialog appears; the dismiss listener re-enables it
            // whenever the dialog closes, whether by match, timeout or error.
            activity.mSaveButton.setEnabled(false);
            activity.mProgressDialog = DialogUtils.showProgressDialog(activity, progressMessage);
            activity.mProgressDialog.setOnDismissListener(dialog -> activity.mSaveButton.setEnabled(true));
            // Listening starts before the request is sent, so the helper is already running when
            // the response arrives.
            activity.mScenesGuidHelper.startListening();

            KushHelper.getInstance().createScene(request, new SimpleCallback<NoonCreateSceneResponse>("createScene") {
                @Override
                public void onCallback(final boolean success, @Nullable final NoonCreateSceneResponse response) {
                    // Success only sets the result; the dialog stays up until the helper reports a
                    // match or an error. A successful call with no response body sets no result,
                    // and a failure shows the service error dialog.
                    if (success) {
                        if (response != null) {
                            activity.runOnUiThread(() -> {
                                // Hand the new scene guid back to the caller
                                final String sceneGuid = response.getGuid();
                                Intent intent = new Intent();
                                intent.putExtra("key_active_scene_guid", sceneGuid);
                                activity.setResult(SceneActivity.RESULT_CODE_UPDATE_SCENE, intent);
                            });
                        }
                    } else {
                        activity.dismissProgressDialogAndShowError();
                    }
                }
            });
        };
    }

    /**
     * Builds the edit-mode save handler; the name is not checked here because it was validated
     * when it was committed.
     */
    private View.OnClickListener saveSceneListener(@NotNull NoonScene scene) {
        final SceneActivity activity = this;
        return v -> {
            // Check to verify there are lines on
            boolean foundLineOn = false;
            for (NoonLine line : activity.mSpace.getLines()) {
                if (line.getLineState() == null) {
                    continue;
                }
                if (line.getLineState().equals("on")) {
                    foundLineOn = true;
                    break;
                }
            }

            if (!foundLineOn) {
                DialogUtils.showMessageDialog(activity, R.string.edit_scene_lines_on_error_dialog_title, R.string
                        .edit_scene_lines_on_error_dialog_msg, R.drawable.dialog_warning);
                return;
            }

            // Unlike the create request, this one sets no space or type; the scene is identified
            // by the guid passed to alterScene.
            NoonAlterSceneRequest request = new NoonAlterSceneRequest();
            request.setName(activity.mCurrentSceneName);
            request.setIcon(activity.mCurrentSceneIconApiName);

            ArrayList<NoonLine> lines = (ArrayList<NoonLine>) activity.mAdapter.getLines();
            if (lines != null) {
                for (final NoonLine line : lines) {
                    final boolean dimmable = BulbType.findBulbType(line.getBulbType()).isDimmable();
                    final long dimmerLevel;
                    final boolean lineOn = line.getLineState() != null && line.getLineState().equals("on");
                    if (dimmable) {
                        dimmerLevel = line.getDimmingLevel();
                    } else {
                        dimmerLevel = lineOn ? 100 : 0;
                    }
                    final NoonLightLevelRequest lightLevel = new NoonLightLevelRequest();
                    lightLevel.setLine(line.getGuid());
                    lightLevel.setValue(dimmerLevel);
                    lightLevel.setLineState(line.getLineState());
                    request.getLightLevels().add(lightLevel);
                }
            }

            final String progressMessage = activity.getString(R.string.modify_scene_dialog_save, activity.mCurrentSceneName);
            activity.mSaveButton.setEnabled(false);
            activity.mProgressDialog = DialogUtils.showProgressDialog(activity, progressMessage);
            activity.mProgressDialog.setOnDismissListener(dialog -> activity.mSaveButton.setEnabled(true));
            activity.mScenesGuidHelper.startListening();

            KushHelper.getInstance().alterScene(scene.getGuid(), request, new SimpleCallback<NoonAlterSceneResponse>("alterScene") {
                @Override
                public void onCallback(final boolean success, @Nullable final NoonAlterSceneResponse response) {
                    // The whole outcome is handled on the main thread because it touches views and
                    // the activity result.
                    activity.runOnUiThread(() -> {
                        if (success) {
                            // Writes the space's current lights-on flag and the returned scene to
                            // the model service before the guid is handed back.
                            NoonModelService.getInstance().alterLightsOn(activity.mSpace.getGuid(), activity.mSpace.getLightsOn());
                            if (response != null) {
                                NoonModelService.getInstance().alterScene(activity.mSpace.getGuid(), scene.getGuid(), response);
                                // Hand the scene guid back to the caller
                                final String sceneGuid = response.getGuid();
                                Intent intent = new Intent();
                                intent.putExtra("key_active_scene_guid", sceneGuid);
                                activity.setResult(SceneActivity.RESULT_CODE_UPDATE_SCENE, intent);
                            }
                        } else {
                            activity.dismissProgressDialogAndShowError();
                        }
                    });
                }
            });
        };
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Shared exit path, also used by the error dialogs and by a guid match.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    final void dismissProgressDialogAndShowError() {
        // Closing the progress dialog first re-enables the save button; dismissing the service
        // error dialog then closes the screen.
        dismissProgressDialog();
        DialogUtils.showServiceErrorDialog(this, this::onBackPressed);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /*
     * MatchingGuidsHelper callback overrides
     */

    @Override
    public void onGuidsMatch() {
        // A match ends the save: the dialog closes and the screen exits, delivering any result set
        // by the request callback.
        dismissProgressDialog();
        onBackPressed();
    }

    @Override
    public void onGuidsMatchTimeout() {
        // On a timeout, the scene error dialog is shown; its dismissal closes the screen.
        dismissProgressDialog();
        showSceneErrorDialog();
    }

    @Override
    public void onListeningToGuidsError() {
        // Handled the same way as a timeout.
        dismissProgressDialog();
        showSceneErrorDialog();
    }
}
