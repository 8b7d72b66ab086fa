/*
 * Lets ItemTouchHelper reorder SimpleAdapter rows vertically, but only when a drag is started
 * explicitly; swiping is off. Each onMove passes positions to the adapter and sets moved.
 * clearView at the end of the drag then commits the order once through Store.
 */
package de.brivoto.clippanel

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SimpleDragCallback(private val adapter: SimpleAdapter) :
    ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN,
        0
    ) {
    private var moved = false
    override fun isLongPressDragEnabled() = false
    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.move(vh.bindingAdapterPosition, target.bindingAdapterPosition); moved = true; return true
    }
    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
    override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        super.clearView(rv, vh)
        // Posted, so saving and notifying run after clearView returns.
        if (moved) { moved = false; rv.post { Store.commitOrder() } }
    }
}
