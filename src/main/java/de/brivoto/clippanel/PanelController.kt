package de.brivoto.clippanel

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.WindowManager.LayoutParams as LP
import android.widget.EditText
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/** The panel over other apps: its trigger and the panel itself, as accessibility overlays. */
class PanelController(private val service: PasteAccessibilityService) : RowAdapter.Callbacks {
    // A service has no Material theme; the chips need one.
    private val ctx = ContextThemeWrapper(service, R.style.Theme_ClipPanel)
    private val wm = service.getSystemService(WindowManager::class.java)
    private val clipboard = service.getSystemService(ClipboardManager::class.java)
    private val prefs = Prefs(service)
    private val main = Handler(Looper.getMainLooper())
    private var trigger: View? = null
    private var panel: View? = null
    private lateinit var adapter: RowAdapter
    private lateinit var dragger: ItemTouchHelper
    private var selectedCat: String? = null
    private var query = ""
    private val storeListener: () -> Unit = { refresh() }

    init { Store.addListener(storeListener) }

    private fun params(w: Int, h: Int, flags: Int) =
        LP(w, h, LP.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT)

    fun start() {
        if (!prefs.panelEnabled || trigger != null) return
        val bubble = prefs.mode == "bubble"
        val v = View(ctx).apply {
            background = GradientDrawable().apply {
                shape = if (bubble) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
                cornerRadius = Ui.dp(ctx, 6).toFloat()
                setColor(ctx.getColor(R.color.handle))
            }
        }
        val lp = if (bubble) params(Ui.dp(ctx, 52), Ui.dp(ctx, 52), LP.FLAG_NOT_FOCUSABLE).apply {
            gravity = Gravity.TOP or Gravity.LEFT; x = prefs.bubbleX; y = prefs.bubbleY
        } else params(Ui.dp(ctx, 12), Ui.dp(ctx, 80), LP.FLAG_NOT_FOCUSABLE).apply {
            gravity = Gravity.TOP or (if (prefs.side == "left") Gravity.LEFT else Gravity.RIGHT)
            y = prefs.handleY
        }
        draggable(v, lp, bubble)
        wm.addView(v, lp); trigger = v
    }

