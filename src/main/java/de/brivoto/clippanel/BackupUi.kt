/*
 * Drives the dialogs for exporting and importing an encrypted backup, while Backup does the
 * encryption and reading and Store holds and changes the data. Export runs startBackup, then a
 * password dialog, then Backup.create on a worker thread, then a choice between saving through a
 * document picker or sharing a file from the cache. Import runs startImport, the file picker, a
 * one-field password dialog, Backup.read on a worker thread, then offerImport and applyImport with
 * merge or replace. Both ActivityResultLaunchers are registered as fields when the object is
 * built, so a BackupUi must be created before the activity is started, as the Activity Result API
 * requires.
 */
package de.brivoto.clippanel

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Benutzeroberfläche für Export und Import von .clipbak-Sicherungen: Passwort eingeben,
 * Datei teilen oder speichern, Dateiauswahl, Vorschau, Zusammenführen oder Ersetzen.
 * Die eigentliche Verschlüsselung ist in [Backup].
 */
class BackupUi(private val act: AppCompatActivity) {

    private fun toast(s: String) =
        Toast.makeText(act, s, Toast.LENGTH_LONG).show()

    /**
     * A BackupError shows its own string resource. Any other throwable becomes the generic import
     * failure text with its message, or an empty string when the message is null.
     */
    private fun errorText(t: Throwable): String = when (t) {
        is BackupError -> act.getString(t.res)
        else -> act.getString(R.string.import_failed_detail, t.message ?: "")
    }

    /**
     * Passes the activity as context to the package-level count function.
     */
    private fun count(res: Int, n: Int): String = de.brivoto.clippanel.count(act, res, n)

    // --- Export -----------------------------------------------------------

    /** Entsperrt bei sensiblen Daten zuerst per Authentifizierung, dann folgt die Passwortabfrage. */
    fun startBackup() {
        // Authentication is requested only when Store has sensitive data that is still locked.
        // Store.unlock and the password dialog run only inside the callback given to Auth.prompt.
        if (Store.hasSensitive() && !Store.isUnlocked()) {
            Auth.prompt(act, {
                Store.unlock()
                askNewPassword()
            })
        } else askNewPassword()
    }

