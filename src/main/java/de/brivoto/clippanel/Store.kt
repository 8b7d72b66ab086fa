/*
 * Holds categories, groups and entries in memory and writes the whole state as Crypto-processed
 * JSON to data.bin after each change. init must run first, because appCtx and file are lateinit.
 * Mutators change the lists, call save and then changed, which notifies the listeners. Reorders
 * are the exception and wait for commitOrder. Entries with a positive expiry are removed by a
 * main-thread timer aimed at the earliest expiry. Sensitive categories count as locked unless
 * unlock ran within the last lockMinutes.
 */
package de.brivoto.clippanel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

val PALETTE = intArrayOf(
    0xFF3F6FD8.toInt(), 0xFFD8453F.toInt(), 0xFF2E9E5B.toInt(), 0xFFE0A100.toInt(), 0xFF8E44AD.toInt(),
    0xFF00897B.toInt(), 0xFFE67E22.toInt(), 0xFFD81B60.toInt(), 0xFF6D4C41.toInt(), 0xFF607D8B.toInt()
)

/** Verschlüsselter App-Speicher (data.bin). */
object Store {
    private const val TAG = "ClipPanelStore"
    private lateinit var appCtx: Context
    private lateinit var file: AtomicFile

    const val CODES_ID = "codes"

    private val categoryList = mutableListOf<Category>()
    private val groupList = mutableListOf<Group>()
    private val entryList = mutableListOf<Entry>()
    // These return the mutable lists themselves typed as List, so they reflect later changes.
    val categories: List<Category> get() = categoryList
    val groups: List<Group> get() = groupList
    val entries: List<Entry> get() = entryList

    private val listeners = mutableSetOf<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    // Iterates over a copy, so a listener may add or remove listeners while it is being notified.
    private fun changed() { listeners.toList().forEach { it() } }

    /** Sperr-Dauer in Minuten. */
    var lockMinutes: Int = 5

