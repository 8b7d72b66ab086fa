/*
 * Turns Store's entries, categories and groups into the flat row list that RowAdapter shows. A
 * non-blank query yields only matching items with no headers. A selected category yields just its
 * content. Otherwise an optional recent section comes first, followed by one header per category.
 * Collapse state is looked up in Prefs by header key, and a collapsed header keeps its count but
 * adds no child rows.
 */
package de.brivoto.clippanel

import android.content.Context

/** Builds the display rows for the list: pinned-first sort, search, collapse. */
object RowBuilder {

    /**
     * Sorting descending on a Boolean puts true first, and the stable sort keeps Store's order
     * within each block.
     */
    private fun sorted(list: List<Entry>) = list.sortedByDescending { it.pinned } // stable: pins first

    private fun matches(e: Entry, q: String): Boolean {
        val cat = Store.categoryOf(e)
        val grp = Store.group(e.groupId)
        val hay = buildString {
            append(e.title).append(' ')
            append(cat?.name ?: "").append(' ')
            append(grp?.name ?: "").append(' ')
            // Text from locked or TOTP entries is left out of the searched string.
            if (!Store.isLocked(cat) && !e.isTotp) append(e.text)
        }
        // Every space-separated token must appear somewhere, ignoring case. For example, "work
        // mail" matches an entry in category "Work" whose text contains "Mail".
        val tokens = q.split(' ').filter { it.isNotBlank() }
        return tokens.all { hay.contains(it, ignoreCase = true) }
    }

    fun build(
        ctx: Context,
        prefs: Prefs,
        selectedCat: String?,
        query: String,
        includeRecent: Boolean
    ): List<Row> {
        val rows = mutableListOf<Row>()

        if (query.isNotBlank()) {
            val hits = Store.entries.filter { matches(it, query) }
            hits.forEach { rows += Row.Item(it, false, true) }
            return rows
        }

        if (selectedCat != null) {
            // An unknown id yields an empty list. Group headers land at level 1 here because no
            // category header is added.
            Store.category(selectedCat)?.let { c -> addCategoryContent(rows, prefs, c, 0) }
            return rows
        }

        // Recently used pseudo-category
        if (includeRecent && prefs.showRecent) {
            val recent = Store.entries.filter { it.lastUsed > 0 }
                .sortedByDescending { it.lastUsed }
                .take(prefs.recentCount.coerceIn(1, 20))
            if (recent.isNotEmpty()) {
                val collapsed = prefs.isCollapsed("recent")
                rows += Row.Header("recent", ctx.getString(R.string.recent), 0, null,
                    recent.size, collapsed, false)
                if (!collapsed) recent.forEach { rows += Row.Item(it, false, true) }
            }
        }

        Store.categories.forEach { c ->
            val ckey = "c:${c.id}"
            val collapsed = prefs.isCollapsed(ckey)
            // This counts every entry in the category, even while the header is collapsed.
            val count = Store.entriesIn(c.id).size
            rows += Row.Header(ckey, c.name, 0, c.color, count, collapsed, Store.isLocked(c))
            if (!collapsed) addCategoryContent(rows, prefs, c, 1)
        }
        return rows
    }

    private fun addCategoryContent(rows: MutableList<Row>, prefs: Prefs, c: Category, level: Int) {
        val inCat = Store.entriesIn(c.id)
        val groups = Store.groupsOf(c.id)
        val valid = groups.map { it.id }.toSet()
        // ungrouped (pin-first)
        val ungrouped = inCat.filter { it.groupId == null || it.groupId !in valid }
        sorted(ungrouped).forEach { rows += Row.Item(it, true, false) }
        groups.forEach { g ->
            val gkey = "g:${g.id}"
            val members = sorted(inCat.filter { it.groupId == g.id })
            val collapsed = prefs.isCollapsed(gkey)
            // Group headers sit one level below the caller's level and reuse the category color.
            rows += Row.Header(gkey, g.name, level + 1, c.color, members.size, collapsed, false)
            if (!collapsed) members.forEach { rows += Row.Item(it, true, false) }
        }
    }
}
