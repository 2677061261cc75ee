/*
 * Connects ItemTouchHelper to a ReorderAdapter. Drags start on long press, move only up or down,
 * and work only while adapter.isReorderEnabled is set; swiping is off. Each step of a move reports
 * the two positions to the adapter. clearView, which ends each drag, tells the row and then the
 * adapter that the drag is over.
 */
package co.evbedex.alaska.ui

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag to reorder the rows of a ReorderAdapter, while it has reordering enabled.
 * Rows that are ItemTouchViewHolders hear when their drag starts, is drawn and ends.
 */
class SettingsItemTouchHelperCallback(private val adapter: ReorderAdapter) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = adapter.isReorderEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    /**
     * When reordering is disabled the flags are 0, so no drag can start.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (adapter.isReorderEnabled) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) else 0

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        // Called once per step: dragging row 0 down past two rows gives (0, 1) and then (1, 2).
        // Returning true tells the helper that the move took place.
        adapter.onItemReordered(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            (viewHolder as? ItemTouchViewHolder)?.onStartDrag()
        }
    }

    override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        // onDrawOver is called only while the finger is down, not during the settle animation
        // after release.
        if (isCurrentlyActive) {
            (viewHolder as? ItemTouchViewHolder)?.onDrawOver()
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? ItemTouchViewHolder)?.onItemClear()
        // onFinishReorder runs after the row has been cleared, once for each drag that ends.
        adapter.onFinishReorder()
    }
}
