/*
 * Declares three no-argument callbacks for a holder's item touch stages.
 */
package co.evbedex.alaska.ui

interface ItemTouchViewHolder {
    fun onStartDrag()
    fun onDrawOver()
    fun onItemClear()
}