    private fun askNewPassword() {
        val view = act.layoutInflater.inflate(R.layout.dialog_password, null)
        val p1 = view.findViewById<TextInputEditText>(R.id.pw1)
        val p2 = view.findViewById<TextInputEditText>(R.id.pw2)
        val dialog = MaterialAlertDialogBuilder(act)
            .setTitle(R.string.pw_set_title)
            .setMessage(R.string.pw_set_text)
            .setView(view)
            .setPositiveButton(R.string.next, null) // Klick wird unten abgefangen
            .setNegativeButton(R.string.cancel, null)
            .show()
        // This listener replaces the button's default handler, so a failed check keeps the dialog
        // open with the error on the field. It is set after show() because getButton returns the
        // button only once the dialog exists.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pw = p1.text?.toString() ?: ""
            val pw2 = p2.text?.toString() ?: ""
            when {
                // The length is checked first, so a 7-character password gets the minimum-length
                // error even when both fields match.
                pw.length < 8 -> p1.error = act.getString(R.string.pw_min)
                pw != pw2 -> p2.error = act.getString(R.string.pw_mismatch)
                else -> {
                    dialog.dismiss()
                    encrypt(pw.toCharArray())
                }
            }
        }
    }

    private fun encrypt(pw: CharArray) {
        toast(act.getString(R.string.encrypting))
        // Backup.create runs off the main thread. Its value or exception is kept in a Result so
        // the UI thread can report either one.
        Thread {
            val result = runCatching { Backup.create(pw) }
            // The password chars are overwritten with spaces after use, whether create succeeded
            // or threw.
            pw.fill(' ')
            // Toasts and dialogs must be shown from the UI thread.
            act.runOnUiThread {
                result.onSuccess { chooseTarget(it) }
                    .onFailure { toast(act.getString(R.string.backup_failed, it.message ?: "")) }
            }
        }.start()
    }

    private companion object {
        /**
         * This holds the encrypted bytes across the document picker, because the launcher callback
         * receives only the Uri. It outlasts a rotation, which builds a new BackupUi while the
         * picker is open.
         */
        var pending: ByteArray? = null
    }

    /**
     * The callback reads and clears pending before it checks the Uri, so a cancelled picker, which
     * delivers a null Uri, also drops the bytes.
     */
    private val saveLauncher: ActivityResultLauncher<String> = act.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val data = pending
        pending = null
        if (uri != null && data != null) {
            try {
                // openOutputStream may return null. The !! turns that into an exception, which the
                // catch reports as a save failure.
                act.contentResolver.openOutputStream(uri)!!.use { it.write(data) }
                toast(act.getString(R.string.backup_saved))
            } catch (t: Throwable) {
                toast(act.getString(R.string.save_failed, t.message ?: ""))
            }
        }
    }

    private fun chooseTarget(data: ByteArray) {
        MaterialAlertDialogBuilder(act)
            .setTitle(R.string.backup_ready)
            .setItems(arrayOf(act.getString(R.string.save_as_file), act.getString(R.string.share_target))) { _, which ->
                if (which == 0) {
                    // Index 0 is the first label, save as file. Any other index shares. pending is
                    // set before launch so the callback finds the bytes.
                    pending = data
                    saveLauncher.launch(fileName())
                } else share(data)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun share(data: ByteArray) {
        try {
            val dir = File(act.cacheDir, "backup").apply { mkdirs() }
            // The backup folder is emptied before each share, so only the file written now remains
            // in it.
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, fileName())
            file.writeBytes(data)
            // The authority is the package name plus ".files" and has to match a FileProvider
            // declared for the app. getUriForFile throws for files outside that provider's paths,
            // and the catch reports this as a share failure.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".files", file)
            // The read grant lets the receiving app open the content Uri.
            val send = Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.backup_subject))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            act.startActivity(Intent.createChooser(send, act.getString(R.string.backup_share)))
        } catch (t: Throwable) {
            toast(act.getString(R.string.share_failed, t.message ?: ""))
        }
    }

    private fun fileName(): String {
        // A fixed locale keeps the date digits independent of device settings, giving names like
        // Clip-Panel-Backup-YYYY-MM-DD.clipbak.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(Date())
        return "Clip-Panel-Backup-$date.clipbak"
    }

    // --- Import -----------------------------------------------------------

    private val openLauncher: ActivityResultLauncher<Array<String>> = act.registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) askImportPassword(uri) }

    /**
     * The picker accepts any type, so Backup.read alone decides whether the chosen file is usable.
     */
    fun startImport() = openLauncher.launch(arrayOf("*/*"))

    private fun askImportPassword(uri: Uri) {
        val bytes = try {
            // The whole file is read into memory before the password dialog opens. A failed read,
            // including a null stream, shows read_failed and stops.
            act.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        } catch (t: Throwable) {
            toast(act.getString(R.string.read_failed)); return
        }
        val view = act.layoutInflater.inflate(R.layout.dialog_password, null)
        // The shared password layout is reused with its confirmation field hidden, since import
        // asks for only one password.
        view.findViewById<TextInputLayout>(R.id.pw2Box).visibility = View.GONE
        val pw = view.findViewById<TextInputEditText>(R.id.pw1)
        MaterialAlertDialogBuilder(act)
            .setTitle(R.string.pw_title)
            .setView(view)
            .setPositiveButton(R.string.decrypt) { _, _ ->
                val chars = (pw.text?.toString() ?: "").toCharArray()
                decrypt(bytes, chars)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun decrypt(bytes: ByteArray, pw: CharArray) {
        toast(act.getString(R.string.decrypting))
        Thread {
            // Like export, this runs on a worker thread and wipes the password chars afterwards.
            // Failures pass through errorText, so a BackupError shows its own message.
            val result = runCatching { Backup.read(bytes, pw) }
            pw.fill(' ')
            act.runOnUiThread {
                result.onSuccess { offerImport(it) }
                    .onFailure { toast(errorText(it)) }
            }
        }.start()
    }

    /**
     * Shows the counts of categories, groups and entries in d. Merge applies at once, while
     * Replace needs a second confirmation dialog.
     */
    fun offerImport(d: Store.Data) {
        val cats = act.getString(R.string.import_info, count(R.plurals.n_categories, d.categories.size), count(R.plurals.n_subcategories, d.groups.size), count(R.plurals.n_entries, d.entries.size))
        MaterialAlertDialogBuilder(act)
            .setTitle(R.string.import_how_title)
            .setMessage(cats)
            .setPositiveButton(R.string.merge) { _, _ -> applyImport(d, replace = false) }
            .setNeutralButton(R.string.replace) { _, _ ->
                MaterialAlertDialogBuilder(act)
                    .setMessage(R.string.replace_confirm)
                    .setPositiveButton(R.string.replace) { _, _ -> applyImport(d, replace = true) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun applyImport(d: Store.Data, replace: Boolean) {
        try {
            // importData returns the counts that were applied. Only the merge message also reports
            // r.skipped.
            val r = Store.importData(d, replace)
            val c = count(R.plurals.n_categories, r.categories)
            val s = count(R.plurals.n_subcategories, r.groups)
            val e = count(R.plurals.n_entries, r.entries)
            val msg = if (replace) {
                act.getString(R.string.import_replaced, c, s, e)
            } else {
                act.getString(R.string.import_merged, c, s, e, r.skipped)
            }
            MaterialAlertDialogBuilder(act).setTitle(R.string.import_done)
                .setMessage(msg).setPositiveButton(android.R.string.ok, null).show()
        } catch (t: Throwable) {
            // A failure from importData or from building the message ends in a toast, and no
            // result dialog appears.
            toast(errorText(t))
        }
    }
}
