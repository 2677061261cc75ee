/*
 * Lets the user pick one room from a list, or type a custom name, during setup, and turns that
 * choice into a space on the server. On Next, it either creates a new space under the current
 * structure or alters the setup flow's current room. On success it updates the local
 * NoonModelService structure and SetupModel, then opens AddDevicesSummaryActivity. onCreate starts
 * AccountUtils.removeEmptySpaces on a worker thread. Next and custom entry refuse to proceed while
 * that runs, while the structure id is empty, or when offline. The inner adapter keeps a single
 * selected index and calls updateNextAction after every change so the Next button tracks the
 * selection.
 */
package co.evbedex.alaska.oobe;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.AccountUtils;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterSpaceRequest;
import co.evbedex.alaska.model.NoonCreateSpaceRequest;
import co.evbedex.alaska.model.NoonCreateSpaceResponse;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.NetworkUtils;
import co.evbedex.alaska.utils.RoomIcon;
import co.evbedex.alaska.utils.Tag;

import com.google.android.material.internal.CheckableImageButton;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetupRoomSelectActivity extends OobeBaseActivity {
    static final String TAG = Tag.make(SetupRoomSelectActivity.class);

    Button mNextButton;
    RecyclerView mRoomListView;
    Dialog mDialog;
    /**
     * Created during activity construction on the main thread, so it is bound to the main looper
     * and posted work runs on the UI thread.
     */
    Handler mHandler = new Handler();
    private RoomTypeListAdapter mRoomListAdapter;

    /**
     * Empty until onCreate copies the current structure's guid; nextClicked and the custom-room
     * callback both stop while it is still empty.
     */
    private String mCurrentStructureUuid = "";
    /**
     * Volatile because the cleanup worker clears it while the UI thread reads it; true from
     * onCreate until removeEmptySpaces returns.
     */
    private volatile boolean mCleaningEmptyRooms = false;

    /**
     * Lets shouldShowRequestPermissionRationale answer true on its first call only.
     */
    private boolean mAskedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_setup_room_select);

        mNextButton = findViewById(R.id.nextButton);
        mRoomListView = findViewById(R.id.room_type_list);

        subscribeToViperMsg();

        setHeaderTitle(getString(R.string.setup_title));

        // The adapter starts with no selection, so Next is dimmed until the user picks a row.
        mRoomListAdapter = new SetupRoomSelectActivity.RoomTypeListAdapter(Room.getPossibleRooms(this));
        mRoomListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRoomListView.setAdapter(mRoomListAdapter);

        // Read once here and used as the structure of every create request; the success handlers
        // re-read the current structure for the local model update.
        mCurrentStructureUuid = NoonModelService.getInstance().getCurrentStructure().getGuid();

        // Set before the thread starts so Next cannot slip through in the gap before cleanup
        // begins.
        mCleaningEmptyRooms = true;
        new Thread(() -> {
            AccountUtils.removeEmptySpaces();
            mCleaningEmptyRooms = false;
        }).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /**
     * Dims to 30% alpha and turns off clickability rather than disabling; it runs on resume and
     * after every selection change in the adapter.
     */
    private void updateNextAction() {
        if (mRoomListAdapter.getSelectedRoom() != null) {
            mNextButton.setClickable(true);
            mNextButton.setAlpha(1f);
        } else {
            mNextButton.setClickable(false);
            mNextButton.setAlpha(0.3f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNextAction();
    }

    /**
     * The guards run in a fixed order: structure id, cleanup flag, then connectivity; the first
     * two only log, while the network check shows a dialog.
     */
    public void nextClicked(View view) {
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");
        Logger.Companion.d(Tag.qaTAG, "cleared permissions");

        if (mCurrentStructureUuid.isEmpty()) {
            Logger.Companion.e(TAG, "nextClicked - FAIL! Current structure is not set...");
            return;
        }

        if (mCleaningEmptyRooms) {
            Logger.Companion.e(TAG, "nextClicked - FAIL! Still cleaning empty rooms...");
            return;
        }

        if (!NetworkUtils.verifyNetworkConnectivity(this, true)) {
            showNetworkRequiredDialog(true);
            return;
        }

        // If room already exists, update, otherwise create room
        if (SetupModel.getInstance().getCurrentRoom() != null && SetupModel.getInstance().getCurrentRoom().getUuid() != null) {
            // A current room that already carries a uuid is renamed or retyped in place, so no
            // second space is created.
            alterSpaceAndProceed(SetupModel.getInstance().getCurrentRoom().getUuid(), mRoomListAdapter.getSelectedRoom());
        } else {
            // getSelectedRoom is non-null here in practice because updateNextAction only makes
            // Next clickable while a row is selected.
            createSpaceAndProceed(mRoomListAdapter.getSelectedRoom());
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        // The first call returns true without consulting the platform, so a rationale is shown at
        // least once; every later call defers to the framework.
        if (mAskedOnce) {
            return super.shouldShowRequestPermissionRationale(permission);
        } else {
            mAskedOnce = true;
            return true;
        }
    }

    private void createSpaceAndProceed(Room selectedRoom) {
        // The name is compared against the cached spaces of the current structure; a match shows a
        // dialog and sends no request.
        if (checkHasExistingName(selectedRoom.getName())) {
            Logger.Companion.d(TAG, "Duplication room name modal");
            showDialogMessage(R.string.room_name_exist, R.string.room_name_exist_message);
            return;
        } // DEBUG
        else if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "Creating space on structure: " + mCurrentStructureUuid);
        }

        // Kept in mDialog so the success path and hideProgressDialog can dismiss it.
        mDialog = DialogUtils.showProgressDialog(this, R.string.setup_pick_room_progress);

        NoonCreateSpaceRequest body = new NoonCreateSpaceRequest();
        body.setStructure(mCurrentStructureUuid);
        body.setName(selectedRoom.getName());
        // The icon is derived from the room name, not from its type.
        body.setIcon(RoomIcon.getApiName(this, selectedRoom.getName()));
        // A room without a type is sent as "custom", the same type addCustomRoom assigns.
        if (selectedRoom.getType() != null) {
            body.setType(selectedRoom.getType());
        } else {
            body.setType("custom");
        }

        KushHelper.getInstance().createSpace(body, new Callback<NoonCreateSpaceResponse>() {
            @Override
            public void onResponse(Call<NoonCreateSpaceResponse> call, final Response<NoonCreateSpaceResponse> response) {
                // Only a 2xx response counts as success; other codes fall to the error dialog
                // below.
                if (response.isSuccessful()) {
                    if (BuildUtils.isDebug()) {
                        Logger.Companion.d(TAG, "Room added to account: " + response.body().getName() + " (" + response.body().getGuid() + ")");
                    }
                    // The local model update is posted to the main-thread handler, so the callback
                    // thread does not touch the shared model directly.
                    mHandler.post(() -> {
                        String roomId = response.body().getGuid();
                        NoonSpace nSpace = new NoonSpace();
                        nSpace.setName(response.body().getName());
                        nSpace.setGuid(response.body().getGuid());
                        nSpace.setIcon(response.body().getIcon());
                        nSpace.setType(response.body().getType());
                        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure(SetupRoomSelectActivity.this);
                        // Adds the new space to the cached structure, so checkHasExistingName
                        // rejects this name on a later attempt.
                        NoonModelService.getInstance().createSpace(noonStructure.getGuid(), nSpace);
                        // Records the server guid as the setup flow's current room for the later
                        // device steps.
                        SetupModel.getInstance().setCurrentRoomById(roomId);
                        // Already on the UI thread inside the handler post, so this runs right
                        // away: dismiss the progress dialog, set the flow flags, then open the
                        // summary.
                        runOnUiThread(() -> {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            SetupModel.getInstance().setAddingDirector(true);
                            SetupModel.getInstance().setEditingExistingRoom(false);
                            Intent intent;
                            intent = new Intent(getApplicationContext(), AddDevicesSummaryActivity.class);
                            startActivity(intent);
                        });
                    });

                } else {
                    // The progress dialog is dismissed before the failure dialog appears; the same
                    // pair runs in onFailure for transport errors.
                    hideProgressDialog();
                    showDialogMessage(R.string.room_add_failed_title, R.string.room_add_failed_message);
                }
            }

            @Override
            public void onFailure(Call<NoonCreateSpaceResponse> call, Throwable t) {
                hideProgressDialog();
                showDialogMessage(R.string.room_add_failed_title, R.string.room_add_failed_message);
            }
        });
    }

    // Update room if it already exists
    private void alterSpaceAndProceed(String spaceUUID, Room selectedRoom) {
        // The check covers every space in the structure, including the one being altered, so
        // keeping the current room's name is rejected too.
        if (checkHasExistingName(selectedRoom.getName())) {
            showDialogMessage(R.string.room_name_exist, R.string.room_name_exist_message);
            return;
        } // DEBUG
        else if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "Creating space on structure: " + mCurrentStructureUuid);
        }

        mDialog = DialogUtils.showProgressDialog(this, R.string.setup_pick_room_progress);

        // Unlike the create request, no structure is set; the space is addressed by spaceUUID in
        // the call.
        NoonAlterSpaceRequest body = new NoonAlterSpaceRequest();
        body.setName(selectedRoom.getName());
        body.setIcon(RoomIcon.getApiName(this, selectedRoom.getName()));
        if (selectedRoom.getType() != null) {
            body.setType(selectedRoom.getType());
        } else {
            body.setType("custom");
        }
        body.setLines(null);
        body.setScene_order(null);

        // Read before the request so the callback can use its guid for the local update.
        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure(this);
        KushHelper.getInstance().alterSpace(spaceUUID, body, new Callback<NoonSpace>() {
            @Override
            public void onResponse(Call<NoonSpace> call, final Response<NoonSpace> response) {
                if (response.isSuccessful()) {
                    if (BuildUtils.isDebug()) {
                        Logger.Companion.d(TAG, "Room updated: " + response.body().getName());
                    }

                    // Alter local model
                    NoonModelService.getInstance().alterSpaceType(noonStructure.getGuid(), spaceUUID, body.getType(), body.getName());

                    runOnUiThread(() -> {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        SetupModel.getInstance().setAddingDirector(true);
                        SetupModel.getInstance().setEditingExistingRoom(false);
                        Intent intent;
                        intent = new Intent(getApplicationContext(), AddDevicesSummaryActivity.class);
                        startActivity(intent);
                    });

                } else {
                    hideProgressDialog();
                    showDialogMessage(R.string.room_add_failed_title, R.string.room_add_failed_message);
                }
            }

            @Override
            public void onFailure(Call<NoonSpace> call, Throwable t) {
                hideProgressDialog();
                showDialogMessage(R.string.room_add_failed_title, R.string.room_add_failed_message);
            }
        });
    }

    /**
     * Safe to call from any thread because dismissal is hopped onto the UI thread; it does nothing
     * before any progress dialog exists.
     */
    final void hideProgressDialog() {
        runOnUiThread(() -> {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Shows a warning-icon dialog with one OK label, marshalled to the UI thread because the
     * network callbacks also call it.
     */
    final void showDialogMessage(final int title, final int message) {
        runOnUiThread(() -> DialogUtils.showConfirmationDialog(SetupRoomSelectActivity.this, title, message, R.drawable.dialog_warning, R.string.ok, 0, null));
    }

    /** Search existed Room from data model */
    private boolean checkHasExistingName(String roomName) {
        // Exact, case-sensitive match; spaces with a null name are skipped, and a null or empty
        // space list yields false.
        NoonStructure structure = NoonModelService.getInstance().getCurrentStructure(this);
        if (structure.getSpaces() != null && structure.getSpaces().size() > 0) {
            for (NoonSpace nSpace : structure.getSpaces()) {
                if ((nSpace.getName() != null) && nSpace.getName().equals(roomName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addCustomRoom(View view) {
        // Clearing first dims Next while the text dialog is open, so a list row cannot be
        // submitted at the same time.
        mRoomListAdapter.clearSelectedRoom();

        final SetupRoomSelectActivity activity = this;
        DialogUtils.showTextEntryDialog(this, R.string.add_room,
                R.string.hint_custom_room_name, (String input) -> {
                    // Empty input only shows a toast; non-empty input goes through the same
                    // structure, cleanup and network guards as nextClicked.
                    if (!input.isEmpty()) {
                        if (mCurrentStructureUuid.isEmpty() || mCleaningEmptyRooms) {
                            Logger.Companion.e(TAG, "addCustomRoom - FAIL! Structure not set or still cleaning empty rooms...");
                            return;
                        }
                        if (!NetworkUtils.verifyNetworkConnectivity(activity, true)) {
                            showNetworkRequiredDialog(true);
                            return;
                        }
                        Room customRoom = new Room(input, "custom");
                        // Always takes the create path, even when the setup flow already has a
                        // current room.
                        createSpaceAndProceed(customRoom);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.invalid_room_name, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Single-selection list: mSelectedRoomIndex is the only selection state, and a full rebind
     * redraws every checkbox from it.
     */
    class RoomTypeListAdapter extends RecyclerView.Adapter<RoomTypeListAdapter.RoomViewHolder> {
        private ArrayList<Room> mRoomList;
        /**
         * -1 means nothing selected; any value of 0 or more indexes mRoomList.
         */
        private int mSelectedRoomIndex;

        RoomTypeListAdapter(ArrayList<Room> roomsList) {
            mRoomList = roomsList;
            mSelectedRoomIndex = -1; // Default to no selection. Must use negative value here
        }

        @Override
        public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_setup_room_types, parent, false);
            return new RoomViewHolder(v);
        }

        @SuppressLint("RestrictedApi")
        @Override
        public void onBindViewHolder(RoomViewHolder holder, int position) {
            holder.mLabel.setText(mRoomList.get(position).getName());

            final RoomTypeListAdapter that = this;
            // Tapping anywhere on the row toggles its checkbox. A checked row becomes the
            // selection and an unchecked one clears it. The full rebind then unchecks the
            // previously selected row at the setChecked step below.
            holder.mItemView.setOnClickListener(v -> {
                // Toggle this checkbox on. Auto-toggle previous one off if set
                holder.mCheckbox.toggle();
                that.mSelectedRoomIndex = holder.mCheckbox.isChecked() ? holder.getAdapterPosition() : -1;
                holder.getAdapterPosition();

                that.notifyDataSetChanged();
                updateNextAction();

            });

            // Only open plan rooms show the info button
            if (mRoomList.get(position).getType().equalsIgnoreCase("openplan")) {
                holder.mEditBtn.setVisibility(View.VISIBLE);
                holder.mEditBtn.setOnClickListener(view -> {
                    DialogUtils.showMessageDialog(SetupRoomSelectActivity.this, R.string.openplan, R.string.openplan_overview, R.drawable.room_open_plan_on);
                });
            } else {
                holder.mEditBtn.setVisibility(View.GONE);
            }

            // Same toggle logic as the row tap, so tapping the checkbox itself and tapping the row
            // agree.
            holder.mCheckbox.setOnClickListener(v -> {
                // Toggle this checkbox on. Auto-toggle previous one off if set
                holder.mCheckbox.toggle();
                that.mSelectedRoomIndex = holder.mCheckbox.isChecked() ? holder.getAdapterPosition() : -1;
                that.notifyDataSetChanged();

                updateNextAction();
            });
            // Re-derived on every bind because holders are recycled and would otherwise keep a
            // stale checked state.
            Boolean selected = mSelectedRoomIndex >= 0 && holder.getAdapterPosition() == mSelectedRoomIndex;
            holder.mCheckbox.setChecked(selected);

            // Extra bottom margin on the last item in the recyclerview
            if (holder.getAdapterPosition() + 1 == getItemCount()) {
                // 120 dp is scaled by the system display density, e.g. 120 × 2.0 = 240 px. Other
                // rows are reset to 0 because a recycled holder may last have been the final row.
                int bottomPaddingDp = 120;
                float pxBottomPaddingExtra = bottomPaddingDp * Resources.getSystem().getDisplayMetrics().density;
                setBottomMargin(holder.itemView, (int) pxBottomPaddingExtra);
            } else {
                setBottomMargin(holder.itemView, 0);
            }
        }

        /**
         * Only views whose layout params carry margins are changed; any other view is left as is.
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
            return mRoomList.size();
        }

        Room getSelectedRoom() {
            // Null when nothing is selected; updateNextAction relies on this to dim Next.
            return mSelectedRoomIndex >= 0 ? this.mRoomList.get(mSelectedRoomIndex) : null;
        }

        void add(Room room) {
            mRoomList.add(room);
            // The appended room becomes the selection, and Next is refreshed.
            mSelectedRoomIndex = getItemCount() - 1;
            notifyDataSetChanged();
            updateNextAction();
        }

        void setSelectedRoom(Room room) {
            for (int i = 0; i < getItemCount(); i++) {
                // Matches by reference, not by equals; a room that is not in the list leaves the
                // selection unchanged. No rebind is requested here.
                if (room == mRoomList.get(i)) {
                    this.mSelectedRoomIndex = i;
                    updateNextAction();
                    return;
                }
            }
        }

        void clearSelectedRoom() {
            int previouslySelected = mSelectedRoomIndex;
            mSelectedRoomIndex = -1;
            // Only the previously selected row is rebound, which is enough to clear its checkbox.
            notifyItemChanged(previouslySelected);

            updateNextAction();
        }

        class RoomViewHolder extends RecyclerView.ViewHolder {
            CheckableImageButton mCheckbox;
            TextView mLabel;
            AppCompatImageView mEditBtn;
            View mItemView;

            /**
             * Holds the row's checkbox, label and info button so binding can reach them without
             * repeated lookups.
             */
            RoomViewHolder(View itemView) {
                super(itemView);
                mCheckbox = itemView.findViewById(R.id.room_checkbox);
                mLabel = itemView.findViewById(R.id.room_type_label);
                mEditBtn = itemView.findViewById(R.id.edit_btn);
                mItemView = itemView;
            }
        }

    }

    private String updateRoomName(String roomName) {
        String rName = roomName.substring(roomName.length() - 1);
        int nameInt;

        if (Character.isDigit(rName.charAt(0))) {
            nameInt = Character.getNumericValue(rName.charAt(0));
            rName = roomName.substring(0, roomName.length() - 1) + String.valueOf(nameInt);
        } else {
            rName = roomName + " 2";
        }

        return rName;
    }

}
