/*
 * Lets the user choose which rooms may direct the whole-home scene passed in through the
 * EXTRA_WHOLE_HOME_SCENE extra. onCreate lists only those spaces of the current structure that
 * hold a sativa device with whole-home-scene capability. It also seeds a shared list of selected
 * space GUIDs from the scene's control spaces. The adapter and its view holders read and change
 * that same list as switches toggle. Saving replaces the scene's control spaces with one per
 * selected GUID, and the back path restarts WholeHomeSceneEditActivity with the edited scene.
 */
package co.evbedex.alaska.home.WholeHomeControl;

import android.content.Context;
import android.content.Intent;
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
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.model.NoonWholeHomeSceneControlSpace;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.Tag;

import java.util.ArrayList;
import java.util.List;

public class WholeHomeSceneEditDirectorsActivity extends SetupBaseActivity {
    private static final String TAG = Tag.make(WholeHomeSceneEditDirectorsActivity.class);

    Button mSaveButton;
    TextView mDirectorHeader;
    TextView mRoomDirectorTitle;
    RecyclerView mRecycler;

    private NoonWholeHomeScene mScene;
    private DirectorAccessAdapter mAdapter;
    private List<NoonSpace> mSpaces;
    /**
     * Selected space GUIDs, shared with the adapter's listeners; its order becomes the order of
     * the saved control spaces.
     */
    private List<String> mSelectedControlSpaceGuids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whole_home_scene_edit_directors);

        mSaveButton = findViewById(R.id.save_button);
        mDirectorHeader = findViewById(R.id.header);
        mRoomDirectorTitle = findViewById(R.id.director_header);
        mRecycler = findViewById(R.id.recycler);

        subscribeToViperMsg();

        setHeaderTitle(R.string.whole_home);
        // Without the scene extra, onCreate stops here: no text is set, the Save button gets no
        // listener and the recycler gets no adapter, so the screen shows no rows.
        if(getIntent().getExtras() != null && getIntent().getExtras().get("EXTRA_WHOLE_HOME_SCENE") != null) {
            mScene = (NoonWholeHomeScene) getIntent().getExtras().get("EXTRA_WHOLE_HOME_SCENE");

        } else {
            Log.e(TAG, "onCreate: wholeHomeScene is null.");
            return;
        }

        mSelectedControlSpaceGuids = new ArrayList<>();

        mScene.getControlSpaces().size();

        mDirectorHeader.setText(getResources().getString(R.string.whole_home_scene_room_director_message_part_one) + " "
                + mScene.getName()
                + " " + getResources().getString(R.string.whole_home_scene_room_director_message_part_two));

        mRoomDirectorTitle.setText(R.string.whole_home_scene_room_director_title);

        mSaveButton.setOnClickListener((e)-> {
            saveDirectorAccess();
        });


        // A space is listed when at least one of its devices has type "sativa", in any letter
        // case, and a whole-home scene capability above zero. The break adds each space once even
        // if it holds several such devices. Null spaces, null device lists, null devices and
        // devices without a type are skipped.
        mSpaces = NoonModelService.getInstance().getCurrentStructure(this).getSpaces();
        List<NoonSpace> sativas = new ArrayList<>();
        for (NoonSpace space : mSpaces) {
            if (space == null || space.getDevices() == null) {
                continue;
            }
            for (NoonDevice device : space.getDevices()) {
                if (device == null || device.getType() == null) {
                    continue;
                }
                if (device.getType().equalsIgnoreCase("sativa") &&
                        device.getCapabilities() != null &&
                        device.getCapabilities().getWholeHomeScenes() != null &&
                        device.getCapabilities().getWholeHomeScenes() > 0) {
                    sativas.add(space);
                    break;
                }
            }
        }

        // The selection is seeded once from the scene's control spaces, compared
        // case-insensitively, and rows are checked from it while binding.
        if (mScene.getControlSpaces() != null) {
            // Only listed spaces can become selected, so a control space whose GUID matches no
            // listed space is dropped on save. For example, control spaces for rooms A and B,
            // where only A has a qualifying device, save back as just A. The contains check keeps
            // each GUID once even if the scene repeats it.
            for (NoonSpace space : sativas) {
                for (NoonWholeHomeSceneControlSpace controlSpace : mScene.getControlSpaces()) {
                    if (controlSpace != null && controlSpace.getGuid() != null &&
                            controlSpace.getGuid().toString().equalsIgnoreCase(space.getGuid()) &&
                            !mSelectedControlSpaceGuids.contains(space.getGuid())) {
                        mSelectedControlSpaceGuids.add(space.getGuid());
                    }
                }
            }
        }
        // The adapter gets the filtered list, not mSpaces, so row positions index into sativas.
        mAdapter = new DirectorAccessAdapter(this, sativas);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setLayoutManager(layoutManager);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, then the edit activity is started with mScene. Changes
        // made by saveDirectorAccess travel back only through this extra.
        super.onBackPressed();

        Intent intent = new Intent(this, WholeHomeSceneEditActivity.class);
        intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
        startActivity(intent);
        finish();
    }

    private void saveDirectorAccess() {
        // Builds fresh control spaces that carry only a GUID, one per selected entry in list
        // order; no other data from the scene's previous control spaces is copied. An empty
        // selection saves an empty list.
        List<NoonWholeHomeSceneControlSpace> controlSpaces = new ArrayList<>();
        for (String guid : mSelectedControlSpaceGuids) {
            NoonWholeHomeSceneControlSpace space = new NoonWholeHomeSceneControlSpace();
            space.setGuid(guid);
            controlSpaces.add(space);
        }

        mScene.setControlSpaces(controlSpaces);
        // Returning through onBackPressed hands the updated scene to WholeHomeSceneEditActivity.
        onBackPressed();
    }



    /**
     * Binds each listed space to a row with its name and a switch. As an inner class, it edits the
     * activity's mSelectedControlSpaceGuids directly.
     */
    public class DirectorAccessAdapter extends RecyclerView.Adapter<DirectorAccessAdapter.DirectorAccessViewHolder> {

        private Context mContext;
        private List<NoonSpace> mSpaces;

        public DirectorAccessAdapter(@NonNull Context context, @NonNull List<NoonSpace> spaces) {
            mContext = context;
            mSpaces = spaces;
        }

        @NonNull
        @Override
        public DirectorAccessViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View itemView = layoutInflater.inflate(R.layout.view_whole_home_scene_director_access_item_view,
                    parent,false);
            return new DirectorAccessViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull DirectorAccessViewHolder holder, int position) {
            NoonSpace space = mSpaces.get(position);
            holder.setSpace(space);
            Switch switchWidget = holder.mSwitch;
            // Rows are recycled, so the switch is set from the selection on every bind. Otherwise
            // a previous space's checked state would carry over.
            switchWidget.setChecked(mSelectedControlSpaceGuids.contains(space.getGuid()));
            // A tap on the row flips the switch in code. setChecked does not fire the switch's own
            // click listener, so the selection list is updated here. The lambda captures this
            // bind's space and switch and is replaced on the next bind.
            holder.itemView.setOnClickListener(e -> {
                switchWidget.setChecked(!switchWidget.isChecked());
                if (!switchWidget.isChecked()) {
                    switchWidget.setChecked(false);
                    mSelectedControlSpaceGuids.remove(space.getGuid());
                } else {
                    switchWidget.setChecked(true);
                    mSelectedControlSpaceGuids.add(space.getGuid());
                }
            });

        }

        @Override
        public int getItemCount() {
            return mSpaces.size();
        }

        public List<NoonSpace> getItems() {
            return mSpaces;
        }


        class DirectorAccessViewHolder extends RecyclerView.ViewHolder {
            TextView mTitle;
            Switch mSwitch;
            /**
             * Set by setSpace on each bind. The listeners made once in the constructor read it
             * when clicked, so they act on the space bound most recently.
             */
            private NoonSpace mNoonSpace;


            public DirectorAccessViewHolder(@NonNull View itemView) {
                super(itemView);

                mTitle = itemView.findViewById(R.id.title);
                mSwitch = itemView.findViewById(R.id.director_switch);

                // A tap on the switch itself toggles it before this listener runs, so isChecked
                // gives the new state: checked adds the GUID and unchecked removes it.
                mSwitch.setOnClickListener(e -> {
                    if (!mSwitch.isChecked()) {
                        mSwitch.setChecked(false);
                        mSelectedControlSpaceGuids.remove(mNoonSpace.getGuid());
                    } else {
                        mSwitch.setChecked(true);
                        mSelectedControlSpaceGuids.add(mNoonSpace.getGuid());
                    }
                });

                // Tapping the title flips the switch in code, then applies the same add or remove
                // as a direct tap.
                mTitle.setOnClickListener(e -> {
                    mSwitch.setChecked(!mSwitch.isChecked());
                    if (!mSwitch.isChecked()) {
                        mSwitch.setChecked(false);
                        mSelectedControlSpaceGuids.remove(mNoonSpace.getGuid());
                    } else {
                        mSwitch.setChecked(true);
                        mSelectedControlSpaceGuids.add(mNoonSpace.getGuid());
                    }
                });
            }

            public void setSpace(@NonNull NoonSpace space) {
                mNoonSpace = space;
                mTitle.setText(mNoonSpace.getName());
            }
        }
    }
}
