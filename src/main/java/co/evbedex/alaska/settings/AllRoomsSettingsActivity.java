/*
 * Shows the rooms of the current structure as a settings list where rooms can be added, removed
 * and reordered. The room list is read from NoonModelService in onCreate and on every resume. A
 * model subscription, opened in onResume and disposed in onPause, keeps the list current while the
 * screen is visible. When a drag changes the order, a snackbar appears whose action sends the new
 * order through KushHelper; the order is applied locally first and put back if the request fails.
 * Removing a room deletes it on the server, updates the local model and, when one exists, the
 * grid-view preference, then shows device reset dialogs. Adding a room enters the setup flow,
 * going through Wi-Fi selection first when no Wi-Fi password is stored.
 */
package co.evbedex.alaska.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.IncompleteUtils;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterSpaceOrderRequest;
import co.evbedex.alaska.model.NoonArea;
import co.evbedex.alaska.model.NoonCreatePreference;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonPreference;
import co.evbedex.alaska.model.NoonPreferenceRequest;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.oobe.SetupRoomSelectActivity;
import co.evbedex.alaska.oobe.WiFiSelectionActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.OtaUtils;
import co.evbedex.alaska.utils.RoomIcon;
import co.evbedex.alaska.utils.VacationModeUtils;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Header title, the Viper message subscription and the exit icon come from the inherited
 * SetupBaseActivity helpers called in onCreate.
 */
public class AllRoomsSettingsActivity extends SetupBaseActivity {

