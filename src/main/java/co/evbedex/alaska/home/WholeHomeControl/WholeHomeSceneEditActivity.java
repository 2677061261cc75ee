/*
 * Screen for editing one whole-home scene: its name, the rooms (spaces) it sets, and the scene or
 * all-off state chosen for each room. init() reads the current structure and the scene from the
 * intent, takes a snapshot of the scene's spaces, and wires the name field, room list, add-room
 * row, director-access row and Done button; it runs again on every onResume. Done either creates
 * the scene or sends an alter request built by comparing the snapshot with the current spaces,
 * then updates the local model through NoonModelService and shows a dialog whose OK closes the
 * whole task. Moves to sub-screens put the scene in the intent and finish this activity, so edits
 * travel with the intent rather than in shared state.
 */
package co.evbedex.alaska.home.WholeHomeControl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonChangeWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonReyWholeHomeScene;
import co.evbedex.alaska.model.NoonReyWholeHomeSceneSpace;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.model.NoonWholeHomeSceneControlSpace;
import co.evbedex.alaska.model.NoonWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonWholeHomeSceneResponse;
import co.evbedex.alaska.model.NoonWholeHomeSceneSpace;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.settings.SettingsItemView;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity that edits a draft or saved whole-home scene and saves it to the server.
 */
public class WholeHomeSceneEditActivity extends SetupBaseActivity {

    /**
     * View references, bound in onCreate before init() touches them.
     */
    Button mDoneButton;
    TextView mSceneNameTitle;
    View mErrorBorder;
    View mBottomBorder;
    ImageView mPencilButton;
    EditText mSceneName;
    WholeHomeSceneItemView mEditDirectors;
    RecyclerView mRecycler;
    TextView mEdit;
    SettingsItemView mAddRoom;

    private RoomsAndScenesAdapter mAdapter;
    /**
     * Toggled by the pencil button; transitions() reads it to slide row delete icons in or out.
     */
    private boolean mEditMode = false;
    private NoonWholeHomeScene mScene;
    /**
     * Set when a real save starts; onBackPressed reads it to decide whether to reopen the
     * add-rooms screen.
     */
    private boolean mDoneIsClicked = false;
    private NoonStructure mStructure;
    private List<NoonWholeHomeScene> mScenes;
    /**
     * Only ever set to true, from the intent extra; together with a null guid it chooses create
     * over alter.
     */
    private boolean mEditingExistingWHS = false;
    /**
     * Last accepted name; validateSceneNameField() excludes it from the duplicate check and uses
     * it when the field is not shown.
     */
    private String wholeHomeSceneName = "";
    /**
     * True when the scene name matches either default scene name ignoring case; name editing is
     * then locked.
     */
    private boolean isDefaultWHS = false;
    /**
     * Loaded from resources in onCreate before init(), which compares the scene name with them.
     */
    private String DEFAULT_ALL_OFF_SCENE_NAME;
    private String DEFAULT_WELCOME_HOME_SCENE_NAME;
    Dialog mProgressDialog;
    /**
     * Created in the Done handler just before a save, so the network callbacks can post their
     * dialogs through it.
     */
    Handler mHandler;

