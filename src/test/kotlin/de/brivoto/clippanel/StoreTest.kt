/*
 * Exercises the Store singleton: data.bin is written encrypted and read back by Store.init, an
 * unreadable file is moved aside, imports merge or replace, deletions cascade, and received codes
 * expire. Time is advanced with later, and expired entries are expected to be gone afterwards.
 */
package de.brivoto.clippanel

import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val general get() = Store.categories[0]

    /** data.bin is encrypted, read back on start, and an unreadable one is kept aside. */
    @Test
    fun encryptedFileIsReadBackAndAnUnreadableOneKeptAside() {
        val g = Store.addGroup(general.id, "Arbeit")
        Store.addEntry(general.id, g.id, "Konto", "DE89370400440532013000", pinned = true)
        val file = File(app.filesDir, "data.bin")
        // ISO_8859_1 maps each byte to one char, so any file decodes and the IBAN's plain digits
        // would show.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("DE8937"))
        // Rereads from disk, so the checks below cover the file round trip, group id and pin
        // included.
        Store.init(app)
        val e = Store.entries.single()
        assertEquals(listOf("Konto", "DE89370400440532013000", g.id), listOf(e.title, e.text, e.groupId))
        assertTrue(e.pinned)
        assertEquals("Arbeit", Store.groupsOf(general.id).single().name)

        // For a file that cannot be read, the store starts empty with the three default categories
        // and the bytes are kept in a data.unreadable. file.
        file.writeBytes("kaputt".toByteArray())
        Store.init(app)
        assertTrue(Store.entries.isEmpty())
        assertEquals(listOf(R.string.default_cat_general, R.string.default_cat_passport, R.string.default_cat_addresses)
            .map { str(it) }, Store.categories.map { it.name })
        assertArrayEquals("kaputt".toByteArray(),
            app.filesDir.listFiles()!!.single { it.name.startsWith("data.unreadable.") }.readBytes())
    }

    @Test
    fun importMergesByIdAndNameSkipsDuplicatesOrReplaces() {
        val here = Store.addEntry(general.id, null, "A", "eins")
        // x1's name differs only in case from general's, so it merges into general; x2 is new.
        val d = Store.Data(
            listOf(Category("x1", general.name.uppercase(), false, 1), Category("x2", "Neu", true, 2)),
            listOf(Group("g1", "x1", "Arbeit"), Group("g2", "x2", "Privat")),
            listOf(Entry(here.id, "x1", null, "A", "andere Id"), Entry("e2", "x1", null, "A", "eins"),
                Entry("e3", "x1", "g1", "B", "zwei"), Entry("e4", "x2", "g9", "C", "drei", expires = 1)))
        val r = Store.importData(d, replace = false)
        // Worked: 1 new category, 2 groups, e3 and e4 added; skipped are the entry reusing here's
        // id and e2, whose title and text equal here's.
        assertEquals(listOf(1, 2, 2, 2), listOf(r.categories, r.groups, r.entries, r.skipped))
        assertEquals(general.id, Store.entries.single { it.id == "e3" }.categoryId)
        // e3's group g1 is remapped to the group created under general.
        assertEquals(Store.groupsOf(general.id).single().id, Store.entries.single { it.id == "e3" }.groupId)
        // g9 exists nowhere, so e4 loses its group.
        assertNull(Store.entries.single { it.id == "e4" }.groupId)
        // A code that expired since the backup goes at the next prune, after a merge as after a replace.
        later(Duration.ofSeconds(1))
        assertTrue(Store.entries.none { it.id == "e4" })

        // Replace keeps the backup's own category ids and all four entries, duplicates included;
        // e4 again goes at the next prune.
        Store.importData(d, replace = true)
        assertEquals(listOf("x1", "x2"), Store.categories.map { it.id })
        assertEquals(4, Store.entries.size)
        later(Duration.ofSeconds(1))
        assertEquals(3, Store.entries.size)
        // An empty backup is refused and leaves the store as it was.
        try { Store.importData(Store.Data(emptyList(), emptyList(), emptyList()), true); fail() }
        catch (e: BackupError) { assertEquals(R.string.err_empty_backup, e.res) }
        assertEquals(2, Store.categories.size)
    }

    @Test
    fun lastCategoryStaysAndDeletingTakesGroupsAndEntries() {
        Store.addEntry(general.id, Store.addGroup(general.id, "G").id, "", "x")
        Store.deleteCategory(general)
        assertTrue(Store.entries.isEmpty() && Store.groups.isEmpty())
        // Deleting every category still leaves one.
        Store.categories.toList().forEach { Store.deleteCategory(it) }
        assertEquals(1, Store.categories.size)
    }

    @Test
    fun codesExtendWhileValidAndArePrunedOnceExpired() {
        // The title is trimmed and the codes category is created at the front.
        val first = Store.addCode("482913", " Bank ", 5)
        assertEquals(Store.CODES_ID, Store.categories[0].id)
        assertEquals("Bank", first.title)
        first.expires = System.currentTimeMillis() + 1000
        // The same code while still valid returns the same entry with its expiry moved to about 5
        // min ahead.
        assertSame(first, Store.addCode("482913", "Bank", 5))
        assertTrue(first.expires > System.currentTimeMillis() + 4 * 60_000L)
        Store.addEntry(general.id, null, "", "bleibt")
        first.expires = System.currentTimeMillis() - 1
        // Once expired, the same code makes a new entry.
        val fresh = Store.addCode("482913", "Bank", 5)
        assertFalse(fresh === first)
        // Both code entries are expired now, so prune leaves only the ordinary entry.
        fresh.expires = first.expires
        Store.pruneExpired()
        assertEquals(listOf("bleibt"), Store.entries.map { it.text })
    }
}
