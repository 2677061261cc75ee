/*
 * Lets the user pick a bulb type for one line in the current room, sends the choice to the server,
 * and then returns to the device summary. onCreate resolves the room, then the space, then the
 * line from the setup model and the structure model, and closes the screen if the room or space is
 * missing. The inner adapter shows a fixed list of section headings and bulb types, and allows one
 * selection at a time. Each selection change re-checks the next button. Tapping next sends the
 * alter-line request, and every outcome ends in returnResult.
 */
package co.evbedex.alaska.oobe;

import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterLineRequest;
import co.evbedex.alaska.model.NoonAlterLineResponse;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.BulbType;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import com.google.android.material.internal.CheckableImageButton;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IdentifyBulbTypeActivity extends OobeBaseActivity {

    /**
     * Duration in milliseconds, shared by the enter slide and the return transition set.
     */
    private static final long WINDOW_TRANSITION_DURATION = 750;
    static final String TAG = Tag.make(IdentifyBulbTypeActivity.class);
    static final String EXTRA_BULB_TYPE = "BULB_TYPE";

    RecyclerView mBulbTypeListView;

    TextView mHeader;

    Button mNextButton;

    private NoonSpace mCurrentSpace;
    private NoonLine mCurrentLine;
    private BulbTypeListAdapter mBulbTypeListAdapter;

    private NoonDevice device;
    /**
     * Read from the intent in onCreate, and reused for back navigation and for the missing-line
     * log.
     */
    private String lineGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        Logger.Companion.d(TAG, "onCreate: IdentifyBulbTypeActivity");
        setContentView(R.layout.activity_identify_bulb_type);
        mBulbTypeListView = findViewById(R.id.bulb_type_list);
        mHeader = findViewById(R.id.title);
        mNextButton = findViewById(R.id.nextButton);
        subscribeToViperMsg();
        setupWindowTransition();

        // Finishing inside onCreate makes Android skip onStart and onResume, so updateNextAction
        // never runs against an adapter that was never built.
        Room currentRoom = SetupModel.getInstance().getCurrentRoom();
        if (currentRoom == null) {
            Logger.Companion.d(TAG, "getCurrentRoom() == null!");
            finish();
            return;
        }
        String spaceGuid = currentRoom.getUuid();
        Logger.Companion.d(TAG, "spaceGuid: " + spaceGuid);
        mCurrentSpace = ModelUtils.findSpaceInCurrentStructure(spaceGuid);
        if (mCurrentSpace == null) {
            Logger.Companion.e(TAG, "IdentifyBulbTypeActivity initiated without a current space available! EXITING!");
            finish();
            return;
        }

        mBulbTypeListAdapter = new BulbTypeListAdapter();
        mBulbTypeListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mBulbTypeListView.setAdapter(mBulbTypeListAdapter);

        // The line lookup widens in three steps: the current space, then the current structure,
        // then the whole model. mCurrentLine can still be null after all three, and
        // updateLineWithBulbType handles that case.
        lineGuid = getIntent().getStringExtra("EXTRA_LINE_GUID");
        mCurrentLine = ModelUtils.findLine(lineGuid, mCurrentSpace);
        if (mCurrentLine == null) {
            mCurrentLine = ModelUtils.findLineInCurrentStructure(lineGuid);
        }
        if (mCurrentLine == null) {
            mCurrentLine = ModelUtils.findLine(lineGuid, NoonModelService.getInstance().getModel());
        }

        String displayName = ModelUtils.getSimpleDisplayNameFromLine(this, mCurrentSpace, mCurrentLine);
        // Falls back to the generic scene setup title when no display name can be derived from the
        // line.
        setHeaderTitle(displayName == null ? getString(R.string.scene_setup) : displayName);

        // Set after the title so that, when detection failed, this header shows the failure prompt
        // instead of its layout text.
        if (getIntent().getBooleanExtra("EXTRA_DETECTION_FAILURE", false)) {
            mHeader.setText(R.string.setup_bulb_select_header_failure);
        }

        mNextButton.setOnClickListener(v -> nextClicked(v));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter starts with no selection (index -1), so on first resume the button is dimmed
        // and not clickable.
        updateNextAction();
    }

    @Override
    public void onBackPressed() {
        // From the current sampling flow, back simply pops this screen. Otherwise
        // IdentifyFixturesActivity is started with CLEAR_TOP, so an existing instance in the task
        // is brought forward with the screens above it cleared. It receives the line object and
        // its guid again. Both paths use the reverse slide animation.
        boolean currentSamplingFlow = getIntent().getBooleanExtra("EXTRA_FROM_CURRENT_SAMPLING", false);

        if (currentSamplingFlow) {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
        } else {
            Intent intent = new Intent(IdentifyBulbTypeActivity.this, IdentifyFixturesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_line", mCurrentLine);
            intent.putExtra("EXTRA_LINE_GUID", lineGuid);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
        }
    }

    private void setupWindowTransition() {
        // The enter transition slides in from the bottom and decelerates. The return transition
        // slides down while fading out, and accelerates.
        Transition slideTransition = new Slide(Gravity.BOTTOM);
        slideTransition.setDuration(WINDOW_TRANSITION_DURATION);
        slideTransition.setInterpolator(new DecelerateInterpolator());
        getWindow().setEnterTransition(slideTransition);

        TransitionSet exitTransitionSet = new TransitionSet();
        exitTransitionSet.addTransition(new Slide(Gravity.BOTTOM));
        exitTransitionSet.addTransition(new Fade(Fade.OUT));
        exitTransitionSet.setDuration(WINDOW_TRANSITION_DURATION);
        exitTransitionSet.setInterpolator(new AccelerateInterpolator());
        getWindow().setReturnTransition(exitTransitionSet);
    }

    /**
     * Returns to the device summary screen, closing this task's activities.
     */
    private void returnResult() {
        Logger.Companion.d(TAG, "returnResult: ");
        Intent intent = new Intent(this, AddDevicesSummaryActivity.class);
        // CLEAR_TOP together with SINGLE_TOP makes an existing summary instance receive the intent
        // instead of being recreated. finishAffinity then closes this screen and the same-affinity
        // screens below it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Sends the chosen bulb type for the current line to the server and updates the local model on success.
     */
    private void updateLineWithBulbType(String bulbId) {
        Logger.Companion.d(TAG, "updateLineWithBulbType:");
        NoonAlterLineRequest alterLineRequest = new NoonAlterLineRequest();
        // The request carries only the bulb type. The line itself is identified by the guid passed
        // to alterLine.
        alterLineRequest.setBulbType(bulbId);

        // When no line was resolved, no request is sent, but the user is still taken back to the
        // summary.
        if (mCurrentLine == null) {
            Logger.Companion.e(TAG, "updateLineWithBulbType: no line found for guid " + lineGuid);
            returnResult();
            return;
        }

        // Asynchronous call. Only a 2xx response updates both the shared model service and
        // mCurrentLine, which keeps the local copy in step with the server. A non-2xx response or
        // a network failure changes nothing locally, yet still navigates to the summary.
        KushHelper.getInstance().alterLine(mCurrentLine.getGuid(), alterLineRequest, new Callback<NoonAlterLineResponse>() {
            @Override
            public void onResponse(Call<NoonAlterLineResponse> call, Response<NoonAlterLineResponse> response) {
                if (response.isSuccessful()) {
                    Logger.Companion.d(TAG, "onResponse: Successfully updated line with bulbType" + bulbId);
                    NoonModelService.getInstance().alterLineBulbType(mCurrentLine.getGuid(), bulbId);
                    mCurrentLine.setBulbType(bulbId);
                }
                returnResult();
            }

            @Override
            public void onFailure(Call<NoonAlterLineResponse> call, Throwable t) {
                Logger.Companion.e(TAG, "onFailure: filed to update line with bulbType: " + t.getMessage());
                returnResult();
            }
        });

    }

    /**
     * Update validation on next button.
     */
    private void updateNextAction() {
        // getSelectedBulbType returns an empty string rather than null when nothing is selected,
        // so the isEmpty check is the one that normally disables the button. An alpha of 0.3 marks
        // the button as disabled.
        if (mBulbTypeListAdapter.getSelectedBulbType() == null || mBulbTypeListAdapter.getSelectedBulbType().isEmpty()) {
            mNextButton.setClickable(false);
            mNextButton.setAlpha(0.3f);
        } else {
            mNextButton.setClickable(true);
            mNextButton.setAlpha(1f);
        }
    }

    public void nextClicked(View v) {
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");
        String selectedBulbType = mBulbTypeListAdapter.getSelectedBulbType();
        Logger.Companion.d(TAG, "nextClicked: " + selectedBulbType);

        // Guards again at click time and shows a toast when no type is selected, instead of
        // sending an empty bulb id.
        if (selectedBulbType == null || selectedBulbType.isEmpty()) {
            Toast.makeText(this, R.string.bulb_type_error_missing, Toast.LENGTH_SHORT).show();
        } else {
            updateLineWithBulbType(selectedBulbType);
        }
    }

    /**
     * Holds a flat list of wrappers. A wrapper with a null type is a section heading, and any
     * other wrapper is a selectable bulb row. The single selection is stored as an adapter
     * position, not as a type.
     */
    class BulbTypeListAdapter extends RecyclerView.Adapter<BulbTypeListAdapter.BulbTypeViewHolder> {

        private List<BulbTypeWrapper> mBulbTypes;
        private int mSelectedTypeIndex = -1;

        BulbTypeListAdapter() {
            List<BulbType> bulbTypes = new LinkedList<>(Arrays.asList(BulbType.values()));
            bulbTypes.remove(BulbType.NOT_DETECTED);
            mBulbTypes = new LinkedList<>();
            // The resulting layout has 13 positions: heading 0 with types 1–3, heading 4 with
            // types 5–7, and heading 8 with types 9–12. Type rows carry an empty heading text.
            mBulbTypes.add(new BulbTypeWrapper(null, getString(R.string.typical_dimmable_bulbs)));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.INCANDESCENT, ""));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.LED_NARROW, ""));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.CFL_NARROW, ""));

            mBulbTypes.add(new BulbTypeWrapper(null, getString(R.string.low_voltage_bulbs)));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.ELV, ""));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.MLV, ""));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.MLV_LED, ""));

            mBulbTypes.add(new BulbTypeWrapper(null, getString(R.string.other_bulbs)));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.NON_DIMMABLE, ""));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.SMART_BULB, ""));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.MIXED, ""));
            mBulbTypes.add(new BulbTypeWrapper(BulbType.UNKNOWN, ""));
        }

        @Override
        public BulbTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_setup_bulb_type, parent, false);
            return new BulbTypeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final BulbTypeViewHolder holder, int position) {
            // Reads the holder's current adapter position rather than the position argument. The
            // click lambdas below capture the holder, not the index.
            BulbTypeWrapper bulbTypeWrapper = mBulbTypes.get(holder.getAdapterPosition());
            if (bulbTypeWrapper.mType != null) {
                BulbType bulbType = bulbTypeWrapper.mType;
                holder.mItemHeaderViewsRoot.setVisibility(View.GONE);
                holder.mItemViewsRoot.setVisibility(View.VISIBLE);
                holder.mLabel.setText(getString(bulbType.getNameOobeResId()));
                holder.mItemView.setOnClickListener((v) -> toggleSelection(holder));
                holder.mCheckbox.setOnClickListener((v) -> toggleSelection(holder));
                // A row shows as checked only when its position equals the stored index. Every
                // other row is explicitly unchecked, which clears the check state a recycled
                // holder might carry.
                Boolean isChecked = mSelectedTypeIndex >= 0 && holder.getAdapterPosition() == mSelectedTypeIndex;
                holder.mCheckbox.setChecked(isChecked);
            } else {
                holder.mItemHeaderViewsRoot.setVisibility(View.VISIBLE);
                holder.mItemViewsRoot.setVisibility(View.GONE);

                holder.mHeadingLabel.setText(bulbTypeWrapper.mHeadingText);
                // Identifies the heading by comparing its displayed text case-insensitively with
                // the section strings. Any heading that is neither of the first two opens the
                // other bulbs dialog.
                holder.mItemHeaderViewsRoot.setOnClickListener((v) -> {
                    String typicalBulbsHeadingText = holder.mHeadingLabel.getText().toString();
                    if (typicalBulbsHeadingText.equalsIgnoreCase(getString(R.string.typical_dimmable_bulbs))) {
                        DialogUtils.showMessageDialog(IdentifyBulbTypeActivity.this, R.string.typical_dimmable_bulbs, R.string.typical_dimmable_bulbs_blurb, R.drawable.info_typical_bulbs);
                    } else if (typicalBulbsHeadingText.equalsIgnoreCase(getString(R.string.low_voltage_bulbs))) {
                        DialogUtils.showMessageDialog(IdentifyBulbTypeActivity.this, R.string.low_voltage_bulbs, R.string.low_voltage_bulbs_blurb, R.drawable.info_low_voltage_bulbs);
                    } else {
                        DialogUtils.showMessageDialog(IdentifyBulbTypeActivity.this, R.string.other_bulbs, R.string.other_bulbs_blurb, R.drawable.info_other_bulbs);
                    }
                });
            }

        }

        void toggleSelection(BulbTypeViewHolder viewHolder) {
            viewHolder.mCheckbox.toggle();
            // The index follows the checkbox state after the toggle. For example, tapping ELV at
            // position 5 stores 5. Tapping it again stores -1. Tapping position 9 while 5 is
            // selected stores 9, and the full rebind then unchecks row 5. The next button is
            // re-evaluated after each change.
            mSelectedTypeIndex = viewHolder.mCheckbox.isChecked() ? viewHolder.getAdapterPosition() : -1;
            notifyDataSetChanged();
            updateNextAction();
        }

        /**
         * Changes only the bottom margin and keeps the other three. Views whose layout params are
         * not margin params are left untouched.
         */
        void setBottomMargin(View view, int bottomMargin) {
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
                view.requestLayout();
            }
        }

        @Override
        public int getItemCount() {
            return mBulbTypes.size();
        }

        String getSelectedBulbType() {
            // Returns an empty string when the index is -1. Otherwise it returns the server-side
            // id of the selected row's bulb type.
            return mSelectedTypeIndex >= 0 ? mBulbTypes.get(mSelectedTypeIndex).mType.getBulbId() : "";
        }

        /**
         * Each holder contains both the heading layout and the bulb row layout. Binding shows one
         * and hides the other, so the same holder can be recycled for either kind of entry.
         */
        class BulbTypeViewHolder extends RecyclerView.ViewHolder {
            View mItemViewsRoot;
            View mItemHeaderViewsRoot;
            CheckableImageButton mCheckbox;
            TextView mHeadingLabel;
            TextView mLabel;
            View mItemView;

            BulbTypeViewHolder(View itemView) {
                super(itemView);
                mItemViewsRoot = itemView.findViewById(R.id.item_views);
                mItemHeaderViewsRoot = itemView.findViewById(R.id.item_header_views);
                mCheckbox = itemView.findViewById(R.id.type_checkbox);
                mLabel = itemView.findViewById(R.id.bulb_type_label);
                mHeadingLabel = itemView.findViewById(R.id.heading_type_label);
                mItemView = itemView;
            }
        }

        /**
         * A null type marks a heading that uses headingText. A non-null type marks a selectable
         * row whose heading text is empty.
         */
        class BulbTypeWrapper {
            BulbType mType;
            String mHeadingText;

            BulbTypeWrapper(BulbType type, String headingText) {
                mType = type;
                mHeadingText = headingText;
            }
        }
    }
}
