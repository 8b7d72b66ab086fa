package de.brivoto.clippanel

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Categories, subcategories and entries. */
class ManageActivity : AppCompatActivity() {

    companion object {
        /** The category whose subcategories or entries are shown; without it, the categories. */
        const val EXTRA_CAT = "cat"
        /** With EXTRA_CAT: true shows its subcategories, false its entries. */
        const val EXTRA_GROUPS = "groups"
    }

    private var catId: String? = null
    private var groups = false
    private lateinit var prefs: Prefs
    private lateinit var empty: View
    private lateinit var drag: ItemTouchHelper
    private lateinit var simple: SimpleAdapter
    private lateinit var rows: RowAdapter
    private val listener: () -> Unit = { refresh() }

    // The camera app takes the picture; the text of its QR code goes to the waiting dialog.
    private var scanned: ((String?) -> Unit)? = null
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        // A picture without a QR code gives "", which Ui answers with totp_scan_failed; a
        // cancelled camera gives null, which Ui ignores.
        scanned?.invoke(bmp?.let { decode(it) ?: "" }); scanned = null
    }
    private val scan: ((String?) -> Unit) -> Unit = { scanned = it; camera.launch(null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage)
        prefs = Prefs(this)
        catId = intent.getStringExtra(EXTRA_CAT)
        groups = intent.getBooleanExtra(EXTRA_GROUPS, false)
        val list = findViewById<RecyclerView>(R.id.list)
        val hint = findViewById<TextView>(R.id.hint)
        val fab = findViewById<ExtendedFloatingActionButton>(R.id.fab)
        empty = findViewById(R.id.empty)
        supportActionBar?.subtitle = Store.category(catId)?.name
        val cat = catId
        when {
            cat == null -> {
                setTitle(R.string.categories); hint.setText(R.string.categories_hint)
                fab.setText(R.string.new_category)
                fab.setOnClickListener { Ui.editCategory(this, null) }
                list.adapter = simpleList(::onCategory) { a, b ->
                    Store.moveCategory(Store.category(a.id)!!, Store.category(b.id)!!) }
            }
            groups -> {
                setTitle(R.string.subcategories); hint.setText(R.string.groups_hint)
                // New subcategories come from the entry dialog.
                fab.visibility = View.GONE
                list.adapter = simpleList(::onGroup) { a, b ->
                    Store.moveGroup(Store.group(a.id)!!, Store.group(b.id)!!) }
            }
            else -> {
                setTitle(R.string.manage_entries); hint.visibility = View.GONE
                fab.setOnClickListener { Ui.editEntry(this, null, cat, scan = scan) }
                list.adapter = entryList(cat)
            }
        }
        drag.attachToRecyclerView(list)
    }

    private fun simpleList(onTap: (SimpleRow) -> Unit,
                           onMove: (SimpleRow, SimpleRow) -> Unit): SimpleAdapter {
        simple = SimpleAdapter(onTap, onMove) { drag.startDrag(it) }
        drag = ItemTouchHelper(SimpleDragCallback(simple))
        return simple
    }

    private fun entryList(cat: String): RowAdapter {
        rows = RowAdapter(object : RowAdapter.Callbacks {
            override fun onTap(e: Entry) =
                unlocked(Store.categoryOf(e)) { Ui.editEntry(this@ManageActivity, e, cat, scan = scan) }
            override fun onLongTap(e: Entry) = Store.togglePin(e)
            override fun onToggle(key: String) { prefs.toggleCollapsed(key); refresh() }
            override fun onStartDrag(vh: RecyclerView.ViewHolder) = drag.startDrag(vh)
        })
        drag = ItemTouchHelper(RowDragCallback(rows))
        return rows
    }

    // The lists follow Store changes while the activity is shown.
    override fun onStart() {
        super.onStart()
        Store.addListener(listener); refresh()
    }

    override fun onStop() {
        Store.removeListener(listener)
        super.onStop()
    }

    override fun onDestroy() {
        // Taking the adapter off ends RowAdapter's once-a-second tick.
        findViewById<RecyclerView>(R.id.list).adapter = null
        super.onDestroy()
    }

    private fun refresh() {
        val cat = catId
        if (cat == null) simple.submit(Store.categories.map {
            SimpleRow(it.id, it.name, count(this, R.plurals.n_entries, Store.entriesIn(it.id).size),
                it.color, Store.isLocked(it))
        }) else if (groups) simple.submit(Store.groupsOf(cat).map {
            SimpleRow(it.id, it.name, count(this, R.plurals.n_entries, Store.entriesInGroup(it.id).size),
                null, false)
        }) else {
            rows.submit(RowBuilder.build(this, prefs, cat, "", includeRecent = false))
            empty.visibility = if (rows.rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun onCategory(r: SimpleRow) {
        val c = Store.category(r.id)!!
        val choices = listOf(R.string.manage_entries, R.string.subcategories, R.string.cat_edit_option,
            R.string.delete).map { getString(it) }.toTypedArray()
        MaterialAlertDialogBuilder(this).setTitle(c.name).setItems(choices) { _, which ->
            when (which) {
                0 -> unlocked(c) { open(c, false) }
                1 -> open(c, true)
                2 -> unlocked(c) { Ui.editCategory(this, c) }
                else -> if (Store.categories.size <= 1)
                    Toast.makeText(this, R.string.last_category, Toast.LENGTH_SHORT).show()
                else unlocked(c) {
                    Ui.confirm(this, getString(R.string.cat_delete_confirm, c.name)) { Store.deleteCategory(c) }
                }
            }
        }.show()
    }

    /** A locked category asks for the device credential before [then]; a cancelled prompt does nothing. */
    private fun unlocked(c: Category?, then: () -> Unit) =
        if (Store.isLocked(c)) Auth.prompt(this, { Store.unlock(); then() }) else then()

    private fun open(c: Category, groups: Boolean) = startActivity(Intent(this, ManageActivity::class.java)
        .putExtra(EXTRA_CAT, c.id).putExtra(EXTRA_GROUPS, groups))

    private fun onGroup(r: SimpleRow) {
        val g = Store.group(r.id)!!
        val choices = arrayOf(getString(R.string.rename), getString(R.string.delete))
        MaterialAlertDialogBuilder(this).setTitle(g.name).setItems(choices) { _, which ->
            if (which == 0) Ui.askText(this, getString(R.string.rename),
                getString(R.string.subcategory_example), g.name) { Store.renameGroup(g, it) }
            else Ui.confirm(this, getString(R.string.group_delete_confirm, g.name)) { Store.deleteGroup(g) }
        }.show()
    }

    /** The text of the QR code in [bmp], or null when none is decoded. */
    private fun decode(bmp: Bitmap): String? {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        return try {
            QRCodeReader().decode(image).text
        } catch (_: ReaderException) { null }
    }
}
