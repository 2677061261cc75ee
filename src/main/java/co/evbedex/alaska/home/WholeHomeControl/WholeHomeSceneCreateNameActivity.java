/*
 * Collects a name for a new whole-home scene and sends it on to WholeHomeSceneAddRoomsActivity.
 * onCreate always starts from a fresh scene that has one control space for each space of the
 * current structure that has a guid. The name is checked, ignoring case, against the structure's
 * existing scene names and the two localized default names, and it must not be empty. The
 * keyboard's Done action validates the text and stores the trimmed name. Next validates again,
 * sets the trimmed name on the scene, and moves on.
 */
package co.evbedex.alaska.home.WholeHomeControl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.model.NoonWholeHomeSceneControlSpace;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Tag;

import java.util.ArrayList;
import java.util.List;

public class WholeHomeSceneCreateNameActivity extends SetupBaseActivity {
    private static final String TAG = Tag.make(WholeHomeSceneCreateNameActivity.class);

    private NoonWholeHomeScene mScene;
    // default scene names
    private String DEFAULT_ALL_OFF_SCENE_NAME;
    private String DEFAULT_WELCOME_HOME_SCENE_NAME;

    private List<NoonWholeHomeScene> mScenes;
    /**
     * The last name accepted through the Done key. Validation does not count a match with this
     * name as a duplicate. It starts empty.
     */
    private String wholeHomeSceneName ="";

    EditText mEditText;
    Button mNextButton;
    TextView mErrorText;
    View mErrorBorder;

    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // If we are being re-initialized after a recreate/resume we might have read an invalid state
        // from the saved bundle, so we bail out of the rest of the
        // onCreate method
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        super.onCreate(null);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_whole_home_scene_create_name);
        mEditText = findViewById(R.id.edit_scene_name_field);
        mNextButton = findViewById(R.id.next);
        mErrorText = findViewById(R.id.error_text);
        mErrorBorder = findViewById(R.id.error_border);

        subscribeToViperMsg();
        setHeaderTitle(R.string.settings_home_control);
        DEFAULT_ALL_OFF_SCENE_NAME = getResources().getString(R.string.whole_home_scene_default_scene_all_off);
        DEFAULT_WELCOME_HOME_SCENE_NAME = getResources().getString(R.string.whole_home_scene_default_scene_welcome_home);


        mScenes = NoonModelService.getInstance().getCurrentStructure(this).getScenes();
        // mScene is still null at this point of a fresh create, so a new scene is built each time.
        if (mScene == null) {
            mScene = new NoonWholeHomeScene();
            // add default control spaces
            getInitialControlSpaces();
        }

        // focus the name field and show the keyboard shortly after layout
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The 100 ms delay lets the field finish layout before it takes focus and the soft
        // keyboard is requested.
        mEditText.postDelayed(() -> {
            mEditText.requestFocus();
            inputMethodManager.showSoftInput(mEditText, 0);
        }, 100);

        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Done is always reported as handled, valid or not. Any other action returns false and
            // falls through to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!validateSceneNameField()) {
                    animateViewScale(mErrorText);
                    return true;
                }
                wholeHomeSceneName = mEditText.getText().toString().trim();
                mEditText.setText(wholeHomeSceneName);
                return true;
            }
            return false;
        });

        // Limits input to the characters DialogUtils' basic filter allows and to at most 14
        // characters.
        mEditText.setFilters(new InputFilter[] {
                DialogUtils.getBasicCharactersFilter(),
                new InputFilter.LengthFilter(14)
        });



        mNextButton.setOnClickListener(v -> {
            // Validates again because the text may have changed after Done. The scene name is
            // stored trimmed.
            if (!validateSceneNameField()) {
                Log.d(TAG, "onCreate: ");
                return;
            } else {
                Log.d(TAG, "onCreate: " + mScene);
                // set scene name and send it to the next activity
                mScene.setName(mEditText.getText().toString().trim());
                Intent intent = new Intent(this, WholeHomeSceneAddRoomsActivity.class);
                intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
                startActivity(intent);
                finish();
                // Called after startActivity and finish so the slide animations replace the
                // default transition.
                overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
            }
        });
    }


    /**
     * Reads the trimmed field text while the field is shown, otherwise the stored name. Example:
     * an existing scene "Movie" and typed " movie " give "movie", which matches ignoring case and
     * differs from the empty stored name, so the name is a duplicate: the error is shown and false
     * is returned. When both a duplicate and an empty name apply, the duplicate message wins.
     */
    private boolean validateSceneNameField() {
        String name;
        boolean isNameDuplicate = false;

        if (mEditText.isShown()) {
            name = mEditText.getText().toString().trim();
        } else {
            name = wholeHomeSceneName;
        }

        // check inputted name against existing names
        for (NoonWholeHomeScene scene: mScenes) {
            if (name.equalsIgnoreCase(scene.getName())) {
                // name exists
                if (!name.equalsIgnoreCase(wholeHomeSceneName)) {
                    isNameDuplicate = true;
                    break;
                }
            }
        }

        if (name.equalsIgnoreCase(DEFAULT_ALL_OFF_SCENE_NAME) ||
                name.equalsIgnoreCase(DEFAULT_WELCOME_HOME_SCENE_NAME)) {
            isNameDuplicate = true;
        }

        if (isNameDuplicate) {
            // set error  text
            mErrorText.setText(R.string.edit_scene_name_error_named_already_used);
            mErrorText.animate().setDuration(250).alpha(1).start();
            mErrorText.setVisibility(View.VISIBLE);
            mErrorBorder.setVisibility(View.VISIBLE);
        } else if (name.length() == 0) {
            // set error  text
            mErrorText.setText(R.string.edit_scene_name_error_named_required);
            mErrorText.animate().setDuration(250).alpha(1).start();
            mErrorText.setVisibility(View.VISIBLE);
            mErrorBorder.setVisibility(View.VISIBLE);
        } else {
            mErrorText.animate().setDuration(250).alpha(0).start();
            mErrorText.setVisibility(View.INVISIBLE);
            mErrorBorder.setVisibility(View.INVISIBLE);
        }

        // True only when the name is neither a duplicate nor empty.
        return (isNameDuplicate || (name.length() <= 0)) ? false : true;
    }


    /**
     * Pulses the view to 1.2x over 150 ms, then returns it to normal size over another 150 ms
     * through the end action.
     */
    private void animateViewScale(@NonNull View view) {
        view.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(150)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .start())
                .start();
    }

    /**
     * Utility Function that helps map control spaces to NoonSpaces.
     */
    private void getInitialControlSpaces() {
        // add a control space for every space of the current structure
        List<NoonWholeHomeSceneControlSpace> controlSpaces = new ArrayList<>();
        // Spaces that are null or have no guid are skipped. If there is no structure, the scene
        // still gets an empty list.
        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure(this);
        if (noonStructure != null) {
            for (NoonSpace space : noonStructure.getSpaces()) {
                if (space != null) {
                    if (space.getGuid() != null) {
                        NoonWholeHomeSceneControlSpace controlSpace = new NoonWholeHomeSceneControlSpace() ;
                        controlSpace.setGuid(space.getGuid());
                        controlSpaces.add(controlSpace);
                    }
                }
            }
        }

        mScene.setControlSpaces(controlSpaces);
    }
}
