/*
 * Provides a base RecyclerView adapter for settings lists whose rows are SettingsItemView
 * instances backed by a list the caller supplies. Subclasses use isOptionsEnabled to decide
 * whether rows show an options button that opens a popup menu. They may override getPopupMenuResId
 * and getOnMenuItemClickListener to pick that menu and handle its clicks. If isReorderEnabled is
 * true when the adapter is attached, an ItemTouchHelper drives onItemReordered, which moves the
 * item in mItems and notifies the view. The list is kept by reference, so removals and moves
 * change the caller's list too.
 */
package co.evbedex.alaska.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.ui.ReorderAdapter;
import co.evbedex.alaska.ui.SettingsItemTouchHelperCallback;
import co.evbedex.alaska.utils.LocoColor;

import java.util.Collections;
import java.util.List;

public abstract class BaseSettingsListAdapter<T> extends RecyclerView.Adapter<SettingsItemViewHolder>
        implements ReorderAdapter {
    protected Activity mActivity;
    public List<T> mItems;
    private ViewGroup mRootView;

    public BaseSettingsListAdapter(Activity activity, List<T> itemList, ViewGroup rootView) {
        mActivity = activity;
        mItems = itemList;
        mRootView = rootView;

        // Stable ids let RecyclerView match rows across changes. getItemId takes them from each
        // item's hashCode, so an item's hashCode should stay fixed while it is in the list.
        setHasStableIds(true);
    }

    /**
     * Only the reference is replaced and no notify call is made, so the caller has to refresh the
     * view afterwards.
     */
    public void updateList(List<T> items) {
        this.mItems = items;
    }

    public List<T> getItems() {
        return mItems;
    }

    @NonNull
    @Override
    public SettingsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SettingsItemView settingsItemView = new SettingsItemView(mActivity);
        return new SettingsItemViewHolder(settingsItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsItemViewHolder holder, final int position) {
        if (isOptionsEnabled()) {
            holder.options.setVisibility(View.VISIBLE);
            holder.options.setOnClickListener(view -> {
                // The position captured at bind time can be stale after moves or removals, so the
                // live adapter position is read at click time. NO_POSITION means the row is being
                // removed or is not laid out, and the click is ignored.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                showPopupMenu(view, getPopupMenuResId(currentPosition), getOnMenuItemClickListener(
                        holder, currentPosition));
            });
        }
    }

    /**
     * The default returns null, so menu items do nothing unless a subclass returns a listener for
     * the given holder and position.
     */
    protected PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener(SettingsItemViewHolder holder, final int position) {
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The touch helper is wired once per attach, and only if reordering is enabled at that
        // moment.
        if (isReorderEnabled()) {
            // Set up reorder touch helper
            SettingsItemTouchHelperCallback touchHelperCallback =
                    new SettingsItemTouchHelperCallback(this);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Removes the item from the shared list and animates its removal. The position must be in
     * 0..size-1 or List.remove throws.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onFinishReorder() {

    }

    /**
     * Disabled rows get the secondary font colour as background, half opacity and an inactive
     * options button. Enabled rows get white and full opacity.
     */
    protected void enableViewHolder(SettingsItemViewHolder holder, boolean enabled) {
        int backgroundColor = enabled ? LocoColor.WHITE.getColor()
                : LocoColor.SECONDARY_FONT.getColor();
        holder.container.setBackgroundColor(backgroundColor);
        holder.itemView.setEnabled(enabled);
        holder.itemView.setAlpha(enabled ? 1.0f : 0.5f);
        holder.options.setEnabled(enabled);
    }

    private void showPopupMenu(View view,
                               @MenuRes int menuResId,
                               PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        PopupMenu popup = new PopupMenu(mActivity, view);
        popup.setOnMenuItemClickListener(onMenuItemClickListener);

        popup.getMenuInflater().inflate(menuResId, popup.getMenu());
        popup.show();
    }

    /**
     * Every row gets this delete menu by default; a subclass may return a different menu per
     * position.
     */
    @MenuRes
    public int getPopupMenuResId(final int position) {
        return R.menu.settings_delete;
    }

    @Override
    public void onItemReordered(int fromPosition, int toPosition) {
        // Adjacent swaps keep the items in between in order. Moving from 1 to 3 in [A,B,C,D] swaps
        // 1↔2 then 2↔3, giving [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mItems, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mItems, i, i - 1);
            }
        }

        // The swaps leave the same order as removing the item and inserting it at toPosition, so a
        // single move notification matches them.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).hashCode();
    }

    public abstract boolean isOptionsEnabled();
}
