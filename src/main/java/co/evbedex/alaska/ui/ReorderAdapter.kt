package co.evbedex.alaska.ui

interface ReorderAdapter {

    /**
     * Flag to determine whether reordering is enabled
     *
     * @return true if enabled, otherwise returns false.
     */
    val isReorderEnabled: Boolean

    /**
     * Moves an adapter item
     *
     * @param fromPosition  position the item is moved from
     * @param toPosition    position the item is moved to
     */
    fun onItemReordered(fromPosition: Int, toPosition: Int)

    /**
     * Callback for when reordering finishes
     */
    fun onFinishReorder() {

    }
}
