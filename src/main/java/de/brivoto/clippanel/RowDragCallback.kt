package de.brivoto.clippanel

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Drag to reorder for RowAdapter's entries, as SimpleDragCallback does for SimpleAdapter. */
class RowDragCallback(private val adapter: RowAdapter) :
    ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    private var moved = false
    // Drags start from the handle only; a long tap pins.
    override fun isLongPressDragEnabled() = false
    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = vh.bindingAdapterPosition; val to = target.bindingAdapterPosition
        if (!adapter.canSwap(from, to)) return false
        adapter.move(from, to); moved = true; return true
    }
    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
    override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        super.clearView(rv, vh)
        // One save per drop, after clearView has returned.
        if (moved) { moved = false; rv.post { Store.commitOrder() } }
    }
}
