/*
 * Lists every whole-home scene of the current structure, each with a switch that says whether the
 * space passed in the "extra_space" extra is one of that scene's control spaces. Toggling a switch
 * edits that scene's control-space list in place. Save then sends one alter request per scene
 * through KushHelper and mirrors each reply into NoonModelService. The success dialog appears only
 * after every request has answered and none has failed. A failed request dismisses the progress
 * dialog and leaves the screen at once.
 */
package co.evbedex.alaska.settings.homeControl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.model.NoonWholeHomeSceneControlSpace;
import co.evbedex.alaska.model.NoonWholeHomeSceneResponse;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DirectorWholeHomeScensAccessSettingsActivity extends SetupBaseActivity {

    private static final String TAG = Tag.make(DirectorWholeHomeScensAccessSettingsActivity.class);

    RecyclerView mRecycler;

    Button mSaveButton;

    TextView mHeader;

    TextView mRoomDirectorTitle;

    /**
     * Holds either the structure's scene list or an empty list. The same list is handed to the
     * adapter, so the save loop and the rows work on the same scene objects.
     */
    private List<NoonWholeHomeScene> mWholeHomeScenes;
    private DirectorAccessAdapter mAdapter;
    private NoonSpace mSpace;
    /**
     * Each control space guid is compared to this value without regard to case. It is set only
     * when the extra holds a space.
     */
    private String mSpaceGuid;
    private Dialog mDialog;
    /**
     * This structure is fetched in onCreate. Its guid is the first argument of every alter call,
     * both remote and local.
     */
    private NoonStructure current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(null == savedInstanceState){
            super.onCreate(null);
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            setContentView(R.layout.activity_director_whole_home_scens_access_settings);
        }else{
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        mSaveButton = findViewById(R.id.save_button);
        mHeader = findViewById(R.id.header);
        mRoomDirectorTitle = findViewById(R.id.director_title);
        mRecycler = findViewById(R.id.recycler);

        setHeaderTitle(R.string.scene_access);
        subscribeToViperMsg();

        current = NoonModelService.getInstance().getCurrentStructure(DirectorWholeHomeScensAccessSettingsActivity.this);
        // With no structure or no scenes, the empty list still lets the adapter and the save loop
        // run with zero rows.
        if (current == null || current.getScenes() == null) {
            mWholeHomeScenes = Collections.emptyList();
        } else {
            mWholeHomeScenes = NoonModelService.getInstance().getCurrentStructure(DirectorWholeHomeScensAccessSettingsActivity.this).getScenes();
        }


        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("extra_space") != null) {
                mSpace = (NoonSpace) getIntent().getExtras().get("extra_space");
                if (mSpace != null) {
                    mSpaceGuid = mSpace.getGuid();
                }
            }
        }

        // Relies on mSpace having been set from the "extra_space" extra. The header is built as
        // part one, a space, the space name, a space, then part two.
        String headerText = getResources().getString(R.string.settings_whole_home_scene_room_director_message_part_one) + " "
                + mSpace.getName() + " "
                + getResources().getString(R.string.settings_whole_home_scene_room_director_message_part_two);

        mHeader.setText(headerText);
        mAdapter = new DirectorAccessAdapter(this, mWholeHomeScenes);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecycler.setNestedScrollingEnabled(false);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setLayoutManager(layoutManager);

        mSaveButton.setOnClickListener(view -> alterExistingWHS());
    }

    /**
     * Besides the back key, this also runs as the OK action of the success dialog and after a
     * failed request. Every exit therefore plays the slide that reverses the one in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void alterExistingWHS() {
        Log.d(TAG, "sendWholeHomeSceneRequest: ");
        mDialog = DialogUtils.showProgressDialog(DirectorWholeHomeScensAccessSettingsActivity.this,
                R.string.whole_home_scene_updating_whole_home_scene);

        Runnable showUpdated = () -> {
            mDialog.dismiss();
            DialogUtils.showMessageDialog(DirectorWholeHomeScensAccessSettingsActivity.this, R.string.whole_home_scene_modal_scene_updated_title,
                    R.string.whole_home_scene_modal_scene_updated_message,R.drawable.cloud ,R.string.ok, DirectorWholeHomeScensAccessSettingsActivity.this::onBackPressed);
        };

        mDialog.show();

        // One-element arrays let the anonymous callbacks change values that the enclosing method
        // captures. For example, with 3 scenes pending starts at 3. Each response lowers it, and
        // the third response brings it to 0 and shows success, unless a failure set the flag
        // first.
        final int[] pending = {mAdapter.getItems().size()};
        final boolean[] failed = {false};
        for(NoonWholeHomeScene scene: mAdapter.getItems()){
            // A request is sent for every scene, including ones whose switch was never touched.
            // Each request is built from the scene's control spaces as they stand now.
            KushHelper.getInstance().alterWholeHomeScene(current.getGuid(), scene.getGuid(), getAlterRequest(scene), new Callback<NoonWholeHomeSceneResponse>() {
                @Override
                public void onResponse(Call<NoonWholeHomeSceneResponse> call, Response<NoonWholeHomeSceneResponse> response) {
                    Log.d(TAG, "onResponse: successfully altered wholeHomeScene.");
                    // Retrofit calls onResponse for any HTTP reply, error status codes included.
                    // Such replies also update the local model and count toward completion.
                    NoonModelService.getInstance().alterWholeHomeScene(DirectorWholeHomeScensAccessSettingsActivity.this.current.getGuid(),scene);
                    if (--pending[0] == 0 && !failed[0]) {
                        // The runnable is posted to the UI thread because it dismisses and shows
                        // dialogs.
                        runOnUiThread(showUpdated);
                    }
                }

                @Override
                public void onFailure(Call<NoonWholeHomeSceneResponse> call, Throwable t) {
                    Log.e(TAG, "onFailure: Unable to alter WholeHomeScene" + t.getMessage());
                    // Setting the flag keeps any later response that reaches zero from showing the
                    // success dialog.
                    failed[0] = true;
                    mDialog.dismiss();
                    onBackPressed();

                }
            });
        }

        // With zero scenes no callback will ever fire, so completion runs directly.
        if (pending[0] == 0) {
            showUpdated.run();
        }
    }

    /**
     * Collects only the non-null guids into the request. Switching a row off sets a guid to null
     * instead of removing the entry, so this skips it. For example, control spaces [A, null, B]
     * give ["A", "B"].
     */
    private NoonAlterWholeHomeSceneRequest getAlterRequest(NoonWholeHomeScene wholeHomeScene) {
        List<String> controlSpaceGuids = new ArrayList<>();

        for (NoonWholeHomeSceneControlSpace controlSpace: wholeHomeScene.getControlSpaces() ) {
            if ((controlSpace.getGuid() != null)) {
                controlSpaceGuids.add(controlSpace.getGuid());
            }
        }

        NoonAlterWholeHomeSceneRequest noonAlterWholeHomeSceneRequest = new NoonAlterWholeHomeSceneRequest();
        noonAlterWholeHomeSceneRequest.setControlSpaces(controlSpaceGuids);
        return noonAlterWholeHomeSceneRequest;
    }


    /**
     * The adapter keeps the list reference it is given rather than a copy. getItems returns that
     * same list to the save loop.
     */
    public class DirectorAccessAdapter extends RecyclerView.Adapter<DirectorWholeHomeScensAccessSettingsActivity.DirectorAccessAdapter.DirectorAccessViewHolder>{
        private Context mContext;
        private List<NoonWholeHomeScene> wholeHomeScenes;

        public DirectorAccessAdapter(@NonNull Context context, @NonNull List<NoonWholeHomeScene> scenes){
            mContext = context;
            wholeHomeScenes = scenes;
        }

        @NonNull
        @Override
        public DirectorWholeHomeScensAccessSettingsActivity.DirectorAccessAdapter.DirectorAccessViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            View view = mInflater.inflate(R.layout.view_whole_home_scene_director_access_item_view, parent, false);
            return new DirectorWholeHomeScensAccessSettingsActivity.DirectorAccessAdapter.DirectorAccessViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DirectorWholeHomeScensAccessSettingsActivity.DirectorAccessAdapter.DirectorAccessViewHolder holder, int position) {
            // The switch is checked only if some control space guid matches mSpaceGuid. The loop
            // returns at the first match, so later entries cannot uncheck it. Every branch sets
            // the switch, which resets recycled holders.
            holder.setSpace(wholeHomeScenes.get(position));

            if (wholeHomeScenes.get(position).getControlSpaces() != null && wholeHomeScenes.get(position).getControlSpaces().size() != 0 ) {
                for (NoonWholeHomeSceneControlSpace controlSpace: wholeHomeScenes.get(position).getControlSpaces()) {
                    if ((controlSpace.getGuid() != null) && controlSpace.getGuid().equalsIgnoreCase(mSpaceGuid)) {
                        holder.mSwitch.setChecked(true);
                        return;
                    } else {
                        holder.mSwitch.setChecked(false);
                    }
                }

            } else {
                holder.mSwitch.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return wholeHomeScenes.size();
        }

        public List<NoonWholeHomeScene> getItems(){
            return wholeHomeScenes;
        }

        class DirectorAccessViewHolder extends RecyclerView.ViewHolder {

            Switch mSwitch;

            TextView mTitle;

            /**
             * setSpace rebinds this on each bind, so the switch listener edits whichever scene the
             * holder currently shows.
             */
            private NoonWholeHomeScene wholeHomeScene;
            public DirectorAccessViewHolder(@NonNull View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.title);
                mSwitch = itemView.findViewById(R.id.director_switch);

                // The switch has already toggled when the listener runs, so isChecked gives the
                // new state.
                mSwitch.setOnClickListener((view) -> {
                   Switch sw = (Switch) view;
                    if (sw.isChecked()) {
                        NoonWholeHomeSceneControlSpace controlSpace = new NoonWholeHomeSceneControlSpace();
                        controlSpace.setGuid(mSpaceGuid);
                        // Appending to the scene's own list is what getAlterRequest later reads on
                        // save.
                        wholeHomeScene.getControlSpaces().add(controlSpace);
                    } else {
                        for (NoonWholeHomeSceneControlSpace controlSpace: wholeHomeScene.getControlSpaces() ) {
                            if (controlSpace.getGuid() != null) {
                                if (controlSpace.getGuid().equalsIgnoreCase(mSpaceGuid)) {
                                    // The entry is marked null instead of removed, because
                                    // removing it while iterating with for-each would throw
                                    // ConcurrentModificationException. getAlterRequest drops the
                                    // nulls.
                                    controlSpace.setGuid(null);
                                }

                            }
                        }
                    }
                });
            }

            public void setSpace(@NonNull NoonWholeHomeScene scene){
                wholeHomeScene = scene;
                mTitle.setText(scene.getName());
            }
        }
    }
}