    static final String TAG = "AllRoomsSettingsActivity";
    /**
     * The preference key used both in the request sent by alterPreference and when matching
     * entries in the local model, so the two must stay equal.
     */
    private static final String GRID_VIEW = "GRID_VIEW";
    View mAddRoomButton;
    RoomListAdapter mRoomAdapter;
    RecyclerView mRoomsRecycler;
    /**
     * Replaced as a whole from the model service rather than edited here; after onCreate it can be
     * an immutable empty list.
     */
    List<NoonSpace> mSpaces;
    /**
     * Set in onSubscribe and disposed in onPause; it stays null until the first subscription.
     */
    Disposable mModelSubscription;
    ViewGroup mRootView;
    /**
     * Built once in onCreate; onFinishReorder shows or hides it, and its action starts the save.
     */
    private Snackbar mRoomReorderSnackbar;
    /**
     * Holds the last progress dialog so dismissDialog can close it; null until the first reorder
     * save.
     */
    private Dialog mProgressDialog;
    /**
     * Baseline room GUIDs in their saved order. It is reset on create, on every resume and after a
     * successful save; roomOrderHasChanged compares against it and restoreRoomOrder sorts by it.
     */
    private List<String> mInitialRoomsListOrder = new LinkedList<>();
    /**
     * Created as the activity is built on the main thread, so posted work runs on the main looper.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle icicle) {
        // A saved state here means the process was recreated, so the task is closed rather than
        // restored. super.onCreate is still called because an Activity must call it before
        // finishing.
        if (icicle != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(icicle);
            finishAffinity();
            return;
        }
        // Passing null keeps any saved fragment state from being restored.
        super.onCreate(null);
        setContentView(R.layout.activity_all_rooms_settings);
        mRootView = findViewById(R.id.container);
        mRoomsRecycler = findViewById(R.id.rooms_recycler_view);
        mAddRoomButton = findViewById(R.id.add_room);

        setHeaderTitle(R.string.settings_rooms);
        subscribeToViperMsg();

        setNavigationToExitIcon();

        final LinearLayoutManager layout = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);

        mRoomsRecycler.setLayoutManager(layout);

        final AllRoomsSettingsActivity context = this;
        // Vacation mode is checked at click time, not when the listener is set up.
        mAddRoomButton.setOnClickListener(v -> {
            if (VacationModeUtils.isVacation(context)) {
                DialogUtils.showConfirmationDialog(context,
                        R.string.home_control_settings_vacation,
                        R.string.vacation_explain_add_room,
                        R.drawable.icon_home_vacation,
                        R.string.ok,
                        R.string.disable,
                        null,
                        () -> {
                            // Vacation mode is turned off before continuing, so the setup flow
                            // starts with it disabled.
                            VacationModeUtils.setVacationMode(context, false, null);
                            gotoAddRoom();
                        }
                );

            } else {
                gotoAddRoom();
            }
        });
        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure();
        if (noonStructure != null && noonStructure.getSpaces() != null) {
            mSpaces = noonStructure.getSpaces();
        }
        // A missing structure, null spaces or an empty list all end up as the same empty list, so
        // later code never sees null.
        if (mSpaces == null || mSpaces.size() == 0) {
            mSpaces = Collections.emptyList();
        }
        IncompleteUtils.validateSpaces(mSpaces);
        // Needs mRootView, which is assigned above.
        setupSnackbar();
        // Records the starting order so the first drag has something to compare against.
        copyOriginalRoomList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the dispose in onPause, so each visible period has its own subscription.
        subscribeModelObserver();
        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure();
        if (noonStructure != null && noonStructure.getSpaces() != null) {
            mSpaces = noonStructure.getSpaces();
        } else {
            mSpaces = new LinkedList<>();
        }
        // The baseline is reset on every resume, so any order difference from before the pause is
        // no longer counted as a change.
        copyOriginalRoomList();
        IncompleteUtils.validateSpaces(mSpaces);
        // The adapter is created on the first resume; later resumes give the same adapter the
        // fresh list.
        if (mRoomAdapter == null) {
            mRoomAdapter = new RoomListAdapter(this, mSpaces);
            mRoomsRecycler.setAdapter(mRoomAdapter);
            mRoomsRecycler.setNestedScrollingEnabled(false);
        } else {
            mRoomAdapter.updateList(mSpaces);
            mRoomAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when onSubscribe never ran.
        if (mModelSubscription != null) {
            mModelSubscription.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes every activity of this task below this one too, so back leaves the whole task.
        finishAffinity();
    }

    /**
     * Shared by model updates and restoreRoomOrder. The adapter gets the new list and a full
     * refresh, and the delayed transition animates the layout change on the root view.
     */
    final void updateRoomList(List<NoonSpace> spaces) {
        IncompleteUtils.validateSpaces(spaces);
        mRoomAdapter.updateList(spaces);
        mRoomAdapter.notifyDataSetChanged();
        TransitionManager.beginDelayedTransition(mRootView);
    }

