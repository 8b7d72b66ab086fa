package de.brivoto.clippanel

/**
 * One line of the panel list, either a group header or an entry.
 */
sealed class Row {
    data class Header(
        val key: String,
        val title: String,
        val level: Int,
        val color: Int?,       // Overlay-ARGB der Farbe, oder null = Standard
        val count: Int,
        val collapsed: Boolean,
        val locked: Boolean
    ) : Row()

    data class Item(
        val entry: Entry,
        val draggable: Boolean,
        val showCategory: Boolean   // Kategorie-Name in der Zeile anzeigen (flacher Modus)
    ) : Row()
}
