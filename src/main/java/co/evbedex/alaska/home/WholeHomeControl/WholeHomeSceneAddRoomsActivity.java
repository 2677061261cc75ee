/*
 * Lets the user pick which rooms of the current structure belong to a whole-home scene passed in
 * through the intent. onCreate pre-selects the rooms the scene already holds, and RoomsAdapter
 * draws one checkable row per structure space. Tapping a row or its radio image adds or removes
 * its guid in mSelectedSpaceGuids, which is the activity field the adapter reads and writes
 * through getActivity(). The Add button turns that selection into the scene's space list and hands
 * the scene to WholeHomeSceneEditActivity. Back goes to the edit screen for a scene that has a
 * guid, otherwise to the naming screen.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.model.NoonWholeHomeSceneSpace;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WholeHomeSceneAddRoomsActivity extends SetupBaseActivity {
    private static final String TAG = Tag.make(WholeHomeSceneAddRoomsActivity.class);

    private NoonWholeHomeScene mScene;
    /**
     * Never null after onCreate: it is the structure's own list, or an empty list when there are
     * no spaces. The adapter shows this same list and only reads it.
     */
    private List<NoonSpace> mNoonSpaces;
    /**
     * Guids of the checked rows, filled both by row taps and by onCreate for spaces the
     * scene already holds. Every add is guarded by contains, so a guid appears at most once.
     */
    private List<String> mSelectedSpaceGuids = new ArrayList<>();

    TextView mHeaderText;
    Button mAddButton;
    RecyclerView mRecycler;
    private RoomsAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // If we are being re-initialized after a recreate/resume we might have read an invalid state
        // from the saved bundle, so we bail out of the rest of the
        // onCreate method
        if (savedInstanceState != null) {
            // A non-null bundle means the process was recreated. Instead of restoring, the
            // activity closes every activity in its task, and super.onCreate is still called first
            // as Android requires.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        // Passing null makes the base class restore nothing from saved state.
        super.onCreate(null);

        setContentView(R.layout.activity_whole_home_scene_add_rooms);
        mHeaderText = findViewById(R.id.header);
        mAddButton = findViewById(R.id.add_button);
        mRecycler = findViewById(R.id.recycler);

        subscribeToViperMsg();

        setHeaderTitle(R.string.settings_home_control);
        // get spaces
        List<NoonSpace> noonSpaces = NoonModelService.getInstance().getCurrentStructure(this).getSpaces();
        mNoonSpaces =  noonSpaces == null || noonSpaces.size() < 1 ?   (List<NoonSpace>) Collections.<NoonSpace>emptyList() : noonSpaces;

        if (getIntent().getExtras() != null && getIntent().getExtras().get("EXTRA_WHOLE_HOME_SCENE") != null) {
            // The extra comes back as Object and has to be cast. When it is absent, mScene stays
            // null.
            mScene = (NoonWholeHomeScene) getIntent().getExtras().get("EXTRA_WHOLE_HOME_SCENE");
        }

        // The selection is seeded once from mScene's spaces, and rows are checked from it while
        // binding, so the scene must be taken from the intent first.
        if (mScene.getSpaces() != null) {
            // Guids match ignoring case, but the structure's spelling is the one stored, so later
            // contains checks use that form. Example: structure spaces A, B, C and scene spaces
            // "b" and C give the selection [B, C].
            for (NoonSpace space : mNoonSpaces) {
                for (NoonWholeHomeSceneSpace sceneSpace : mScene.getSpaces()) {
                    if (sceneSpace != null && sceneSpace.getSpaceGuid().equalsIgnoreCase(space.getGuid())
                            && !mSelectedSpaceGuids.contains(space.getGuid())) {
                        mSelectedSpaceGuids.add(space.getGuid());
                    }
                }
            }
        }
        // Built after the selection is seeded, so the first bind already shows the correct checks.
        mAdapter = new RoomsAdapter(this, mNoonSpaces);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setLayoutManager(linearLayoutManager);

        // Puts the scene's name between two localized fragments, each joined with one space.
        String headerText = getResources().getString(R.string.whole_home_control_scene_add_rooms_header_part_1) + " "
                +mScene.getName() + " " + getResources().getString(R.string.whole_home_control_scene_add_rooms_header_part_2);
        mHeaderText.setText(headerText);

        // set onClick listener
        mAddButton.setOnClickListener(v -> {
            // The spaces must be written into mScene before it is put in the intent. finish()
            // takes this screen off the back stack.
            createWholeWholeHomeSceneSpaces();
            Intent intent = new Intent(this, WholeHomeSceneEditActivity.class);
            intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
            startActivity(intent);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // A non-null guid is taken to mean the scene already exists. Both branches set the
        // edit-existing flag to true and pass the scene as it is now, including any spaces already
        // written by Add.
        if (mScene!= null && mScene.getGuid() != null ) {
            // scene already exist in local cache
            Intent intent = new Intent(this, WholeHomeSceneEditActivity.class);
            intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
            intent.putExtra("EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE", true);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, WholeHomeSceneCreateNameActivity.class);
            intent.putExtra("EXTRA_WHOLE_HOME_SCENE", mScene);
            intent.putExtra("EXTRA_EDIT_EXISTING_WHOLE_HOME_SCENE", true);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Builds the scene's NoonWholeHomeSceneSpace list from the selected space guids,
     * keeping the all-off and scene settings of spaces the scene already had.
     */

    private void createWholeWholeHomeSceneSpaces() {
        // The order of the new list follows mSelectedSpaceGuids: seeded guids in structure order,
        // then guids in the order they were tapped. Deselected spaces are dropped.
        List<NoonWholeHomeSceneSpace> sceneSpaces = new ArrayList<>();
        // A scene with no spaces has no per-space settings to carry over, so each entry keeps only
        // its guid.
        if (mScene.getSpaces() == null || mScene.getSpaces().size() <= 0) {
            for(String selectedSpaceGuid : mSelectedSpaceGuids) {
                NoonWholeHomeSceneSpace sceneSpace = new  NoonWholeHomeSceneSpace();
                sceneSpace.setSpaceGuid(selectedSpaceGuid);
                sceneSpaces.add(sceneSpace);
            }
        } else {
            for(String selectedSpaceGuid : mSelectedSpaceGuids) {
                NoonWholeHomeSceneSpace sceneSpace = new  NoonWholeHomeSceneSpace();
                sceneSpace.setSpaceGuid(selectedSpaceGuid);
                sceneSpaces.add(sceneSpace);
            }

            // Each new entry copies allOff and sceneGuid from the old entry with the same guid,
            // ignoring case, and only when those values are non-null. Example: old A(allOff=true)
            // and B(sceneGuid=s1) with selection [A, C] give A(allOff=true) and C with defaults. B
            // is removed.
            for(NoonWholeHomeSceneSpace sceneSpace : sceneSpaces) {
                for(NoonWholeHomeSceneSpace newSceneSpace : mScene.getSpaces()){
                    if(sceneSpace.getSpaceGuid().equalsIgnoreCase(newSceneSpace.getSpaceGuid())){
                        if (newSceneSpace.getAllOff()!= null) {
                            sceneSpace.setAllOff(newSceneSpace.getAllOff());
                        }
                        if (newSceneSpace.getSceneGuid() != null) {
                            sceneSpace.setSceneGuid(newSceneSpace.getSceneGuid());
                        }
                    }
                }
            }
        }

        // Replaces the scene's list outright rather than merging into it.
        mScene.setSpaces(sceneSpaces);
    }

    /**
     * An inner class, so it reads mScene, mAddButton and the selection list straight from the
     * enclosing activity.
     */
    public class RoomsAdapter extends RecyclerView.Adapter<RoomsAdapter.RoomsViewHolder> {

        private Context mContext;
        private List<NoonSpace> mSpaces;

        public RoomsAdapter(@NonNull Context context, @NonNull List<NoonSpace> noonSpaces) {
            mContext = context;
            mSpaces = noonSpaces;
        }

        @NonNull
        @Override
        public RoomsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.view_whole_home_scene_checkbox_item_view, parent, false);
            return new RoomsViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RoomsViewHolder holder, int position) {
            // Must run first, because the check state below reads holder.mSpace.
            holder.setSpace(mSpaces.get(position));

            // check if we have a scene already configured from existing scene load from
            if (mScene.getSpaces() != null) {
                for (NoonWholeHomeSceneSpace sceneSpace : mScene.getSpaces()) {
                    if (sceneSpace != null) {
                        if (sceneSpace.getSpaceGuid().equalsIgnoreCase(mSpaces.get(position).getGuid())) {
                            mAddButton.setText(R.string.update);
                        }
                    }
                }
            }
            // Holders are recycled, so the check state is applied again on every bind from the
            // shared guid list.
            if (mSelectedSpaceGuids.contains(holder.mSpace.getGuid())) {
                holder.animateChecked();
            } else {
                holder.animateUnchecked();
            }

            // TODO maintaining a list of guid is not an efficent way to checking cvalues we should map it
            holder.itemView.setOnClickListener( v -> {
                Log.d(TAG, "onBindViewHolder: " + v.isSelected());
                String guid = mSpaces.get(position).getGuid();

                // contains and remove compare exactly (case-sensitive), unlike the
                // case-insensitive seeding in onCreate. remove takes out the first equal entry.
                if (getActivity().mSelectedSpaceGuids.contains(guid)) {
                    getActivity().mSelectedSpaceGuids.remove(guid);
                    holder.animateUnchecked();
                } else {
                    holder.animateChecked();
                    getActivity().mSelectedSpaceGuids.add(guid);
                }

                Log.d(TAG, "RoomsViewHolder: list of selected guids after pressed" + getActivity().mSelectedSpaceGuids);
            });

            holder.mRadioButton.setOnClickListener(v -> {

                Log.d(TAG, "onBindViewHolder: " + v.isSelected());
                String guid = mSpaces.get(position).getGuid();

                if (getActivity().mSelectedSpaceGuids.contains(guid)) {
                    getActivity().mSelectedSpaceGuids.remove(guid);
                    holder.animateUnchecked();
                } else {
                    holder.animateChecked();
                    getActivity().mSelectedSpaceGuids.add(guid);
                }

                Log.d(TAG, "RoomsViewHolder: list of selected guids after pressed" + getActivity().mSelectedSpaceGuids);

            });
        }

        @Override
        public int getItemCount() {
            return mSpaces.size();
        }

        /**
         * Gives the lambdas explicit access to the outer activity's fields.
         */
        private WholeHomeSceneAddRoomsActivity getActivity() {
            return WholeHomeSceneAddRoomsActivity.this;
        }

        /**
         * Holds one row's views. mSpace is replaced on each bind.
         */
        class RoomsViewHolder extends RecyclerView.ViewHolder {
            ImageView mRadioButton;
            TextView mTextView;
            View mBorder;
            private NoonSpace mSpace;

            public RoomsViewHolder(@NonNull View itemView, int viewType) {
                super(itemView);
                mRadioButton = itemView.findViewById(R.id.radio);
                mTextView = itemView.findViewById(androidx.loader.R.id.title);
                mBorder = itemView.findViewById(R.id.border);
            }

            private void setSpaceName() {
                mTextView.setText(mSpace.getName());
            }

            private void setSpace(@NonNull NoonSpace space) {
                mSpace = space;

                setSpaceName();
            }

            /**
             * Fades the border out at the default duration. The radio image fades in and scales to
             * full size over 250 ms.
             */
            private void animateChecked() {
                mBorder.animate()
                        .alpha(0f)
                        .start();
                mRadioButton.animate()
                        .alpha(1f)
                        .setDuration(250)
                        .scaleX(1f)
                        .scaleY(1f)
                        .start();
            }

            /**
             * The reverse of animateChecked: the border fades in, and the radio image fades and
             * shrinks to zero scale over 250 ms.
             */
            private void animateUnchecked() {
                mBorder.animate()
                        .alpha(1f)
                        .start();
                mRadioButton.animate()
                        .alpha(0f)
                        .setDuration(250)
                        .scaleX(0.f)
                        .scaleY(0.f)
                        .start();

            }
        }
    }
}