    private void subscribeModelObserver() {
        NoonModelService.getInstance().getNoonModelObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NoonModel>() {
                    @Override
                    public void onSubscribe(Disposable modelSubscription) {
                        AllRoomsSettingsActivity.this.mModelSubscription = modelSubscription;
                    }

                    @Override
                    public void onNext(NoonModel noonModel) {
                        // The emitted model is not used; the current structure is read again from
                        // the service. When it has no spaces, the shown list is left as it was.
                        NoonStructure currentStructure = NoonModelService.getInstance().getCurrentStructure();
                        if (currentStructure != null && currentStructure.getSpaces() != null) {
                            mSpaces = currentStructure.getSpaces();
                            // observeOn already delivers on the main thread, so runOnUiThread runs
                            // the update at once.
                            runOnUiThread(() -> updateRoomList(mSpaces));
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.d(TAG, "onError: " + throwable.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete");
                    }
                });
    }

    private void gotoAddRoom() {
        // Records this activity as the origin class in SetupModel before the setup flow starts.
        SetupModel.getInstance().setOriginActivityClass(AllRoomsSettingsActivity.class);
        Class<?> nextActivity;
        // With no stored Wi-Fi password, the flow starts at Wi-Fi selection and SetupModel is told
        // to open room selection after it.
        if (SetupModel.getInstance().getWiFiPassword() == null) {
            nextActivity = WiFiSelectionActivity.class;
            SetupModel.getInstance().setActivityAfterWifi(SetupRoomSelectActivity.class);
        } else {
            nextActivity = SetupRoomSelectActivity.class;
        }
        // Clears SetupModel's current room before the setup flow is entered.
        SetupModel.getInstance().clearCurrentRoom();
        startActivity(new Intent(this, nextActivity));
        mRoomAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a chain of reset dialogs for a removed room's devices; each next step runs in the
     * callback of the dialog before it. A device of type "elvis" with dimming allowed leads to the
     * extension dialog. Otherwise, one with dimming not allowed, or one whose serial starts with
     * "E3", leads straight to the non-dimming dialog. With no "elvis" devices, the chain stops
     * after the director dialog.
     */
    final void displayResetDirectorInstructionsDialog(List<NoonDevice> devices) {
        final AllRoomsSettingsActivity context = this;
        DialogUtils.showMessageDialog(this,
                R.string.switch_removed_director_title,
                R.string.switch_removed_director_msg,
                R.drawable.factory_reset_director,
                () -> {
                    // getDimmingAllowed returns a Boolean, so it is null-checked before unboxing;
                    // a device with null dimming matches neither of the first two branches. For
                    // example, a device with null dimming and serial "E3…" reaches only the third
                    // branch.
                    if (CollectionsKt.any(devices,
                            it -> Objects.equals(it.getType(), "elvis") &&
                                it.getDimmingAllowed() != null &&
                                it.getDimmingAllowed())) {

                        context.displayResetExtensionInstructionsDialog(devices);
                    } else if (CollectionsKt.any(devices,
                                    it -> Objects.equals(it.getType(), "elvis") &&
                                            it.getDimmingAllowed() != null &&
                                            !it.getDimmingAllowed())
                    ) {
                        context.displayResetExtensionWithoutDimmerInstructionsDialog();
                    } else if (
                        CollectionsKt.any(devices,
                                it -> Objects.equals(it.getType(), "elvis")  &&
                                        it.getSerial() != null &&
                                        it.getSerial().startsWith("E3"))
                    ){
                        context.displayResetExtensionWithoutDimmerInstructionsDialog();
                    }
                });

    }

    /**
     * The second step of the chain. For example, devices [elvis dimming true, elvis dimming false]
     * show director, then extension, then non-dimming.
     */
    private void displayResetExtensionInstructionsDialog(List<NoonDevice> devices) {
        final AllRoomsSettingsActivity context = this;
        DialogUtils.showMessageDialog(this, R.string.switch_removed_extension_title,
                R.string.switch_removed_extension_msg,
                R.drawable.factory_reset_extension,
                () -> {
                    if (CollectionsKt.any(devices,
                            it -> Objects.equals(it.getType(), "elvis") &&
                                it.getDimmingAllowed() != null &&
                                !it.getDimmingAllowed())) {
                        context.displayResetExtensionWithoutDimmerInstructionsDialog();
                    } else if (
                            CollectionsKt.any(devices,
                                    it -> Objects.equals(it.getType(), "elvis") &&
                                            it.getSerial() != null &&
                                            it.getSerial().startsWith("E3"))
                    ){
                        context.displayResetExtensionWithoutDimmerInstructionsDialog();
                    }
                });
    }

    /**
     * The last step of the chain; no callback is passed, so nothing follows it.
     */
    private void displayResetExtensionWithoutDimmerInstructionsDialog() {
        DialogUtils.showMessageDialog(this,
                R.string.switch_removed_extension_non_dimming_title,
                R.string.switch_removed_extension_non_dimming_msg,
                R.drawable.factory_reset_extension_without_dimmer);
    }

    /**
     * Compares GUIDs in order by List.equals, so the list types don't matter. For example,
     * baseline [A,B,C] against items [B,A,C] gives true, and against [A,B,C] gives false.
     */
    private boolean roomOrderHasChanged() {
        List<String> currentRoomsListOrder = CollectionsKt.map(mRoomAdapter.getItems(), NoonSpace::getGuid);
        boolean hasChanged = !mInitialRoomsListOrder.equals(currentRoomsListOrder);
        Log.d(TAG, "roomOrderHasChanged: " + hasChanged);
        return hasChanged;
    }

    private void setupSnackbar() {
        mRoomReorderSnackbar = Snackbar.make(mRootView, R.string.room_selection_reorder_snackbar_title, Snackbar.LENGTH_INDEFINITE);
        // Tapping the action starts the server save of the order the adapter shows at that time.
        mRoomReorderSnackbar.setAction(R.string.room_selection_reorder_snackbar_action, v -> reorderRoomsWithKushAlterStructure());
    }

    /**
     * Applies the adapter's order to the local structure, sends it to the server, and on failure
     * puts back the order from before the drag.
     */
    private void reorderRoomsWithKushAlterStructure() {
        showReorderProgressDialog();
        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure(this);
        String structureId = noonStructure.getGuid();
        // The adapter's items already hold the order left by the drag.
        List<String> roomOrderList = CollectionsKt.map(mRoomAdapter.getItems(), NoonSpace::getGuid);
        ArrayList<NoonSpace> rearrangedSpaces = new ArrayList<>();
        // Each space is taken from the current structure by GUID, so the new list keeps the
        // model's space objects in the adapter's order.
        for (String guid : roomOrderList) {
            NoonSpace foundSpace = ModelUtils.findSpaceInCurrentStructure(guid);
            rearrangedSpaces.add(foundSpace);
        }
        NoonAlterSpaceOrderRequest request = new NoonAlterSpaceOrderRequest();
        request.setOrder(roomOrderList);
        request.setStructure(structureId);
        // The local structure takes the new order before the server answers, and gets its previous
        // list back, in the order from before the drag, if the order is not saved. The model
        // service is only told about it in onResponse.
        final List<NoonSpace> previousSpaces = noonStructure.getSpaces();
        noonStructure.setSpaces(rearrangedSpaces);
        KushHelper.getInstance().alterStructureSpacesOrder(request,
                new Callback<NoonStructure>() {
                    @Override
                    public void onResponse(Call<NoonStructure> call, Response<NoonStructure> response) {
                        Log.d(TAG, "onResponse: alteredStructure successfully");
                        // Only after the server reply is the model service given the new order for
                        // this structure.
                        NoonModelService.getInstance().alterSpaceOrder(structureId, rearrangedSpaces);
                        // The saved order becomes the new baseline, so a drag back to the old
                        // order now counts as a change.
                        mInitialRoomsListOrder = roomOrderList;
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(Call<NoonStructure> call, Throwable t) {
                        Log.d(TAG, "onFailure: unable to alter structure" + t.getMessage());
                        // Puts back the order from before the drag, then shows the error dialog.
                        restoreRoomOrder(noonStructure, previousSpaces);
                        dismissDialog();
                        DialogUtils.showServiceErrorDialog(AllRoomsSettingsActivity.this);
                    }
                });


    }

    /**
     * The drag reorders the structure's own list in place, so the order from before the drag is
     * taken from the baseline of roomOrderHasChanged.
     */
    private void restoreRoomOrder(NoonStructure noonStructure, List<NoonSpace> spaces) {
        // Sorts by each GUID's index in the baseline. For example, baseline [A,B,C] and list
        // [C,A,B] give indexes 2,0,1, so the result is [A,B,C]. A GUID not in the baseline gets -1
        // and sorts first. The list is sorted in place.
        Collections.sort(spaces, (a, b) -> mInitialRoomsListOrder.indexOf(a.getGuid())
                - mInitialRoomsListOrder.indexOf(b.getGuid()));
        noonStructure.setSpaces(spaces);
        updateRoomList(spaces);
    }

    private void showReorderProgressDialog() {
        // The returned dialog is kept so the reorder callbacks can dismiss it.
        mProgressDialog = DialogUtils.showProgressDialog(this, "Updating room order", true);
    }

    final void dismissDialog() {
        // Does nothing when no progress dialog was ever shown, as on a failed room delete.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void copyOriginalRoomList() {
        // Stores only the GUIDs, in order, from the current mSpaces.
        mInitialRoomsListOrder = CollectionsKt.map(mSpaces, NoonSpace::getGuid);
    }

    /**
     * An inner class, so it uses the activity's fields (mRootView, mSpaces, the snackbar) and
     * methods directly.
     */
    class RoomListAdapter extends BaseSettingsListAdapter<NoonSpace> {
        private boolean reorderEnabled = true;

        RoomListAdapter(Activity context, List<NoonSpace> items) {
            // The root view is handed to the base adapter together with the items.
            super(context, items, mRootView);
        }

        @Override
        public void onBindViewHolder(final SettingsItemViewHolder holder, final int position) {
            // The base binding runs first; the status methods below may then replace the click
            // listener set here.
            super.onBindViewHolder(holder, position);
            final NoonSpace space = mItems.get(position);
            final String name = space.getName();
            holder.title.setText(name);

            holder.setOnClickListener((v) -> {
                Intent intent = new Intent(mActivity, RoomSettingsActivity.class);
                // RoomSettingsActivity is given the room by its GUID under "extra_space_guid".
                intent.putExtra("extra_space_guid", space.getGuid());
                mActivity.startActivity(intent);
            });
            updateDescription(holder, space);
            // The position is passed on so incomplete rooms can later be removed from the list.
            setRoomStatus(holder, space, position);
        }

        /**
         * Only "openPlan" spaces (in any letter case) get a description: the names of subspaces
         * that have at least one line, joined by ", ". For example, Kitchen with 2 lines, Dining
         * with 0 and Living with 1 give "Kitchen, Living". An empty result hides the view.
         */
        private void updateDescription(SettingsItemViewHolder holder, NoonSpace space) {
            StringBuilder textBuilder = new StringBuilder();
            String subSpaceType = space.getType();
            if (subSpaceType != null && space.getType().equalsIgnoreCase("openPlan")) {
                boolean firstSpace = true;
                for (NoonArea subSpace : space.getSubspaces()) {
                    if (subSpace.getLines() != null && subSpace.getLines().size() > 0) {
                        if (!firstSpace) {
                            textBuilder.append(", ");
                        }
                        textBuilder.append(subSpace.getName());
                        firstSpace = false;
                    }
                }
                String roomDes = textBuilder.toString();
                holder.description.setText(roomDes);
                holder.description.setVisibility(roomDes.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }
        }

        /**
         * For an incomplete room, the updating status is shown only while its Sativas are updating
         * and the OTA retries are not yet used up for all of them; otherwise it is marked
         * incomplete. A complete room shows updating if any Sativas are updating, and otherwise is
         * checked for offline.
         */
        private void setRoomStatus(SettingsItemViewHolder holder, NoonSpace space, int position) {
            if (IncompleteUtils.isIncomplete(space)) {
                if (OtaUtils.maxOtaRetriesReachedForAllSativas(space)) {
                    this.setIncompleteStatus(holder, space, position);
                } else if (OtaUtils.spaceIsUpdatingSativas(space)) {
                    this.setUpdatingStatus(holder, space);
                } else {
                    this.setIncompleteStatus(holder, space, position);
                }
            } else if (OtaUtils.spaceHasUpdatingSativas(space)) {
                this.setUpdatingStatus(holder, space);
            } else {
                this.checkForOfflineStatus(holder, space);
            }
        }

        /**
         * A wholly offline space takes priority over a count of offline switches. When the space
         * is online with no offline switches, no status is set here.
         */
        private void checkForOfflineStatus(SettingsItemViewHolder holder, NoonSpace space) {
            if (!ModelUtils.isOnline(space)) {
                holder.showOfflineText(true);
                holder.statusText.setText(R.string.settings_offline);
            } else if (ModelUtils.getSwitchesOffline(space) > 0) {
                holder.showOfflineText(true);
                holder.statusText.setText(R.string.settings_offline_switch);
            }
        }

        private void setUpdatingStatus(SettingsItemViewHolder holder, NoonSpace space) {
            holder.showUpdatingText(true);
            // Sets the same room-settings click as onBindViewHolder.
            holder.setOnClickListener((v) -> {
                Intent intent = new Intent(mActivity, RoomSettingsActivity.class);
                intent.putExtra("extra_space_guid", space.getGuid());
                mActivity.startActivity(intent);
            });
        }

        private void setIncompleteStatus(SettingsItemViewHolder holder, final NoonSpace space, final int position) {
            holder.showOfflineText(true);
            holder.statusText.setText(R.string.room_incomplete);
            // The click goes to IncompleteUtils with the space; the callback passed to it removes
            // the room from the list.
            holder.itemView.setOnClickListener(v -> IncompleteUtils.handleIncompleteRoom(AllRoomsSettingsActivity.this, space, () -> {
                // The space's current index is looked up at removal time. The item is removed from
                // the adapter's list and the removal is animated.
                int currentPosition = mItems.indexOf(space);
                // If the space has already left the list, for example after a second callback,
                // nothing is removed, so a neighbouring room can't be removed in its place.
                if (currentPosition < 0) {
                    return;
                }
                mItems.remove(currentPosition);
                TransitionManager.beginDelayedTransition(mRootView);
                this.notifyItemRemoved(currentPosition);
            }));
        }

        @Override
        public PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener(SettingsItemViewHolder holder, int position) {
            // Only the remove item acts, and every item counts as handled. The position is the one
            // captured when the menu was built.
            return item -> {
                if (item.getItemId() == R.id.remove) {
                    //show prompt before delete
                    final NoonSpace space = mItems.get(position);
                    final String guid = space.getGuid();
                    // The dialog uses the room's own icon in its on state.
                    int icon = RoomIcon.getRoomIcon(space.getIcon())
                            .getDrawableResourceIdOn();
                    DialogUtils.showConfirmationDialog(AllRoomsSettingsActivity.this,
                            R.string.remove_room_title,
                            R.string.remove_room_msg,
                            icon,
                            R.string.keep,
                            R.string.remove,
                            null,
                            () -> KushHelper.getInstance().deleteSpace(guid, new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                                    // The grid-view preference is updated only when one already
                                    // exists for this room.
                                    if (ModelUtils.hasExistingPreference(guid)) {
                                        alterPreference(guid);
                                    }

                                    // Whether runOnUiThread runs at once or is queued, this
                                    // removal notice runs before the refresh posted below, and the
                                    // reset dialogs use the devices of the deleted space.
                                    runOnUiThread(() -> {
                                        notifyItemRemoved(position);
                                        displayResetDirectorInstructionsDialog(space.getDevices());

                                    });
                                    // Runs on the main looper after the delete: the space is
                                    // removed from the model, then the adapter's list is replaced
                                    // with the structure's spaces, or with an empty list if it has
                                    // none.
                                    mHandler.post(() -> {
                                        NoonStructure noonStructure = NoonModelService.getInstance().getCurrentStructure(getApplicationContext());
                                        NoonModelService.getInstance().deleteSpace(noonStructure.getGuid(), guid);

                                        if (NoonModelService.getInstance().getCurrentStructure() != null && NoonModelService.getInstance().getCurrentStructure().getSpaces() != null) {
                                            mSpaces = NoonModelService.getInstance().getCurrentStructure().getSpaces();
                                            // The adapter's list is assigned directly rather than
                                            // through updateList.
                                            mRoomAdapter.mItems = mSpaces;
                                            mRoomAdapter.notifyDataSetChanged();
                                        } else {
                                            mSpaces = new LinkedList<>();
                                            mRoomAdapter.mItems = mSpaces;
                                            mRoomAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                                    // The row is re-enabled and any progress dialog is closed
                                    // before the error dialog is shown.
                                    runOnUiThread(() -> {
                                        enableViewHolder(holder, true);
                                        dismissDialog();
                                        DialogUtils.showServiceErrorDialog(AllRoomsSettingsActivity.this);
                                    });
                                }
                            }));
                }
                // The value is returned whether or not the item was remove.
                return true;
            };
        }

        @Override
        public void onItemReordered(int fromPosition, int toPosition) {
            super.onItemReordered(fromPosition, toPosition);
        }

        @Override
        public boolean isReorderEnabled() {
            // Starts as true; setReorderEnabled is the only thing that changes it.
            return reorderEnabled;
        }

        public void setReorderEnabled(boolean setReorderEnabled) {
            reorderEnabled = setReorderEnabled;
        }

        @Override
        public void onFinishReorder() {
            super.onFinishReorder();
            Log.d(TAG, "onFinishReorder");
            // Shows the save snackbar only while the order differs from the baseline, so dragging
            // a room back to its place hides it again.
            if (roomOrderHasChanged()) {
                mRoomReorderSnackbar.show();
            } else {
                mRoomReorderSnackbar.dismiss();
            }
        }

        @Override
        public int getPopupMenuResId(int position) {
            // Every row uses the same delete menu.
            return R.menu.settings_delete;
        }

        @Override
        public boolean isOptionsEnabled() {
            return true;
        }
    }

    /**
     * Sends one GRID_VIEW preference whose value ModelUtils builds from false and the removed
     * room's GUID. The local model is changed only after a successful reply.
     */
    final void alterPreference(String guid) {
        NoonCreatePreference noonPreference = new NoonCreatePreference();
        noonPreference.setPreferences(new ArrayList<>());
        NoonPreferenceRequest request = new NoonPreferenceRequest();
        String gridViewString = ModelUtils.createGridViewString(false, guid);
        request.setKey(GRID_VIEW);
        request.setValue(gridViewString);
        noonPreference.getPreferences().add(request);

        KushHelper.getInstance().setPreferences(noonPreference, new Callback<NoonCreatePreference>() {
            @Override
            public void onResponse(@NotNull Call<NoonCreatePreference> call, @NotNull Response<NoonCreatePreference> response) {
                // A reply with an error status leaves the local preferences untouched.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "onResponse: Unable to set preference");
                    return;
                }
                if(BuildUtils.isDebug()){
                    Log.d(TAG, "onResponse: grid view is now set to false");
                }
                // The model's preference list is changed in place below.
                ArrayList<NoonPreference> existingPreferences = (ArrayList<NoonPreference>) NoonModelService.getInstance().getModel().getPreferences();
                // With a grid-view preference already present, each local GRID_VIEW entry takes
                // the new value and the service is not told. Otherwise a new entry is added and
                // the whole list is given to alterPreferences.
                if (ModelUtils.hasGridViewPreference()) {
                    if (existingPreferences != null) {
                        for (NoonPreference preference : existingPreferences) {
                            if (preference.getKey().equals(GRID_VIEW)) {
                                preference.setValue(gridViewString);
                            }
                        }
                    }
                } else {
                    NoonPreference gridViewPreference = new NoonPreference();
                    gridViewPreference.setKey(GRID_VIEW);
                    gridViewPreference.setValue(gridViewString);
                    existingPreferences.add(gridViewPreference);
                    NoonModelService.getInstance().alterPreferences(existingPreferences);
                }
            }

            @Override
            public void onFailure(@NotNull Call<NoonCreatePreference> call, @NotNull Throwable t) {
                // A failed request is only logged, and the local preferences stay as they were.
                Log.e(TAG, "onFailure: Unable to set preference");
            }
        });

    }


}
