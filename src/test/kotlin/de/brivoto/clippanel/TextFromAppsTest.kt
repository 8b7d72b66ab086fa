/*
 * Drives CaptureActivity with share and process-text intents and picks a target from its list
 * dialog, then feeds CodeListenerService posted notifications, checking Store.entries and the
 * toasts after each step. The picker lists categories with each group right after its category, so
 * list indexes shift when a group is added.
 */
package de.brivoto.clippanel

import android.app.Notification
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextFromAppsTest {
    private fun capture(intent: Intent) = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup().get()

    /** Shared and selected text go where the user picks; nothing to save is refused. */
    @Test
    fun sharedAndSelectedTextIsSavedWhereChosen() {
        // The group sits under the third category, so the picker shows it as item 3, right after
        // Adressen.
        val g = Store.addGroup(Store.categories[2].id, "Büro")
        capture(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hauptstr. 1"))
        pick(2)   // Allgemein, Ausweise, Adressen
        assertEquals(str(R.string.saved_in, str(R.string.default_cat_addresses)), toast())
        val sel = capture(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "Zimmer 4"))
        pick(3)   // Adressen › Büro
        assertTrue(sel.isFinishing)
        // Entries come newest first; the shared text went to the category itself, hence a null
        // groupId.
        assertEquals(listOf("Zimmer 4" to g.id, "Hauptstr. 1" to null), Store.entries.map { it.text to it.groupId })
        // A blank text with no type still finishes the activity at once and toasts no_text instead
        // of opening the picker.
        assertTrue(capture(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " ")).isFinishing)
        assertEquals(str(R.string.no_text), toast())
    }

    private fun post(title: String, text: String, conversation: String? = null) {
        val n = Notification.Builder(app, "sms").setContentTitle(title).setContentText(text).build()
        conversation?.let { n.extras.putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, it) }
        Robolectric.setupService(CodeListenerService::class.java).onNotificationPosted(StatusBarNotification(
            "sms.app", "sms.app", 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
    }

    /** Codes of the chosen group are kept for the keep time; nothing else is stored. */
    @Test
    fun codesOfTheChosenGroupAreKept() {
        val prefs = Prefs(app).apply { codesGroup = "Familie"; codesKeepMinutes = 30 }
        // The sender is Mama, but the conversation title familie matches the group Familie
        // regardless of case, and that title is what gets stored.
        post("Mama", "Ihr Code lautet 482913", conversation = "familie")
        val code = Store.entries.single()
        assertEquals(listOf(Store.CODES_ID, "482913", "familie"), listOf(code.categoryId, code.text, code.title))
        // The check uses 29 rather than 30 minutes, leaving slack for the time that passes between
        // post and check.
        assertTrue(code.expires > System.currentTimeMillis() + 29 * 60_000L)
        // The expiry is cut to one second; the repeat below must renew it rather than add a second
        // entry.
        code.expires = System.currentTimeMillis() + 1000
        post("Familie", "Ihr Code lautet 482913")
        assertTrue(Store.entries.single().expires > System.currentTimeMillis() + 29 * 60_000L)
        // A non-matching sender, a long number without a code phrase and any post once
        // codesEnabled is off add nothing, so the count stays 1.
        post("Bank", "Ihr Code lautet 111111")
        post("Familie", "Konto 12345678901, sonst nichts")
        prefs.codesEnabled = false
        post("Familie", "Ihr Code lautet 222222")
        assertEquals(1, Store.entries.size)
    }
}