    static final String TAG = Tag.make(WholeHomeSceneEditActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated; instead of restoring state it
        // closes every activity in the task.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        } else {
            super.onCreate(null);
        }
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_whole_home_scene_edit);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mSceneNameTitle = (TextView) findViewById(R.id.scene_name_title);
        mErrorBorder = findViewById(R.id.error_border);
        mBottomBorder = findViewById(R.id.scene_name_underline);
        mPencilButton = (ImageView) findViewById(R.id.edit_text);
        mSceneName = (EditText) findViewById(R.id.scene_name);
        mEditDirectors = (WholeHomeSceneItemView) findViewById(R.id.edit_directors);
        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        mEdit = (TextView) findViewById(R.id.edit);
        mAddRoom = (SettingsItemView) findViewById(R.id.add_room);
        subscribeToViperMsg();
        setHeaderTitle(R.string.settings_home_control);
        // These must be read before init(), which uses them to detect default scenes.
        DEFAULT_ALL_OFF_SCENE_NAME = getResources().getString(R.string.whole_home_scene_default_scene_away);
        DEFAULT_WELCOME_HOME_SCENE_NAME = getResources().getString(R.string.whole_home_scene_default_scene_welcome_home);
        init();
        mAdapter.notifyDataSetChanged();

        // Installed after init(), so it replaces the null listener init() sets for default scenes;
        // enableEditMode() then hides the pencil for those.
        mPencilButton.setOnClickListener(view -> {
            //Toggle edit mode
            mEditMode = !mEditMode;
            if (mEditMode) {
                enableEditMode();
            } else {
                disableEditMode();
            }
        });
    }

    /**
     * Leaving edit mode with an invalid name is blocked: the error border replaces the underline
     * and the title pulses.
     */
    @Override
    public void onBackPressed() {
        if (mEditMode) {
            if (!validateSceneNameField()) {
                mErrorBorder.setVisibility(View.VISIBLE);
                mBottomBorder.setVisibility(View.INVISIBLE);
                animateViewScale(mSceneNameTitle);
                return;
            }
        }
        super.onBackPressed();
        Log.d(TAG, "onBackPressed: ");
        // After the normal back handling, an unsaved draft (no guid, Done never pressed) is passed
        // back to the add-rooms screen so the chosen rooms are kept.
        if (!mDoneIsClicked && mScene.getGuid() == null) {
            Intent i = new Intent(this, WholeHomeSceneAddRoomsActivity.class);
            i.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
            startActivity(i);
        }
    }

    /**
     * On first launch init() runs here as well as in onCreate; each run rebuilds the adapter and
     * listeners from the intent.
     */
    @Override
    public void onResume() {
        super.onResume();
        init();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Precondition: the intent must supply the scene, either by guid with the edit flag or as a
     * full EXTRA_WHOLE_HOME_SCENE object, because later steps dereference mScene without a check.
     */
    private void init() {
        mStructure = NoonModelService.getInstance().
                getCurrentStructure(this);
        mScenes = mStructure.getScenes();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE", false)) {
            mEditingExistingWHS = true;
        }
        // An existing scene is looked up by guid in the current structure, and its name becomes
        // the accepted name for duplicate checks.
        if (mEditingExistingWHS && getIntent().getStringExtra("EXTRA_WHOLE_HOME_SCENE_GUID") != null) {
            String guid = getIntent().getStringExtra("EXTRA_WHOLE_HOME_SCENE_GUID");
            mScene = ModelUtils.findWholeHomeSceneInCurrentStructure(mStructure, guid);
            if (mScene != null) {
                mSceneName.setText(mScene.getName());
                wholeHomeSceneName = mScene.getName();
            } else {
                Log.e(TAG, "init: Unable to edit a scene when it is null.");
            }
        }
        // A full scene extra is applied second, so it replaces any scene found by guid;
        // wholeHomeSceneName keeps its value from the guid branch, or stays empty.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("EXTRA_WHOLE_HOME_SCENE") != null) {
            mScene = (NoonWholeHomeScene) getIntent().getExtras().get("EXTRA_WHOLE_HOME_SCENE");
            mSceneName.setText(mScene.getName());
        }
        // Snapshot used by getAlterRequest(). The identity map builds a new list holding the same
        // element objects, so removing rooms from the scene later does not change this list.
        if (mScene.getSpaces() == null || mScene.getSpaces().size() == 0) {
            originalSceneSpaces = new ArrayList<>();
        } else {
            originalSceneSpaces = CollectionsKt.map(mScene.getSpaces(),
                    s -> s);
        }
        // Default scenes keep their names; any other scene becomes editable when the field is
        // tapped, which installs the IME handler and input filters.
        if (!mScene.getName().equalsIgnoreCase(DEFAULT_ALL_OFF_SCENE_NAME) && !mScene.getName().equalsIgnoreCase(DEFAULT_WELCOME_HOME_SCENE_NAME)) {
            mSceneName.setOnClickListener(view -> {
                mSceneName.setCursorVisible(true);
                mSceneName.setFocusableInTouchMode(true);
                mSceneName.setOnEditorActionListener((view1, i, event) -> {
                    // IME Done validates the name: if it fails, the title pulses and the event is
                    // consumed; if it passes, the trimmed text becomes the accepted name.
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        if (!validateSceneNameField()) {
                            animateViewScale(mSceneNameTitle);
                            return true;
                        }
                        wholeHomeSceneName = mSceneName.getText().toString().trim();
                        mSceneName.setText(wholeHomeSceneName);
                        return true;
                    }
                    // Any other editor action clears the error border and returns false, so the
                    // system's default handling still runs.
                    mErrorBorder.setVisibility(View.INVISIBLE);
                    mBottomBorder.setVisibility(View.VISIBLE);
                    return false;
                });
                // Input is limited to the basic character filter and 14 characters.
                mSceneName.setFilters(new InputFilter[]{DialogUtils.getBasicCharactersFilter(), new InputFilter.LengthFilter(14)});
            });
        } else {
            isDefaultWHS = true;
            mPencilButton.setVisibility(View.INVISIBLE);
            mPencilButton.setOnClickListener(null);
        }
        mAddRoom.setText(R.string.whole_home_scene_add_a_room);
        // Add-room passes both the guid and the full scene, then finishes; the scene comes back
        // through the add-rooms screen's intent.
        mAddRoom.setOnClickListener(view -> {
            Intent i = new Intent(this, WholeHomeSceneAddRoomsActivity.class);
            i.putExtra("EXTRA_WHOLE_HOME_SCENE_GUID", mScene.getGuid());
            i.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
            startActivity(i);
            finish();
        });
        // The adapter gets the scene's own spaces list, which the row delete handler later edits.
        mAdapter = new RoomsAndScenesAdapter(this, mScene.getSpaces());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setLayoutManager(layoutManager);
        //Validation for Done Button
        if (incompleteSpaceCheck()) {
            mDoneButton.setOnClickListener(view -> showAddARoomModal());
            mDoneButton.setAlpha(.8f);
        } else if (incompleteSceneCheck()) {
            mDoneButton.setOnClickListener(view -> showAddASceneModal());
            mDoneButton.setAlpha(.8f);
        } else {
            mDoneButton.setOnClickListener(view -> {
                mDoneIsClicked = true;
                // The name is validated only if it differs from the scene's stored name, so an
                // unchanged name always passes.
                if (!mSceneName.getText().toString().trim().equals(mScene.getName())) {
                    if (!validateSceneNameField()) {
                        mErrorBorder.setVisibility(View.VISIBLE);
                        mBottomBorder.setVisibility(View.INVISIBLE);
                        animateViewScale(mSceneNameTitle);
                        return;
                    }
                }
                mHandler = new Handler();
                // A new scene is created only when the edit flag is off and no guid exists; a
                // scene that already has a guid is always altered.
                if (!mEditingExistingWHS && mScene.getGuid() == null) {
                    createWHS();
                } else {
                    alterExistingWHS();
                }
            });
        }
        // The name field starts unfocusable; tapping it or the pencil turns on
        // focusableInTouchMode, which also makes it focusable.
        mSceneName.setFocusable(false);
        mEditDirectors.setText(R.string.whole_home_scene_edit_whole_home_access);
        mEditDirectors.mDescription.setVisibility(View.VISIBLE);
        mEditDirectors.mBottomLine.setVisibility(View.INVISIBLE);
        // Counts devices of type "sativa", outside the "room_add_room" placeholder, whose
        // wholeHomeScenes capability is above zero. It decides whether the director-access row can
        // be opened at all.
        int count = 0;
        for (NoonSpace space : mStructure.getSpaces()) {
            if (space != null && space.getDevices() != null && !space.getGuid().equals("room_add_room")) {
                for (NoonDevice device : space.getDevices()) {
                    if (device != null && device.getType() != null && device.getType().equalsIgnoreCase("sativa")) {
                        if (device.getCapabilities() != null && device.getCapabilities().getWholeHomeScenes() != null) {
                            if (device.getCapabilities().getWholeHomeScenes() > 0) {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        // No capable device: tapping the row only shows the software-update dialog.
        if (count == 0) {
            mEditDirectors.mDescription.setText(R.string.whole_home_scene_edit_whole_home_access_sub_text);
            mEditDirectors.setOnClickListener(view -> showOtaNeededModal());
        } else if (mScene.getControlSpaces().size() == mStructure.getSpaces().size()) {
            mEditDirectors.mDescription.setText(R.string.whole_home_scene_edit_whole_home_access_sub_text);
            mEditDirectors.setOnClickListener(view -> {
                Intent i = new Intent(this, WholeHomeSceneEditDirectorsActivity.class);
                if (validateSceneNameField()) {
                    mScene.setName(mSceneName.getText().toString().trim());
                }
                i.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
                startActivity(i);
                finish();
            });
        } else {
            mEditDirectors.mDescription.setText(mScene.getControlSpaces().size() + " out of " + mStructure.getSpaces().size() + " selected");
            mEditDirectors.setOnClickListener(view -> {
                Intent i = new Intent(this, WholeHomeSceneEditDirectorsActivity.class);
                if (validateSceneNameField()) {
                    mScene.setName(mSceneName.getText().toString().trim());
                }
                i.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
                startActivity(i);
                finish();
            });
        }
    }

    /**
     * Switches to edit mode. A default scene only hides the pencil; for other scenes the name
     * field gets the same IME Done handling and filters that init() installs when the field is
     * tapped.
     */
    private void enableEditMode() {
        mEdit.setText(R.string.done);
        if (isDefaultWHS) {
            mPencilButton.setOnClickListener(null);
            mPencilButton.setVisibility(View.GONE);
            return;
        } else {
            mPencilButton.setVisibility(View.VISIBLE);

        }
        mSceneName.setCursorVisible(true);
        mSceneName.setFocusableInTouchMode(true);
        mSceneName.setOnEditorActionListener((view, i, event) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                if (!validateSceneNameField()) {
                    animateViewScale(mSceneNameTitle);
                    return true;
                }
                wholeHomeSceneName = mSceneName.getText().toString().trim();
                mSceneName.setText(wholeHomeSceneName);
                return true;
            }
            mErrorBorder.setVisibility(View.INVISIBLE);
            mBottomBorder.setVisibility(View.VISIBLE);
            return false;
        });
        mSceneName.setFilters(new InputFilter[]{DialogUtils.getBasicCharactersFilter(), new InputFilter.LengthFilter(14)});
    }

    /**
     * Leaves edit mode: hides the soft keyboard and the cursor; default scenes only get the label
     * changed.
     */
    private void disableEditMode() {
        mEdit.setText(R.string.edit);
        if (isDefaultWHS) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSceneName.getWindowToken(), 0);
        }
        mSceneName.setCursorVisible(false);
    }

    /**
     * Saves changes to an existing scene. The name is copied into mScene before the request is
     * built, so both the request and the local model update use the trimmed field text.
     */
    private void alterExistingWHS() {
        Log.d(TAG, "sendWholeHomeSceneRequest: ");
        mProgressDialog = DialogUtils.showProgressDialog(this, getResources().getString(R.string.saving_scenes_progress_message) + " " + mSceneName.getText().toString().trim());
        mProgressDialog.show();
        mScene.setName(mSceneName.getText().toString().trim());
        NoonAlterWholeHomeSceneRequest request = getAlterRequest();
        KushHelper.getInstance().alterWholeHomeScene(mStructure.getGuid(), mScene.getGuid(), request,
                new retrofit2.Callback<NoonWholeHomeSceneResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<NoonWholeHomeSceneResponse> call, @NonNull Response<NoonWholeHomeSceneResponse> response) {
                        // Only a successful HTTP status updates the local model and posts the
                        // updated dialog.
                        if (response.isSuccessful()) {
                            Log.d(TAG, "onResponse: successfully altered wholeHomeScene.");
                            NoonModelService.getInstance().alterWholeHomeScene(mStructure.getGuid(), mScene);
                            mProgressDialog.dismiss();
                            mHandler.post(() -> showUpdateDirectorModal());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<NoonWholeHomeSceneResponse> call, @NonNull Throwable t) {
                        // A network failure dismisses progress and runs the back handling, which
                        // can reopen add-rooms for an unsaved draft.
                        Log.e(TAG, "onFailure: Unable to alter WholeHomeScene" + t.getMessage());
                        mProgressDialog.dismiss();
                        onBackPressed();
                    }
                });
    }

    /**
     * OK closes the task through startHomeActivity().
     */
    final void showUpdateDirectorModal() {
        DialogUtils.showMessageDialog(this, R.string.whole_home_scene_modal_scene_updated_title,
                R.string.whole_home_scene_modal_scene_updated_message, R.drawable.cloud, R.string.ok, () -> startHomeActivity());
    }


    /**
     * Creates a new scene from getCreateRequest(). The progress dialog comes from DialogUtils, and
     * no separate show() call follows here.
     */
    private void createWHS() {
        Log.d(TAG, "createWHS: ");
        mProgressDialog = DialogUtils.showProgressDialog(this, getResources().getString(R.string.saving_scenes_progress_message) + " " + mSceneName.getText().toString().trim());
        NoonWholeHomeSceneRequest request = getCreateRequest();
        KushHelper.getInstance().createWholeHomeScene(mStructure.getGuid(), request,
                new retrofit2.Callback<NoonWholeHomeSceneResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<NoonWholeHomeSceneResponse> call, @NonNull Response<NoonWholeHomeSceneResponse> response) {
                        Log.d(TAG, "onResponse: successfully created wholeHomeScene.");
                        mProgressDialog.dismiss();
                        // The new guid is read from the first scene in the response body. Any
                        // exception while reading it, such as a missing body or an empty list, is
                        // only logged and the local model is not updated; the created dialog is
                        // posted in every case.
                        try {
                            String guid = ((NoonWholeHomeScene) response.body().getScenes().get(0)).getGuid();
                            mScene.setGuid(guid);
                            NoonModelService.getInstance().createWholeHomeScene(mStructure.getGuid(), mScene);
                        } catch (Exception e) {
                            Log.e(TAG, "onResponse: Could not get whole home scene guid from response.");
                        }
                        mHandler.post(() -> showSceneCreatedModal());
                    }

                    @Override
                    public void onFailure(@NonNull Call<NoonWholeHomeSceneResponse> call, @NonNull Throwable t) {
                        Log.e(TAG, "onFailure: Unable to create wholeHomeScene. " + t.getMessage());
                        mProgressDialog.dismiss();
                        // Only a failure whose message equals "timeout", ignoring case, gets the
                        // timeout dialog; any other failure closes the task at once.
                        if (t.getMessage() != null && t.getMessage().equalsIgnoreCase("timeout")) {
                            mHandler.post(() -> showTimeoutErrorModal());
                        } else {
                            startHomeActivity();
                        }
                    }
                });
    }

    /**
     * Tells the user the save did not reach the director; OK closes the task.
     */
    final void showTimeoutErrorModal() {
        DialogUtils.showMessageDialog(this, "Scene Error", "Unable to update scenes on the Director. Check again later.",
                R.drawable.dialog_warning, () -> startHomeActivity());
    }

    /**
     * Confirms creation; it reuses the updated-message string, and OK closes the task.
     */
    final void showSceneCreatedModal() {
        DialogUtils.showMessageDialog(this, R.string.whole_home_scene_modal_scene_created_title,
                R.string.whole_home_scene_modal_scene_updated_message, R.drawable.cloud, R.string.ok, () -> startHomeActivity());
    }

    /**
     * Shown when no capable device was counted in init(); it has no follow-up action.
     */
    private void showOtaNeededModal(){
        DialogUtils.showMessageDialog(this, "Director Control", "Unable to control home scenes from Directors. A software update is required. Check again later.",
                R.drawable.dialog_warning, null);
    }

    /**
     * Finishes this activity and all below it in the task.
     */
    final void startHomeActivity() {
        finishAffinity();
    }


    /**
     * Builds a single-scene create request. Control spaces become guid strings; each room gets
     * allOff true when its allOff is TRUE, otherwise its scene guid, never both. For example, room
     * A with allOff true and room B with scene x give [{A, allOff}, {B, scene x}].
     */
    private NoonWholeHomeSceneRequest getCreateRequest() {
        List<NoonReyWholeHomeScene> scenes = new ArrayList<>();
        List<String> controlSpaceGuids = new ArrayList<>();
        List<NoonReyWholeHomeSceneSpace> newSpaces = new ArrayList<>();
        for (NoonWholeHomeSceneControlSpace space : mScene.getControlSpaces()) {
            controlSpaceGuids.add(space.getGuid().toString());
        }
        for (NoonWholeHomeSceneSpace space : mScene.getSpaces()) {
            NoonReyWholeHomeSceneSpace whs = new NoonReyWholeHomeSceneSpace();
            whs.setSpace(space.getSpaceGuid());
            if (space.getAllOff() != null && space.getAllOff()) {
                whs.setAllOff(true);
            } else {
                whs.setScene(space.getSceneGuid());
            }
            newSpaces.add(whs);
        }
        NoonReyWholeHomeScene scene = new NoonReyWholeHomeScene();
        scene.setName(mScene.getName());
        scene.setControlSpaces(controlSpaceGuids);
        scene.setSpaces(newSpaces);
        scenes.add(scene);
        NoonWholeHomeSceneRequest request = new NoonWholeHomeSceneRequest();
        request.setScenes(scenes);
        return request;

    }

    /**
     * Spaces captured by init() when the screen was built; the baseline for the alter diff.
     */
    private List<NoonWholeHomeSceneSpace> originalSceneSpaces;

    /**
     * Builds the alter request in three passes. 1) Each original space except the placeholder is
     * kept (delete false, with the snapshot's allOff or scene) if its guid is still in the scene,
     * compared ignoring case; otherwise it is marked delete. 2) Current spaces not yet listed are
     * added with their own values. 3) Every structure space missing from the scene is marked
     * delete. Example: original [A,B], current [A,C], structure [A,B,C,D] gives A keep, B delete,
     * C add, B delete, D delete.
     */
    private NoonAlterWholeHomeSceneRequest getAlterRequest() {
        List<String> controlSpaceGuids = new ArrayList<>();
        List<NoonReyWholeHomeSceneSpace> newSpaces = new ArrayList<>();

        for (int i = 0; i < originalSceneSpaces.size(); i++) {
            NoonReyWholeHomeSceneSpace noonReyWholeHomeSceneSpace = new NoonReyWholeHomeSceneSpace();
            if (originalSceneSpaces.get(i).getSpaceGuid().equals("room_add_room")) {
                continue;
            }
            noonReyWholeHomeSceneSpace.setSpace(originalSceneSpaces.get(i).getSpaceGuid());
            for (int j = 0; j < mScene.getSpaces().size(); j++) {
                if (originalSceneSpaces.get(i).getSpaceGuid().equalsIgnoreCase(mScene.getSpaces().get(j).getSpaceGuid())) {
                    noonReyWholeHomeSceneSpace.setDelete(false);
                }
            }
            // A null delete flag means pass 1 found no match for this original space in the
            // current scene.
            if (noonReyWholeHomeSceneSpace.getDelete() == null) {
                noonReyWholeHomeSceneSpace.setDelete(true);
            } else {
                if (originalSceneSpaces.get(i).getAllOff() != null && originalSceneSpaces.get(i).getAllOff()) {
                    noonReyWholeHomeSceneSpace.setAllOff(true);
                } else {
                    noonReyWholeHomeSceneSpace.setScene(originalSceneSpaces.get(i).getSceneGuid());
                }
            }
            newSpaces.add(noonReyWholeHomeSceneSpace);
        }

        // Pass 2 adds rooms that are new since the snapshot; these entries carry no delete flag.
        for (int i = 0; i < mScene.getSpaces().size(); i++) {
            NoonReyWholeHomeSceneSpace noonReyWholeHomeSceneSpace = new NoonReyWholeHomeSceneSpace();
            boolean existsInNewSpaces = false;
            for (int j = 0; j < newSpaces.size(); j++) {
                if (mScene.getSpaces().get(i).getSpaceGuid().equalsIgnoreCase(newSpaces.get(j).getSpace())) {
                    existsInNewSpaces = true;
                }
            }
            if (!existsInNewSpaces) {
                noonReyWholeHomeSceneSpace.setSpace(mScene.getSpaces().get(i).getSpaceGuid());
                if (mScene.getSpaces().get(i).getAllOff() != null && mScene.getSpaces().get(i).getAllOff()) {
                    noonReyWholeHomeSceneSpace.setAllOff(true);
                } else {
                    noonReyWholeHomeSceneSpace.setScene(mScene.getSpaces().get(i).getSceneGuid());
                }
                newSpaces.add(noonReyWholeHomeSceneSpace);
            }
        }

        for (NoonWholeHomeSceneControlSpace space : mScene.getControlSpaces()) {
            controlSpaceGuids.add(space.getGuid().toString());
        }

        // Pass 3 can repeat a space that pass 1 already marked for deletion, giving two delete
        // entries for it.
        for (NoonSpace space : mStructure.getSpaces()) {
            if (space.getGuid().equals("room_add_room")) {
                continue;
            }
            boolean isInNewSpaces = false;
            for (NoonWholeHomeSceneSpace newSpace : mScene.getSpaces()) {
                if (newSpace.getSpaceGuid().equalsIgnoreCase(space.getGuid())) {
                    isInNewSpaces = true;
                }
            }
            if (!isInNewSpaces) {
                NoonReyWholeHomeSceneSpace noonReyWholeHomeSceneSpace = new NoonReyWholeHomeSceneSpace();
                noonReyWholeHomeSceneSpace.setDelete(true);
                noonReyWholeHomeSceneSpace.setSpace(space.getGuid());
                newSpaces.add(noonReyWholeHomeSceneSpace);
            }
        }

        NoonAlterWholeHomeSceneRequest request = new NoonAlterWholeHomeSceneRequest();
        // The name comes from the field text, trimmed, the same value alterExistingWHS() wrote
        // into mScene.
        request.setName(mSceneName.getText().toString().trim());
        request.setControlSpaces(controlSpaceGuids);
        request.setSpaces(newSpaces);
        return request;
    }

    /**
     * True at the first space with no space guid, or with neither a scene guid nor an allOff
     * value. An allOff of FALSE counts as set. It is called only after incompleteSpaceCheck()
     * returns false, so the list is non-null.
     */
    private boolean incompleteSceneCheck() {
        for (NoonWholeHomeSceneSpace space : mScene.getSpaces()) {
            if (space.getSpaceGuid() == null) {
                return true;
            }
            if (space.getSceneGuid() == null && space.getAllOff() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty spaces list counts as incomplete.
     */
    private boolean incompleteSpaceCheck() {
        if (mScene.getSpaces() == null || mScene.getSpaces().size() == 0) {
            return true;
        }
        return false;
    }

    private void showAddARoomModal() {
        DialogUtils.showMessageDialog(this, R.string.add_a_room, R.string.select_a_scene_for_home_space, R.drawable.dialog_warning, R.string.ok, null);
    }

    private void showAddASceneModal() {
        DialogUtils.showMessageDialog(this, R.string.select_a_scene, R.string.select_a_scene_for_home_scene, R.drawable.dialog_warning, R.string.ok, null);
    }

    /**
     * Shows one row per scene space. Tapping the title, subtitle or row container opens the
     * room-scene picker with that space guid and the full scene, then finishes this activity.
     */
    public class RoomsAndScenesAdapter extends RecyclerView.Adapter<RoomsAndScenesAdapter.RoomsAndScenesViewHolder> {

        private List<NoonWholeHomeSceneSpace> mSpaces;
        private Context mContext;

        public RoomsAndScenesAdapter(@NonNull Context context, @NonNull List<NoonWholeHomeSceneSpace> spaces) {
            mContext = context;
            mSpaces = spaces;
        }

        @NonNull
        @Override
        public RoomsAndScenesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.view_whole_home_scene_room_and_scene_item_view, viewGroup, false);
            return new RoomsAndScenesViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RoomsAndScenesViewHolder holder, final int i) {
            holder.setSpace(mSpaces.get(i));
            // setSpace() has already set a title listener; this one replaces it, so a title tap
            // also passes the scene.
            holder.mTitle.setOnClickListener(view -> {
                Intent intent = new Intent(WholeHomeSceneEditActivity.this, WholeHomeSceneSelectRoomSceneActivity.class);
                intent.putExtra("extra_space_guid", mSpaces.get(i).getSpaceGuid());
                intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
                startActivity(intent);
                finish();
            });
            holder.mContainer.setOnClickListener(view -> {
                Intent intent = new Intent(WholeHomeSceneEditActivity.this, WholeHomeSceneSelectRoomSceneActivity.class);
                intent.putExtra("extra_space_guid", mSpaces.get(i).getSpaceGuid());
                intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
                startActivity(intent);
                finish();
            });
            holder.mSubTitle.setOnClickListener(view -> {
                Intent intent = new Intent(WholeHomeSceneEditActivity.this, WholeHomeSceneSelectRoomSceneActivity.class);
                intent.putExtra("extra_space_guid", mSpaces.get(i).getSpaceGuid());
                intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
                startActivity(intent);
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return mSpaces.size();
        }

        /**
         * Holds one row. mSpaceScene and mSpaceName belong to the space last bound, and the delete
         * dialog uses them.
         */
        class RoomsAndScenesViewHolder extends RecyclerView.ViewHolder {
            TextView mTitle;
            TextView mSubTitle;
            ImageView mDelete;
            ImageView mOptions;
            LinearLayout mContainer;

            private boolean didLoad = false;
            private NoonWholeHomeSceneSpace mSpaceScene;
            private String mSpaceName = "";

            RoomsAndScenesViewHolder(@NonNull View itemView) {
                super(itemView);
                mTitle = (TextView) itemView.findViewById(R.id.title);
                mSubTitle = (TextView) itemView.findViewById(R.id.subtitle);
                mDelete = (ImageView) itemView.findViewById(R.id.delete);
                mOptions = (ImageView) itemView.findViewById(R.id.options);
                mContainer = (LinearLayout) itemView.findViewById(R.id.container);
                // The options icon opens a right-aligned popup from the delete menu; its remove
                // item asks for confirmation.
                mOptions.setOnClickListener(view -> showPopupMenu(itemView, getPopupMenuResId(), getOnMenuItemClickListener()));
            }

            private void showPopupMenu(View view, @MenuRes int resId, PopupMenu.OnMenuItemClickListener listener) {
                final PopupMenu menu = new PopupMenu(WholeHomeSceneEditActivity.this, view);
                menu.setOnMenuItemClickListener(listener);
                menu.setGravity(Gravity.RIGHT);
                menu.getMenuInflater().inflate(resId, menu.getMenu());
                menu.show();
            }

            private PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener() {
                // Returns true for every item, so each click counts as handled; only the remove
                // item does anything.
                return item -> {
                    if (item.getItemId() == R.id.remove) {
                        showDeleteModal();
                    }
                    return true;
                };
            }

            /**
             * Binds a space: the title is the structure space's name and the subtitle is the
             * chosen state. mSpaceName changes only when a name is found, so a reused holder can
             * keep an earlier row's name.
             */
            public void setSpace(@NonNull NoonWholeHomeSceneSpace space) {
                mSpaceScene = space;
                NoonSpace noonSpace = ModelUtils.findSpaceInCurrentStructure(mSpaceScene.getSpaceGuid());
                if (noonSpace != null && noonSpace.getName() != null) {
                    mSpaceName = noonSpace.getName();
                } else {
                    Log.e(TAG, "setSpace: Unable to get space name for NoonWholeHomeScene");
                }
                mTitle.setText(mSpaceName);
                mTitle.setOnClickListener(view -> {
                    Intent intent = new Intent(WholeHomeSceneEditActivity.this, WholeHomeSceneSelectRoomSceneActivity.class);
                    intent.putExtra("extra_space_guid", mSpaceScene.getSpaceGuid());
                    startActivity(intent);
                    finish();
                });

                Log.d(TAG, "setSpace: " + mSpaceScene);
                // Subtitle cases: allOff TRUE shows the all-off text in grey; a scene guid that
                // resolves in this space shows that scene's name in grey; an unresolved guid or no
                // guid shows the select-a-scene prompt in the highlight colour.
                if (mSpaceScene.getAllOff() != null && mSpaceScene.getAllOff()) {
                    mSubTitle.setText(R.string.all_off);
                    int grey = Color.parseColor("#959595");
                    mSubTitle.setTextColor(grey);
                } else if (mSpaceScene.getSceneGuid() != null) {
                    NoonScene found = noonSpace == null ? null : ModelUtils.findScene(space.getSceneGuid(), noonSpace.getGuid());
                    if (found == null || found.getName() == null) {
                        mSubTitle.setText(R.string.whole_home_scene_select_a_scene);
                        int yellow = Color.parseColor("#f4bc07");
                        mSubTitle.setTextColor(yellow);
                    } else {
                        mSubTitle.setText(found.getName());
                        int grey = Color.parseColor("#959595");
                        mSubTitle.setTextColor(grey);
                    }
                } else {
                    int yellow = Color.parseColor("#f4bc07");
                    mSubTitle.setTextColor(yellow);
                    mSubTitle.setText(R.string.whole_home_scene_select_a_scene);
                }
            }

            /**
             * Delegates to transitions().
             */
            private void isInEditMode() {
                transitions();
            }

            /**
             * swipes the views.
             */
            private void transitions() {
                // Entering edit mode fades the delete icon in while it slides 40 px, and the click
                // handler is attached only once the animation ends; the container shifts 100 px.
                if (mEditMode) {
                    mDelete.setAlpha(0);
                    mDelete.setVisibility(View.VISIBLE);
                    mDelete.animate().setDuration(350).translationX(40f)
                            .alpha(1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mDelete.setVisibility(View.VISIBLE);
                            mDelete.setOnClickListener(view -> {
                                showDeleteModal();
                            });
                        }
                    });

                    mContainer.animate().setDuration(350).translationX(100f).start();
                } else {
                    // When leaving edit mode, the first call only sets didLoad; later calls fade
                    // the icon out, move it -40 px, shift the container -50 px, and hide the icon
                    // at the end.
                    if (didLoad) {
                        mDelete.animate().setDuration(350).alpha(0f)
                                .translationX(-40).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mDelete.setVisibility(View.GONE);
                            }
                        });

                        mContainer.animate().setDuration(350).translationX(-50).start();
                    } else {
                        didLoad = true;
                    }
                }
            }

            /**
             * Confirms removal with Keep and Remove buttons. Remove takes the space out of the
             * adapter list and the scene's list, then refreshes the add-room row and the Done
             * logic the same way init() does, and rebinds the list.
             */
            final void showDeleteModal() {
                DialogUtils.showConfirmationDialog(WholeHomeSceneEditActivity.this, R.string.remove_room_header,
                        getResources().getString(R.string.remove_space_message_part_one) + " " + mSpaceName + " " + getResources().getString(R.string.remove_space_message_part_two),
                        R.drawable.dialog_warning, R.string.keep, R.string.remove, null, () -> {
                            Log.d(TAG, "showDeleteModal: DELETE " + mSpaceName);
                            mSpaces.remove(mSpaceScene);
                            mScene.getSpaces().remove(mSpaceScene);
                            // Add-room stays available while the structure has more spaces than
                            // the scene; e.g. 4 structure spaces and 3 scene spaces keep it
                            // visible, while equal counts hide it.
                            if (mStructure.getSpaces().size() > mScene.getSpaces().size()) {
                                mAddRoom.setText(R.string.whole_home_scene_add_a_room);
                                mAddRoom.setVisibility(View.VISIBLE);
                                mAddRoom.setOnClickListener(view -> {
                                    Intent i = new Intent(WholeHomeSceneEditActivity.this, WholeHomeSceneAddRoomsActivity.class);
                                    i.putExtra("EXTRA_WHOLE_HOME_SCENE_GUID", mScene.getGuid());
                                    i.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
                                    startActivity(i);
                                    finish();
                                });
                            } else {
                                mAddRoom.setOnClickListener(null);
                                mAddRoom.setVisibility(View.GONE);
                            }
                            if (incompleteSpaceCheck()) {
                                mDoneButton.setOnClickListener(view -> showAddARoomModal());
                                mDoneButton.setAlpha(.8f);
                            } else if (incompleteSceneCheck()) {
                                mDoneButton.setOnClickListener(view -> showAddASceneModal());
                                mDoneButton.setAlpha(.8f);
                            } else {
                                mDoneButton.setOnClickListener(view -> {
                                    mDoneIsClicked = true;
                                    if (!mSceneName.getText().toString().trim().equals(mScene.getName())) {
                                        if (!validateSceneNameField()) {
                                            mErrorBorder.setVisibility(View.VISIBLE);
                                            mBottomBorder.setVisibility(View.INVISIBLE);
                                            animateViewScale(mSceneNameTitle);
                                            return;
                                        }
                                    }
                                    mHandler = new Handler();
                                    if (!mEditingExistingWHS && mScene.getGuid() == null) {
                                        createWHS();
                                    } else {
                                        alterExistingWHS();
                                    }
                                });
                            }
                            notifyDataSetChanged();
                        });
            }

            private int getPopupMenuResId() {
                return R.menu.settings_delete;
            }
        }
    }


    /**
     * Activates a scene on the structure. onResponse applies it to the local model without
     * checking the HTTP status; a failure is only logged.
     */
    private void turnOnWholeHomeScene(@NonNull final String mWholeHomeSceneGuid) {
        Log.d(TAG, "turnOnWholeHomeScene");
        NoonChangeWholeHomeSceneRequest request = new NoonChangeWholeHomeSceneRequest();
        request.setScene(mWholeHomeSceneGuid);
        request.setStructure(mStructure.getGuid());
        KushHelper.getInstance().setWholeHomeScene(request, new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                NoonModelService.getInstance().applyWholeHomeScene(request.getStructure(), mWholeHomeSceneGuid);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "onFailure: unable to turn on whs.");
            }
        });
    }

    /**
     * Returns false for an empty name or a duplicate name. It checks the field text when the field
     * is shown, otherwise the accepted name. A duplicate matches another scene's name ignoring
     * case but differs from the accepted name: with scenes [Movie, Away] and accepted "Movie",
     * "away" is a duplicate and "MOVIE" is not. Error titles are set here but not cleared on
     * success.
     */
    private boolean validateSceneNameField() {
        boolean isNameDuplicate = false;
        String sceneName;
        if (mSceneName.isShown()) {
            sceneName = mSceneName.getText().toString().trim();
        } else {
            sceneName = wholeHomeSceneName;
        }
        int yellow = Color.parseColor("#de8210");
        for (NoonWholeHomeScene scene : mScenes) {
            if (sceneName.equalsIgnoreCase(scene.getName()) && !sceneName.equalsIgnoreCase(wholeHomeSceneName)) {
                isNameDuplicate = true;
            }
        }
        if (isNameDuplicate) {
            mSceneNameTitle.setText(R.string.edit_scene_name_error_named_already_used);
            mSceneNameTitle.setTextColor(yellow);
        } else if (sceneName.length() == 0) {
            mSceneNameTitle.setText(R.string.edit_scene_name_error_named_required);
            mSceneNameTitle.setTextColor(yellow);
        }
        // A trimmed length of 0 covers both an empty field and one holding only spaces.
        if (isNameDuplicate || sceneName.length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pulses the view up to 1.2x scale over 150 ms, then back to 1.0x over another 150 ms, as a
     * validation cue.
     */
    private void animateViewScale(View view) {
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).withEndAction(() -> {
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        }).start();
    }
}
