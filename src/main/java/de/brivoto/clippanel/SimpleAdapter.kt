/*
 * Shows SimpleRow items in a RecyclerView with a title, an optional lock marker, a subtitle and an
 * optional colored dot. submit replaces the whole list. move first reports the two affected rows
 * to onMove and then reorders the adapter's own copy. A tap on a row goes to onTap, and a
 * touch-down on the handle goes to onStartDrag.
 */
package de.brivoto.clippanel

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SimpleAdapter(
    private val onTap: (SimpleRow) -> Unit,
    private val onMove: (SimpleRow, SimpleRow) -> Unit,
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<SimpleAdapter.VH>() {

    private val data = mutableListOf<SimpleRow>()
    /**
     * Returns the live backing list typed as List, so it reflects later submit and move calls.
     */
    val rows: List<SimpleRow> get() = data

    fun submit(list: List<SimpleRow>) {
        data.clear(); data.addAll(list); notifyDataSetChanged()
    }

    /**
     * Out-of-range positions such as -1 are ignored. Example: with rows [A,B,C,D], move(1,3)
     * reports (B,D) and leaves [A,C,D,B].
     */
    fun move(from: Int, to: Int) {
        if (from in data.indices && to in data.indices) {
            onMove(data[from], data[to])
            data.add(to, data.removeAt(from)); notifyItemMoved(from, to)
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val handle: ImageView = v.findViewById(R.id.handle)
        val dot: View = v.findViewById(R.id.dot)
        val title: TextView = v.findViewById(R.id.title)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_simple, parent, false))

    override fun getItemCount() = data.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(h: VH, position: Int) {
        val r = data[position]
        // The lock marker is added only to the displayed text, not to the row.
        h.title.text = (if (r.locked) "🔒 " else "") + r.title
        h.subtitle.text = r.subtitle
        if (r.color != null) {
            h.dot.visibility = View.VISIBLE
            h.dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(r.color) }
        } else h.dot.visibility = View.GONE
        h.itemView.setOnClickListener { onTap(r) }
        // Returns false so the touch is not consumed; only ACTION_DOWN starts a drag.
        h.handle.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) onStartDrag(h); false
        }
    }
}
