/*
 * Receives text from a process-text or send intent, lists every Store category and its groups as
 * targets, and adds the text as an entry to the chosen one. targets and labels are filled in step
 * so that one dialog index selects both. The activity finishes on every path, including cancel and
 * dismiss.
 */
package de.brivoto.clippanel

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Nimmt per „Teilen“ oder „Text verarbeiten“ übergebenen Text entgegen: Nutzer wählt das Ziel
 * (Kategorie oder Unterkategorie) und der Text wird dort als Eintrag gesichert.
 */
class CaptureActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The process-text extra is checked first, then the send extra.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)

        val value = text?.toString()
        // Missing, empty or whitespace-only text shows a toast and ends the activity.
        if (value.isNullOrBlank()) {
            Toast.makeText(this, R.string.no_text, Toast.LENGTH_SHORT).show()
            finish(); return
        }

        val targets = mutableListOf<Pair<String, String?>>()
        val labels = mutableListOf<String>()
        Store.categories.forEach { c ->
            val lock = if (c.sensitive) "🔒 " else ""
            // Each category comes before its groups. The category target has a null group id, and
            // a sensitive category adds the lock prefix to its own label and to all of its group
            // labels.
            targets.add(c.id to null); labels.add(lock + c.name)
            Store.groupsOf(c.id).forEach { g ->
                targets.add(c.id to g.id); labels.add(lock + c.name + " › " + g.name)
            }
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.capture_title)
            .setItems(labels.toTypedArray()) { _, which ->
                Store.addEntry(targets[which].first, targets[which].second, "", value)
                // The toast reuses the chosen label, lock prefix included.
                Toast.makeText(this, getString(R.string.saved_in, labels[which]), Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