    // Measured on elapsedRealtime, so changes to the wall clock do not stretch or cut the window;
    // 0 means locked.
    private var unlockedUntil = 0L
    fun isUnlocked() = SystemClock.elapsedRealtime() < unlockedUntil
    fun unlock() {
        // Example: lockMinutes 5 at elapsed 1,000,000 ms gives 1,300,000 ms.
        unlockedUntil = SystemClock.elapsedRealtime() + lockMinutes * 60_000L
        changed()
    }
    fun lock() { unlockedUntil = 0L; changed() }
    // A null category, or one not marked sensitive, is never locked.
    fun isLocked(cat: Category?): Boolean = cat?.sensitive == true && !isUnlocked()
    fun hasSensitive(): Boolean = categoryList.any { it.sensitive }

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        // AtomicFile swaps in new content only on finishWrite, so a failed save keeps the previous
        // data.bin.
        file = AtomicFile(File(ctx.filesDir, "data.bin"))
        load()
    }

    fun category(id: String?) = categoryList.firstOrNull { it.id == id }
    fun categoryOf(e: Entry) = category(e.categoryId)
    fun group(id: String?) = groupList.firstOrNull { it.id == id }
    fun groupsOf(catId: String) = groupList.filter { it.categoryId == catId }

    /** null = über alle Kategorien */
    fun entriesIn(catId: String?): List<Entry> =
        if (catId == null) entryList.toList() else entryList.filter { it.categoryId == catId }

    fun entriesInGroup(groupId: String) = entryList.filter { it.groupId == groupId }

    // ----- Codes (Entries mit Ablaufzeit) -----

    fun addCode(code: String, title: String, keepMinutes: Int): Entry {
        // The codes category is created on first use with the fixed id CODES_ID.
        val cat = category(CODES_ID) ?: Category(
            CODES_ID, appCtx.getString(R.string.codes_category), false, PALETTE[5]
        ).also { c ->
            categoryList.add(0, c) // ganz oben
        }
        val now = System.currentTimeMillis()
        // keepMinutes below 1 counts as 1, so 0 gives an expiry 60,000 ms from now.
        val exp = now + keepMinutes.coerceAtLeast(1) * 60_000L
        // Gleicher, noch gültiger Code -> nur Ablaufzeit verlängern statt stapeln
        val dup = entryList.firstOrNull {
            // Only an unexpired code with identical text in this category counts; an expired twin
            // still gets a new entry.
            it.categoryId == cat.id && it.text == code && it.expires > now
        }
        if (dup != null) {
            dup.expires = exp; save(); changed(); schedulePrune()
            return dup
        }
        // Codes have no group and go to the front of the list.
        val e = Entry(UUID.randomUUID().toString(), cat.id, null, title.trim(), code, expires = exp)
        entryList.add(0, e)
        save(); changed(); schedulePrune()
        return e
    }

    // Posts to the main looper, so pruneExpired runs on the main thread.
    private val main = Handler(Looper.getMainLooper())
    private val pruneTask = Runnable { pruneExpired() }

    /** Entfernt abgelaufene Codes und plant die nächste Bereinigung. */
    fun pruneExpired() {
        val now = System.currentTimeMillis()
        // An expiry of 0 means none; the range 1..now matches only expiries that are set and
        // already reached.
        if (entryList.removeAll { it.expires in 1..now }) { save(); changed() }
        schedulePrune()
    }

    private fun schedulePrune() {
        // Keeps at most one pending prune; if no entry expires, nothing is posted.
        main.removeCallbacks(pruneTask)
        val next = entryList.filter { it.expires > 0 }.minOfOrNull { it.expires } ?: return
        // Example: an earliest expiry 30,000 ms ahead gives a 30,500 ms delay, and one already
        // past gives 500 ms.
        main.postDelayed(pruneTask, (next - System.currentTimeMillis()).coerceAtLeast(0) + 500)
    }

    /** Nächste vorgeschlagene Kategoriefarbe (zyklisch über die Palette). */
    fun nextColor(): Int = PALETTE[categoryList.size % PALETTE.size]

    // ----- Entries -----

    fun addEntry(catId: String, groupId: String?, title: String, text: String, pinned: Boolean = false,
                 kind: String = "text"): Entry {
        // New entries go to the front, like codes.
        val e = Entry(UUID.randomUUID().toString(), catId, groupId, title.trim(), text, pinned, kind = kind)
        entryList.add(0, e)
        save(); changed()
        return e
    }

    fun updateEntry(e: Entry, catId: String, groupId: String?, title: String, text: String,
                    pinned: Boolean, kind: String = e.kind) {
        // Changes the passed Entry in place; kind keeps its current value unless given.
        e.categoryId = catId; e.groupId = groupId; e.title = title.trim()
        e.text = text; e.pinned = pinned; e.kind = kind
        save(); changed()
    }

    fun deleteEntry(e: Entry) { entryList.remove(e); save(); changed() }
    fun togglePin(e: Entry) { e.pinned = !e.pinned; save(); changed() }

    fun markUsed(e: Entry) { e.lastUsed = System.currentTimeMillis(); save(); changed() }
    // Resets lastUsed to 0 on every entry; the entries themselves stay.
    fun clearRecent() { entryList.forEach { it.lastUsed = 0L }; save(); changed() }

    // Verschieben nur im Speicher; gespeichert wird über commitOrder()
    fun moveEntry(a: Entry, b: Entry) = moveIn(entryList, a, b)
    fun moveCategory(a: Category, b: Category) = moveIn(categoryList, a, b)
    fun moveGroup(a: Group, b: Group) = moveIn(groupList, a, b)
    // Removes a and reinserts it at b's old index, with the same arithmetic as SimpleAdapter.move:
    // [A,B,C,D] with a=B and b=D gives [A,C,D,B]. Unknown or identical items change nothing, and
    // nothing is saved or notified here.
    private fun <T> moveIn(list: MutableList<T>, a: T, b: T) {
        val i = list.indexOf(a); val j = list.indexOf(b)
        if (i >= 0 && j >= 0 && i != j) { list.removeAt(i); list.add(j, a) }
    }
    // Runs after a drag ends to write out and announce the reordered lists.
    fun commitOrder() { save(); changed() }

    // ----- Categories -----

    fun addCategory(name: String, sensitive: Boolean, color: Int): Category {
        val c = Category(UUID.randomUUID().toString(), name.trim(), sensitive, color)
        categoryList.add(c)
        save(); changed()
        return c
    }

    fun updateCategory(c: Category, name: String, sensitive: Boolean, color: Int) {
        c.name = name.trim(); c.sensitive = sensitive; c.color = color
        save(); changed()
    }

    fun deleteCategory(c: Category) {
        // Refuses to delete the last category, so the list stays non-empty.
        if (categoryList.size <= 1) return
        // The category's entries and groups are deleted with it, not moved elsewhere.
        entryList.removeAll { it.categoryId == c.id }
        groupList.removeAll { it.categoryId == c.id }
        categoryList.remove(c)
        save(); changed()
    }

    // ----- Groups -----

    fun addGroup(catId: String, name: String): Group {
        val g = Group(UUID.randomUUID().toString(), catId, name.trim())
        groupList.add(g)
        save(); changed()
        return g
    }

    fun renameGroup(g: Group, name: String) { g.name = name.trim(); save(); changed() }

    /** Löscht die Gruppe, Einträge bleiben in der Kategorie (ohne Gruppe). */
    fun deleteGroup(g: Group) {
        entryList.filter { it.groupId == g.id }.forEach { it.groupId = null }
        groupList.remove(g)
        save(); changed()
    }

    // ----- Storage -----

    private fun defaults() {
        // Replaces all data with three categories, the second marked sensitive.
        categoryList.clear(); groupList.clear(); entryList.clear()
        categoryList.add(Category(UUID.randomUUID().toString(),
            appCtx.getString(R.string.default_cat_general), false, PALETTE[0]))
        categoryList.add(Category(UUID.randomUUID().toString(),
            appCtx.getString(R.string.default_cat_passport), true, PALETTE[1]))
        categoryList.add(Category(UUID.randomUUID().toString(),
            appCtx.getString(R.string.default_cat_addresses), false, PALETTE[2]))
    }

    private fun load() {
        // A missing file means a first start: defaults are created and written at once.
        if (!file.baseFile.exists()) { defaults(); save(); return }
        try {
            // A failure in reading, Crypto.decrypt, JSON or parse goes to the catch below.
            val json = JSONObject(String(Crypto.decrypt(file.readFully()), Charsets.UTF_8))
            val d = parse(json)
            categoryList.clear(); groupList.clear(); entryList.clear()
            categoryList.addAll(d.categories); groupList.addAll(d.groups); entryList.addAll(d.entries)
            // A file with no categories also falls back to defaults, which drops any groups and
            // entries that were read.
            if (categoryList.isEmpty()) defaults()
            // Removes codes whose expiry has already passed and starts the prune timer.
            pruneExpired()
        } catch (t: Throwable) {
            Log.e(TAG, "Daten konnten nicht geladen werden", t)
            // Beschädigte Datei sichern statt stillschweigend überschreiben
            file.baseFile.renameTo(File(file.baseFile.parentFile, "data.unreadable.${System.currentTimeMillis()}"))
            defaults(); save()
        }
    }

    class Data(val categories: List<Category>, val groups: List<Group>, val entries: List<Entry>)

    /** Parser für das gespeicherte JSON-Format. */
    fun parse(json: JSONObject): Data {
        val cats = mutableListOf<Category>()
        val grps = mutableListOf<Group>()
        val ents = mutableListOf<Entry>()
        /**
         * Required keys use get* and throw JSONException when missing or of the wrong type;
         * optional keys use opt* with defaults.
         */
        val ca = json.getJSONArray("categories")
        for (i in 0 until ca.length()) {
            val o = ca.getJSONObject(i)
            // Without a color, the position picks one: the category at index 12 gets PALETTE[2].
            cats += Category(o.getString("id"), o.getString("name"),
                o.optBoolean("sensitive"),
                if (o.has("color")) o.getInt("color") else PALETTE[i % PALETTE.size])
        }
        /**
         * A backup without groups parses as having none.
         */
        val ga = json.optJSONArray("groups") ?: JSONArray()
        for (i in 0 until ga.length()) {
            val o = ga.getJSONObject(i)
            grps += Group(o.getString("id"), o.getString("cat"), o.getString("name"))
        }
        val ea = json.getJSONArray("entries")
        for (i in 0 until ea.length()) {
            val o = ea.getJSONObject(i)
            // A null or blank group becomes null. A missing title, used or exp becomes empty or 0,
            // and a missing or blank kind becomes text.
            ents += Entry(
                o.getString("id"), o.getString("cat"),
                if (o.isNull("group")) null else o.optString("group").takeIf { it.isNotBlank() },
                o.optString("title"), o.getString("text"), o.optBoolean("pinned"), o.optLong("used"),
                o.optString("kind", "text").ifBlank { "text" },
                o.optLong("exp"),
            )
        }
        return Data(cats, grps, ents)
    }

    class ImportResult(val categories: Int, val groups: Int, val entries: Int, val skipped: Int)

    /**
     * Übernimmt abgeglichene/ersetzende Inhalte.
     * - Ersetzen: alles weg, Backup wird 1:1 übernommen (inkl. IDs).
     * - Abgleichen: Kategorien/Gruppen werden nach ID bzw. Name (ohne Groß-/
     *   Kleinschreibung) zusammengeführt, neue Einträge hinzugefügt.
     *   Keine Duplikate (gleiche ID oder gleicher Titel+Inhalt in derselben Kategorie/Gruppe).
     */
    fun importData(d: Data, replace: Boolean): ImportResult {
        /**
         * Checked before anything changes, so an empty backup leaves the current data untouched.
         */
        if (d.categories.isEmpty()) throw BackupError(R.string.err_empty_backup)
        if (replace) {
            // Replace keeps the backup's objects and IDs exactly and reports nothing as skipped.
            categoryList.clear(); groupList.clear(); entryList.clear()
            categoryList.addAll(d.categories); groupList.addAll(d.groups); entryList.addAll(d.entries)
            save(); changed(); schedulePrune()
            return ImportResult(d.categories.size, d.groups.size, d.entries.size, 0)
        }
        /**
         * These map backup category and group IDs to the local IDs they merged into.
         */
        val catMap = mutableMapOf<String, String>()
        val grpMap = mutableMapOf<String, String>()
        var nc = 0; var ng = 0; var ne = 0; var skipped = 0
        for (c in d.categories) {
            // A match by ID wins over a case-insensitive name match. For example, backup "work"
            // merges into local "Work", and its entries take the local category ID.
            val existing = category(c.id) ?: categoryList.firstOrNull { it.name.equals(c.name, true) }
            if (existing != null) { catMap[c.id] = existing.id } else {
                categoryList.add(c.copy()); catMap[c.id] = c.id; nc++
            }
        }
        for (g in d.groups) {
            // Groups or entries that point at a category absent from the backup are dropped
            // without counting as skipped.
            val newCat = catMap[g.categoryId] ?: continue
            // An ID match counts only within the same mapped category; otherwise a group with the
            // same name, ignoring case, in that category is used.
            val existing = group(g.id)?.takeIf { it.categoryId == newCat }
                ?: groupList.firstOrNull { it.categoryId == newCat && it.name.equals(g.name, true) }
            if (existing != null) { grpMap[g.id] = existing.id } else {
                groupList.add(Group(g.id, newCat, g.name)); grpMap[g.id] = g.id; ng++
            }
        }
        for (e in d.entries) {
            val newCat = catMap[e.categoryId] ?: continue
            // A group ID missing from grpMap leaves the entry without a group.
            val newGrp = e.groupId?.let { grpMap[it] }
            // entryList grows during this loop, so duplicates within the backup itself are also
            // skipped.
            val dup = entryList.any { it.id == e.id } ||
                entryList.any { it.categoryId == newCat && it.groupId == newGrp && it.text == e.text && it.title == e.title }
            if (dup) { skipped++; continue }
            entryList.add(e.copy(categoryId = newCat, groupId = newGrp)); ne++
        }
        save(); changed(); schedulePrune()
        return ImportResult(nc, ng, ne, skipped)
    }

    fun toJson(): JSONObject {
        // The keys mirror parse: cat, group (JSON null when absent), used and exp.
        val root = JSONObject().put("version", 2)
        val ca = JSONArray()
        for (c in categoryList) ca.put(JSONObject()
            .put("id", c.id).put("name", c.name).put("sensitive", c.sensitive).put("color", c.color))
        root.put("categories", ca)
        val ga = JSONArray()
        for (g in groupList) ga.put(JSONObject()
            .put("id", g.id).put("cat", g.categoryId).put("name", g.name))
        root.put("groups", ga)
        val ea = JSONArray()
        for (e in entryList) ea.put(JSONObject()
            .put("id", e.id).put("cat", e.categoryId)
            .put("group", e.groupId ?: JSONObject.NULL)
            .put("title", e.title).put("text", e.text).put("pinned", e.pinned).put("used", e.lastUsed)
            .put("kind", e.kind).put("exp", e.expires))
        root.put("entries", ea)
        return root
    }

    // Serializes the whole state on every call, on the calling thread. An error during the write
    // abandons it and is only logged.
    private fun save() {
        val json = toJson()
        val os = file.startWrite()
        try {
            os.write(Crypto.encrypt(json.toString().toByteArray(Charsets.UTF_8)))
            file.finishWrite(os)
        } catch (t: Throwable) {
            file.failWrite(os)
            Log.e(TAG, "Speichern fehlgeschlagen", t)
        }
    }
}
