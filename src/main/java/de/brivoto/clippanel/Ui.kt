/*
 * Builds the app's dialogs and filter chips on top of Store, which holds categories, their
 * subcategories (groups) and the entries. fillChips draws a category filter, and editEntry builds
 * a form that switches between plain text and TOTP mode. The private helpers parseSpec, showInfo,
 * applyType and save get that form's views as parameters instead of keeping state of their own.
 * The entry dialog attaches its Save handler after the dialog is shown, so a failed check keeps it
 * open, and a one-second ticker refreshes the TOTP preview until the dialog is dismissed.
 * editCategory, askText and confirm are smaller dialogs, and editEntry uses askText to create
 * subcategories.
 */
package de.brivoto.clippanel

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object Ui {

    /**
     * Converts dp to pixels by scaling with the display density and truncating toward zero, e.g.
     * 10 dp at density 2.625 gives 26.25, stored as 26 px.
     */
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /** Filter: an "all" chip plus one chip per category. */
    fun fillChips(group: ChipGroup, selected: String?, onSelect: (String?) -> Unit) {
        val ctx = group.context
        // Removes the old chips first, so each call rebuilds the whole row instead of appending to
        // it.
        group.removeAllViews()
        val onColor = MaterialColors.getColor(group, com.google.android.material.R.attr.colorOnSurface)

        fun chip(label: String, id: String?, color: Int?) {
            val c = Chip(ctx).apply {
                text = label
                isCheckable = true
                isCheckedIconVisible = false
                // A chip starts checked only when its id equals selected, so a null selection
                // checks the "all" chip.
                isChecked = id == selected
                // A category without its own color falls back to the theme's primary color.
                val accent = color ?: MaterialColors.getColor(group, androidx.appcompat.R.attr.colorPrimary)
                setChipBackgroundColor(ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(accent, ColorUtils.setAlphaComponent(accent, 40))))
                setTextColor(ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(Color.WHITE, onColor)))
                chipStrokeWidth = 0f
                // Clicking only reports the chip's id, where null means "all", and leaves the
                // filtering to the caller.
                setOnClickListener { onSelect(id) }
            }
            group.addView(c)
        }

        chip(ctx.getString(R.string.all), null, null)
        for (c in Store.categories) {
            // A locked category still gets a chip and only gains a lock prefix on its label.
            val lock = if (Store.isLocked(c)) "🔒 " else ""
            chip(lock + c.name, c.id, c.color)
        }
    }

    // ── entry edit dialog ────────────────────────────────────────────

    /** [e] null ⇒ new entry. [presetCat] and [presetGroup] preselect category and
     *  subcategory when the entry has none. [scan] lets TOTP entries offer QR scanning. */
    fun editEntry(act: Activity, e: Entry?, presetCat: String?,
                  presetGroup: String? = null,
                  scan: (( (String?) -> Unit) -> Unit)? = null) {

        // Inflated without a parent because the dialog supplies the container through setView.
        val view = act.layoutInflater.inflate(R.layout.dialog_entry, null)
        val spCat = view.findViewById<Spinner>(R.id.spCat)
        val spGroup = view.findViewById<Spinner>(R.id.spGroup)
        val etTitle = view.findViewById<TextInputEditText>(R.id.etTitle)
        val etText = view.findViewById<TextInputEditText>(R.id.etText)
        val cbPinned = view.findViewById<MaterialCheckBox>(R.id.cbPinned)
        val tgType = view.findViewById<MaterialButtonToggleGroup>(R.id.tgType)
        val tilTitle = view.findViewById<TextInputLayout>(R.id.tilTitle)
        val tilText = view.findViewById<View>(R.id.tilText)
        val totpBox = view.findViewById<View>(R.id.totpBox)
        val etSecret = view.findViewById<TextInputEditText>(R.id.etSecret)
        val tvInfo = view.findViewById<TextView>(R.id.tvTotpInfo)
        val btnScan = view.findViewById<Button>(R.id.btnScan)

        // What an existing entry contributes to a TOTP form preset.
        val spec: TotpSpec? = e?.totp
        // This is a var because the toggle listener changes it, and the ticker and the Save
        // handler read its current value through their closures.
        var isTotp = e?.isTotp == true
        // An existing secret is shown Base32-encoded, so if it is left as a bare secret, parseSpec
        // keeps the entry's other TOTP parameters.
        spec?.let { etSecret.setText(Base32.encode(it.secret)) }
        // Asks the keyboard not to learn from what is typed into the secret field.
        etSecret.imeOptions = etSecret.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING

        // ── type toggle ──
        tgType.check(if (isTotp) R.id.btnTypeTotp else R.id.btnTypeText)
        // The group reports both the button that was unchecked and the one that was checked, so
        // unchecked events are skipped and each switch is handled once.
        tgType.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            isTotp = id == R.id.btnTypeTotp
            applyType(tilText, isTotp, totpBox, tilTitle, act, tvInfo, etSecret, spec)
        }
        etSecret.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val raw = s?.toString()?.trim().orEmpty()
                // A pasted otpauth URI fills the title from its display name, but only while the
                // title is still blank, so a typed name is never overwritten.
                if (raw.startsWith("otpauth://", ignoreCase = true) &&
                    etTitle.text.isNullOrBlank()) {
                    Totp.parse(raw)?.displayName()?.takeIf { it.isNotBlank() }
                        ?.let { etTitle.setText(it) }
                }
                showInfo(tvInfo, etSecret, act, spec)
            }
        })
        // Without a scanner the button is hidden, and its click handler would do nothing anyway
        // because scan is null.
        if (scan == null) btnScan.visibility = View.GONE
        btnScan.setOnClickListener {
            scan?.invoke { result ->
                if (result == null) return@invoke
                // Only a scan result that parses and is an otpauth URI is accepted; a bare secret
                // from a QR code is rejected with a toast.
                if (Totp.parse(result) != null && result.trim().startsWith("otpauth://", true)) {
                    etSecret.setText(result.trim())
                } else {
                    Toast.makeText(act, R.string.totp_scan_failed, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Tick the preview while the dialog is open.
        val ticker = object : Runnable {
            // Reposts itself every 1000 ms and only redraws the preview in TOTP mode. The show
            // listener starts it and the dismiss listener removes it.
            override fun run() {
                if (isTotp) showInfo(tvInfo, etSecret, act, spec)
                view.postDelayed(this, 1000)
            }
        }
        // Applied once before showing, so visibility and hint match the preselected type.
        applyType(tilText, isTotp, totpBox, tilTitle, act, tvInfo, etSecret, spec)

        val cats = Store.categories.toList()
        spCat.adapter = ArrayAdapter(act,
            android.R.layout.simple_spinner_dropdown_item, cats.map { it.name })
        // Uses the entry's category first, then the preset, then the first category, so at least
        // one category must exist.
        val initialCat = e?.categoryId ?: presetCat ?: cats.first().id
        // An id not in the list gives -1, which is coerced to position 0.
        spCat.setSelection(cats.indexOfFirst { it.id == initialCat }.coerceAtLeast(0))
        etTitle.setText(e?.title ?: "")
        etText.setText(e?.text ?: "")
        cbPinned.isChecked = e?.pinned ?: false

        // subcategory spinner rebuilds itself per selected category and appends
        // a "new …" option that opens an input
        var groups: List<Group?> = emptyList()
        // Holds the subcategory the user means to use across category switches, and save reads
        // this instead of the spinner.
        var wantedGroup: String? = e?.groupId ?: presetGroup
        fun loadGroups(cat: Category) {
            groups = listOf<Group?>(null) + Store.groupsOf(cat.id)
            val labels = groups.map { it?.name ?: act.getString(R.string.none_group) } +
                act.getString(R.string.new_subcategory_more)
            spGroup.adapter = ArrayAdapter(act,
                android.R.layout.simple_spinner_dropdown_item, labels)
            // Falls back to "none" at index 0 when the wanted group is not in this category.
            spGroup.setSelection(
                groups.indexOfFirst { it?.id == wantedGroup }.coerceAtLeast(0))
            for (f in listOf(etTitle, etText)) {
                // A sensitive category sets the no-learning flag on the title and text fields, and
                // any other category clears only that bit with and plus inv.
                f.imeOptions = if (cat.sensitive) f.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                else f.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING.inv()
            }
        }
        loadGroups(cats[spCat.selectedItemPosition.coerceAtLeast(0)])

        spCat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // a subcategory only survives a change to its own category
                if (cats[pos].id != Store.group(wantedGroup)?.categoryId) wantedGroup = null
                loadGroups(cats[pos])
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        spGroup.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // A position equal to groups.size is the extra "new …" label, not a group.
                if (pos >= groups.size) {
                    val cat = cats[spCat.selectedItemPosition.coerceAtLeast(0)]
                    askText(act, act.getString(R.string.new_subcategory_in, cat.name),
                        act.getString(R.string.subcategory_example), "") { name ->
                        wantedGroup = Store.addGroup(cat.id, name).id
                        loadGroups(cat)
                    }
                    // leave the old selection in place until a name is given
                    spGroup.setSelection(groups.indexOfFirst { it?.id == wantedGroup }
                        .coerceAtLeast(0))
                } else {
                    // Picking "none" stores null.
                    wantedGroup = groups[pos]?.id
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        val builder = MaterialAlertDialogBuilder(act)
            .setTitle(if (e == null) R.string.new_entry else R.string.edit_entry)
            .setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
        // Only an existing entry gets Delete, and the deletion happens only after the separate
        // confirm dialog is accepted.
        if (e != null) builder.setNeutralButton(R.string.delete) { _, _ ->
            confirm(act, act.getString(R.string.entry_delete_confirm)) { Store.deleteEntry(e) }
        }
        val dlg = builder.create()
        dlg.setOnShowListener {
            // getButton returns the button only after the dialog is shown, which is why this runs
            // in the show listener.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (save(etTitle, isTotp, act, etText, cats, spCat,
                        wantedGroup, e, cbPinned, etSecret, spec)) dlg.dismiss()
            }
            view.post(ticker)
        }
        dlg.setOnDismissListener { view.removeCallbacks(ticker) }
        dlg.show()
    }

    /** Reads the secret field: a bare secret keeps the other parameters of [spec],
     *  an otpauth URI brings its own. */
    private fun parseSpec(etSecret: TextInputEditText, spec: TotpSpec?): TotpSpec? {
        val raw = etSecret.text?.toString().orEmpty()
        val parsed = Totp.parse(raw) ?: return null
        // E.g. when editing a TOTP entry and typing a new bare secret, the old algorithm, digits,
        // period and label are kept with the new secret, while a pasted URI replaces them all.
        // With no spec, the parsed value is used as it is.
        return if (!raw.trim().startsWith("otpauth://", true) && spec != null)
            spec.copy(secret = parsed.secret) else parsed
    }

    private fun showInfo(tvInfo: TextView, etSecret: TextInputEditText,
                         act: Activity, spec: TotpSpec?) {
        val parsed = parseSpec(etSecret, spec)
        // A valid spec shows its parameters, the current code and the seconds left; a blank field
        // shows nothing; any other text shows the invalid message.
        tvInfo.text = when {
            parsed != null -> act.getString(R.string.totp_params,
                parsed.algorithm, parsed.digits, parsed.period) + "\n" +
                act.getString(R.string.totp_preview,
                    Totp.pretty(Totp.code(parsed)) + " · " +
                    act.getString(R.string.seconds_short, Totp.secondsLeft(parsed)))
            etSecret.text.isNullOrBlank() -> ""
            else -> act.getString(R.string.totp_invalid)
        }
    }

    /** Switches the form between plain text and TOTP mode. */
    private fun applyType(tilText: View, isTotp: Boolean, totpBox: View,
                          tilTitle: TextInputLayout, act: Activity, tvInfo: TextView,
                          etSecret: TextInputEditText, spec: TotpSpec?) {
        // Only visibility and the title hint change, so the text in both fields survives switching
        // the type back and forth.
        tilText.visibility = if (isTotp) View.GONE else View.VISIBLE
        totpBox.visibility = if (isTotp) View.VISIBLE else View.GONE
        tilTitle.hint = act.getString(
            if (isTotp) R.string.totp_name_hint else R.string.entry_title_hint)
        showInfo(tvInfo, etSecret, act, spec)
    }

    /** @return true if the dialog may close. */
    private fun save(etTitle: TextInputEditText, isTotp: Boolean, act: Activity,
                     etText: TextInputEditText, cats: List<Category>, spCat: Spinner,
                     wantedGroup: String?, e: Entry?, cbPinned: MaterialCheckBox,
                     etSecret: TextInputEditText, spec: TotpSpec?): Boolean {
        // The title is stored as typed; only the TOTP label copy below is trimmed.
        val title = etTitle.text?.toString().orEmpty()
        val content: String
        if (isTotp) {
            // A TOTP entry must have a name, while a text entry may have a blank title.
            if (title.isBlank()) {
                Toast.makeText(act, R.string.totp_name_missing, Toast.LENGTH_SHORT).show()
                return false
            }
            val parsed = parseSpec(etSecret, spec)
                ?: run {
                    Toast.makeText(act, R.string.totp_invalid, Toast.LENGTH_SHORT).show()
                    return false
                }
            var resulting = parsed
            // A spec without a label takes the entry name as label.
            if (resulting.label.isBlank()) resulting = resulting.copy(label = title.trim())
            // A TOTP entry's stored content is always the toUri form, even when a bare secret was
            // typed.
            content = resulting.toUri()
        } else {
            content = etText.text?.toString().orEmpty()
            // Content that is only whitespace counts as empty.
            if (content.isBlank()) {
                Toast.makeText(act, R.string.content_empty, Toast.LENGTH_SHORT).show()
                return false
            }
        }
        val kind = if (isTotp) "totp" else "text"
        val cat = cats[spCat.selectedItemPosition.coerceAtLeast(0)].id
        // drop the subcategory pick if it doesn't belong to the category
        val group = wantedGroup?.takeIf { Store.group(it)?.categoryId == cat }
        // A null entry means create; otherwise the same fields overwrite the existing entry.
        if (e == null) {
            Store.addEntry(cat, group, title, content, cbPinned.isChecked, kind)
        } else {
            Store.updateEntry(e, cat, group, title, content, cbPinned.isChecked, kind)
        }
        return true
    }

    // ── category edit dialog ─────────────────────────────────────────

    fun editCategory(act: Activity, c: Category?, onCreated: (Category) -> Unit = {}) {
        val view = act.layoutInflater.inflate(R.layout.dialog_category, null)
        val etName = view.findViewById<TextInputEditText>(R.id.etName)
        val cbSensitive = view.findViewById<MaterialCheckBox>(R.id.cbSensitive)
        val colors = view.findViewById<LinearLayout>(R.id.colors)

        etName.setText(c?.name ?: "")
        cbSensitive.isChecked = c?.sensitive ?: false
        // A new category starts with the color from Store.nextColor.
        var color = c?.color ?: Store.nextColor()
        val onColor = MaterialColors.getColor(colors, com.google.android.material.R.attr.colorOnSurface)

        // Redraws every swatch on each click so the 3 dp ring moves to the chosen color; a color
        // that is not in PALETTE gets no ring.
        fun drawColors() {
            colors.removeAllViews()
            for (col in PALETTE) {
                val s = View(act)
                val lp = LinearLayout.LayoutParams(dp(act, 36), dp(act, 36))
                lp.marginEnd = dp(act, 10)
                s.layoutParams = lp
                s.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(col)
                    if (col == color) setStroke(dp(act, 3), onColor)
                }
                s.setOnClickListener { color = col; drawColors() }
                colors.addView(s)
            }
        }
        drawColors()

        MaterialAlertDialogBuilder(act)
            .setTitle(if (c == null) R.string.new_category else R.string.edit_category)
            .setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = etName.text?.toString()?.trim().orEmpty()
                // An empty name saves nothing, and the dialog still closes because builder
                // listeners always dismiss it.
                if (name.isEmpty()) return@setPositiveButton
                // onCreated is called only for a newly created category, never after an update.
                if (c == null) onCreated(Store.addCategory(name, cbSensitive.isChecked, color))
                else Store.updateCategory(c, name, cbSensitive.isChecked, color)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ── small dialogs ────────────────────────────────────────────────

    fun askText(act: Activity, title: String, hint: String, preset: String,
                onOk: (String) -> Unit) {
        val et = EditText(act).apply {
            setText(preset)
            setHint(hint)
            setSingleLine()
            // Puts the cursor after the preset text.
            setSelection(preset.length)
        }
        val box = LinearLayout(act).apply {
            setPadding(dp(act, 24), dp(act, 8), dp(act, 24), 0)
            addView(et, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        MaterialAlertDialogBuilder(act)
            .setTitle(title)
            .setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val s = et.text.toString().trim()
                // The input is trimmed, and blank input closes the dialog without calling onOk.
                if (s.isNotEmpty()) onOk(s)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The confirm button is always labelled Delete, and onYes runs only on that button.
     */
    fun confirm(act: Activity, msg: String, onYes: () -> Unit) {
        MaterialAlertDialogBuilder(act)
            .setMessage(msg)
            .setPositiveButton(R.string.delete) { _, _ -> onYes() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
