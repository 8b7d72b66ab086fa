/*
 * Shows a flat list of header rows and entry rows in a RecyclerView, using one of two view holders
 * for each row type. Rows are replaced as a whole through submit. Drag support is split in two:
 * canSwap decides whether two positions may trade places, and move saves the change through Store
 * and then shifts the local list. While the adapter is attached, a main-thread ticker re-binds
 * TOTP and expiring entries once a second.
 */
package de.brivoto.clippanel

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

/**
 * Flat-list adapter over RowBuilder's output. Owns drag/drop swap rules and the
 * live TOTP countdown ticker.
 */
class RowAdapter(private val cb: Callbacks) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * User actions from bound rows are passed out through these methods. onToggle receives the
     * header's key, such as "recent", "c:<id>" or "g:<id>" as RowBuilder builds them.
     */
    interface Callbacks {
        fun onTap(e: Entry)
        fun onLongTap(e: Entry)
        fun onToggle(key: String)
        fun onStartDrag(vh: RecyclerView.ViewHolder)
    }

    private val mutableRows = mutableListOf<Row>()
    val rows: List<Row> get() = mutableRows

    private val tickHandler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Re-bind visible item rows so TOTP code + countdown stay live.
            rows.forEachIndexed { i, row ->
                if (row is Row.Item && (row.entry.isTotp || row.entry.expires > 0L)) {
                    // Only the two-argument onBindViewHolder is overridden, so the payload has no
                    // effect and the row is fully re-bound with a fresh code and countdown.
                    notifyItemChanged(i, TICK)
                }
            }
            // The runnable posts itself again, so the loop keeps running until
            // onDetachedFromRecyclerView removes it.
            tickHandler.postDelayed(this, 1000)
        }
    }

    fun submit(list: List<Row>) {
        mutableRows.clear(); mutableRows.addAll(list)
        // There is no diffing here, so every visible row is re-bound.
        notifyDataSetChanged()
    }

    /**
     * Only two item rows that are both draggable and share category, group and pin state may swap.
     * This keeps a drag from crossing a header, entering another group or leaving the pinned
     * block. An out-of-range position or a header row returns false.
     */
    fun canSwap(from: Int, to: Int): Boolean {
        val a = rows.getOrNull(from) as? Row.Item ?: return false
        val b = rows.getOrNull(to) as? Row.Item ?: return false
        return a.draggable && b.draggable &&
                a.entry.categoryId == b.entry.categoryId &&
                a.entry.groupId == b.entry.groupId &&
                a.entry.pinned == b.entry.pinned
    }

    /** Move an entry to the row position occupied by the target entry. */
    fun move(from: Int, to: Int) {
        if (!canSwap(from, to)) return
        val moving = mutableRows[from] as Row.Item
        val target = mutableRows[to] as Row.Item
        // Store is updated before the local list, so the saved order and the shown order change
        // together.
        Store.moveEntry(moving.entry, target.entry)
        // Removing and then inserting at to matches what notifyItemMoved(from, to) reports. For
        // example, moving 3 to 5 shifts rows 4 and 5 up by one.
        mutableRows.removeAt(from); mutableRows.add(to, moving)
        notifyItemMoved(from, to)
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // Removing the runnable first keeps a repeated attach from starting a second ticker.
        tickHandler.removeCallbacks(tick); tickHandler.postDelayed(tick, 1000)
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) { tickHandler.removeCallbacks(tick) }

    override fun getItemCount() = rows.size
    /**
     * 0 means header and 1 means item, and onCreateViewHolder relies on the same numbers.
     */
    override fun getItemViewType(position: Int) =
        if (rows[position] is Row.Header) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == 0) HeaderVH(inf.inflate(R.layout.item_header, parent, false))
        else ItemVH(inf.inflate(R.layout.item_entry, parent, false))
    }

    /**
     * Converts dp to whole pixels by truncation: 14 dp at density 2.625 gives 36 px.
     */
    private fun View.dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (row is Row.Header) {
            holder as HeaderVH
            // The start padding indents by nesting level: 4 dp at level 0, 18 dp at level 1 and 32
            // dp at level 2.
            holder.itemView.setPaddingRelative(
                holder.itemView.dp(4 + row.level * 14), holder.itemView.dp(10),
                holder.itemView.dp(8), holder.itemView.dp(6)
            )
            holder.title.text = (if (row.locked) "🔒 " else "") + row.title
            holder.title.textSize = if (row.level == 0) 15f else 14f
            holder.count.text = row.count.toString()
            holder.chevron.text = if (row.collapsed) "▸" else "▾"
            if (row.color != null) {
                holder.dot.visibility = View.VISIBLE
                holder.dot.background = GradientDrawable().apply {
                    // Level-0 headers get a round dot, and deeper headers get a small rounded
                    // square.
                    shape = if (row.level == 0) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
                    cornerRadius = holder.itemView.dp(2).toFloat()
                    setColor(row.color)
                }
            } else holder.dot.visibility = View.GONE
            holder.itemView.setOnClickListener { cb.onToggle(row.key) }
        } else {
            row as Row.Item; holder as ItemVH
            val e = row.entry
            val cat = Store.categoryOf(e)
            val locked = Store.isLocked(cat)
            val color = cat?.color ?: PALETTE[0]
            holder.stripe.background = GradientDrawable().apply {
                cornerRadius = holder.itemView.dp(2).toFloat()
                setColor(color)
            }
            // An alpha of 28 out of 255 gives the card a faint wash of the category color.
            holder.itemView.findViewById<View>(R.id.card).backgroundTintList = ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(color, 28)
            )
            // meta line: category › group
            val metaParts = mutableListOf<String>()
            // The meta line appears only for rows with showCategory set. A group id that no longer
            // resolves leaves just the category name.
            if (row.showCategory && cat != null) {
                metaParts += cat.name + (Store.group(e.groupId)?.let { " › ${it.name}" } ?: "")
            }
            holder.meta.apply {
                visibility = if (metaParts.isEmpty()) View.GONE else View.VISIBLE
                text = metaParts.joinToString()
                setTextColor(color)
            }
            holder.title.apply {
                visibility = if (e.title.isBlank()) View.GONE else View.VISIBLE
                text = (if (e.pinned) "📌 " else "") + e.title
            }

            val ctx = holder.itemView.context
            val totp = e.totp
            holder.text.text = when {
                // The lock check comes first, so a locked entry shows neither a TOTP code nor its
                // text.
                locked -> "••••••••"
                // If the entry is TOTP but its secret did not parse, the invalid message is shown
                // instead of a code.
                e.isTotp -> (totp?.let { Totp.pretty(Totp.code(it)) }
                    ?: ctx.getString(R.string.totp_invalid))
                // untitled pinned entry: show the pin on the text itself
                e.title.isBlank() && e.pinned -> "📌 ${e.text}"
                else -> e.text
            }

            // The first matching case wins: lock, then TOTP seconds, then expiry minutes, then a
            // Smart label for non-TOTP text. A TOTP entry with no parsed secret gets no badge.
            val badge = when {
                locked -> "🔒"
                totp != null -> "⏱ " + ctx.getString(R.string.seconds_short, Totp.secondsLeft(totp))
                // Minutes round up and never fall below 1. With 61 s left, (61000 + 59999) / 60000
                // = 2, and an expiry already past still shows 1.
                e.expires > 0 -> ctx.getString(R.string.badge_expires,
                    ctx.getString(R.string.minutes_short,
                        ((e.expires - System.currentTimeMillis() + 59_999) / 60_000)
                            .coerceAtLeast(1).toInt()))
                !e.isTotp -> Smart.label(e.text)?.let { ctx.getString(it) }
                else -> null
            }
            holder.badge.apply {
                visibility = if (badge != null) View.VISIBLE else View.GONE
                text = badge ?: ""
            }

            // INVISIBLE keeps the handle's space, so fixed rows line up with draggable ones.
            holder.handle.visibility = if (row.draggable) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener { cb.onTap(e) }
            holder.itemView.setOnLongClickListener { cb.onLongTap(e); true }
            // A drag starts only on finger-down on the handle. Returning false leaves the event
            // unconsumed.
            holder.handle.setOnTouchListener { _, ev ->
                if (row.draggable && ev.actionMasked == MotionEvent.ACTION_DOWN) cb.onStartDrag(holder)
                false
            }
        }
    }

    class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        val dot: View = v.findViewById(R.id.dot)
        val title: TextView = v.findViewById(R.id.title)
        val count: TextView = v.findViewById(R.id.count)
        val chevron: TextView = v.findViewById(R.id.chevron)
    }

    class ItemVH(v: View) : RecyclerView.ViewHolder(v) {
        val stripe: View = v.findViewById(R.id.stripe)
        val handle: ImageView = v.findViewById(R.id.handle)
        val meta: TextView = v.findViewById(R.id.meta)
        val title: TextView = v.findViewById(R.id.title)
        val text: TextView = v.findViewById(R.id.text)
        val badge: TextView = v.findViewById(R.id.badge)
    }

    companion object { private const val TICK = "tick" }
}