    /** A drag moves the trigger (the edge handle only along its edge) and saves where it ends. */
    @SuppressLint("ClickableViewAccessibility")
    private fun draggable(v: View, lp: LP, bubble: Boolean) {
        val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        var rx = 0f; var ry = 0f; var x0 = 0; var y0 = 0; var dragging = false
        v.setOnClickListener { open() }
        v.setOnTouchListener { _, ev ->
            val dx = ev.rawX - rx; val dy = ev.rawY - ry
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { rx = ev.rawX; ry = ev.rawY; x0 = lp.x; y0 = lp.y; dragging = false }
                MotionEvent.ACTION_MOVE -> {
                    dragging = dragging || abs(dx) > slop || abs(dy) > slop
                    if (dragging) {
                        if (bubble) lp.x = x0 + dx.toInt()
                        lp.y = y0 + dy.toInt()
                        wm.updateViewLayout(v, lp)
                    }
                }
                MotionEvent.ACTION_UP -> when {
                    !dragging -> v.performClick()
                    bubble -> { prefs.bubbleX = lp.x; prefs.bubbleY = lp.y }
                    else -> prefs.handleY = lp.y
                }
            }
            true
        }
    }

    fun stop() {
        close()
        trigger?.let { wm.removeView(it) }; trigger = null
    }

    fun destroy() {
        stop()
        Store.removeListener(storeListener)
        main.removeCallbacksAndMessages(null)
    }

    fun open() {
        close()
        val v = LayoutInflater.from(ctx).inflate(R.layout.panel, null)
        val dm = service.resources.displayMetrics
        // Small, medium, large: 60, 75 or 90 % of the screen.
        val f = 0.6f + 0.15f * prefs.panelSize.coerceIn(0, 2)
        val lp = params((dm.widthPixels * f).toInt(), (dm.heightPixels * f).toInt(), LP.FLAG_DIM_BEHIND).apply {
            gravity = when {
                prefs.mode == "bubble" -> Gravity.CENTER
                prefs.side == "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                else -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
            dimAmount = prefs.transparency.coerceIn(0, 60) / 100f
            if (prefs.blur && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = flags or LP.FLAG_BLUR_BEHIND; blurBehindRadius = Ui.dp(ctx, 20)
            }
        }
        query = ""
        v.findViewById<EditText>(R.id.search).doAfterTextChanged { query = it.toString(); refresh() }
        v.findViewById<View>(R.id.btnGrab).setOnClickListener { grab() }
        v.findViewById<View>(R.id.btnLock).setOnClickListener { Store.lock() }
        v.findViewById<View>(R.id.btnUnlock).setOnClickListener { startOver(UnlockActivity::class.java) }
        v.findViewById<View>(R.id.btnSettings).setOnClickListener { startOver(MainActivity::class.java) }
        v.findViewById<View>(R.id.btnClose).setOnClickListener { close() }
        adapter = RowAdapter(this)
        dragger = ItemTouchHelper(RowDragCallback(adapter))
        v.findViewById<RecyclerView>(R.id.list).let { it.adapter = adapter; dragger.attachToRecyclerView(it) }
        panel = v
        refresh()
        wm.addView(v, lp)
    }

    private fun close() {
        val v = panel ?: return
        // Taking the adapter off ends its once-a-second tick.
        v.findViewById<RecyclerView>(R.id.list).adapter = null
        wm.removeView(v); panel = null
    }

    /** Closes the panel so that [cls] shows on top of everything. */
    private fun startOver(cls: Class<*>) {
        close()
        service.startActivity(Intent(service, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun refresh() {
        val v = panel ?: return
        // A deleted category's chip falls back to "all".
        if (Store.category(selectedCat) == null) selectedCat = null
        Ui.fillChips(v.findViewById(R.id.chips), selectedCat) { selectedCat = it; refresh() }
        val rows = RowBuilder.build(ctx, prefs, selectedCat, query, includeRecent = true)
        adapter.submit(rows)
        // A search runs over all categories, so only a chosen locked category without a query is
        // shown locked.
        val locked = query.isBlank() && Store.isLocked(Store.category(selectedCat))
        v.findViewById<View>(R.id.lockedBox).isVisible = locked
        v.findViewById<View>(R.id.list).isVisible = !locked
        v.findViewById<View>(R.id.empty).isVisible = !locked && rows.isEmpty()
    }

    private fun toast(text: String) = Toast.makeText(service, text, Toast.LENGTH_SHORT).show()

    private fun clipText() =
        clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(service)?.toString()

    override fun onTap(e: Entry) {
        if (Store.isLocked(Store.categoryOf(e))) return startOver(UnlockActivity::class.java)
        val text = e.totp?.let { Totp.code(it) } ?: e.text
        clipboard.setPrimaryClip(ClipData.newPlainText(service.getString(R.string.app_name), text))
        Store.markUsed(e)
        if (prefs.haptic) panel?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        if (prefs.clearSeconds > 0) main.postDelayed({
            // A text copied since then is left alone.
            if (clipText() == text) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip()
                else clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }, prefs.clearSeconds * 1000L)
        if (!prefs.tapPaste) return toast(service.getString(R.string.copied))
        close()
        if (!service.pasteIntoFocused()) toast(service.getString(R.string.paste_impossible))
    }

    override fun onLongTap(e: Entry) = Store.togglePin(e)

    override fun onToggle(key: String) { prefs.toggleCollapsed(key); refresh() }

    override fun onStartDrag(vh: RecyclerView.ViewHolder) = dragger.startDrag(vh)

    /** The clipboard's text becomes a new entry in the chosen category, else the first. */
    private fun grab() {
        val text = clipText()
        if (text.isNullOrBlank()) return toast(service.getString(R.string.clipboard_empty))
        if (Store.entries.any { it.text == text }) return toast(service.getString(R.string.already_in_panel))
        val cat = Store.category(selectedCat) ?: Store.categories.first()
        Store.addEntry(cat.id, null, "", text)
        toast(service.getString(R.string.taken_into, cat.name))
    }
}
