package de.brivoto.clippanel

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The Telegram connection in the settings screen: word by word what is going on — connecting, searching
 * for an older backup, creating or restoring. Everything fallible reports back where the trouble is (token,
 * group, encryption password).
 */
class TelegramUi(private val act: AppCompatActivity, private val backup: BackupUi,
                 private val refresh: () -> Unit) {

    private fun msg(title: Int, text: String) {
        // No alert dialog on a finishing activity.
        if (act.isFinishing) return
        MaterialAlertDialogBuilder(act).setTitle(title).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun date(t: Long) =
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
            .format(java.util.Date(t))

    /** The device credential comes first while sensitive categories are locked. */
    private fun guarded(go: () -> Unit) {
        // The unlock and the action run only after the prompt succeeds; with nothing sensitive
        // stored, or already unlocked, the action runs at once.
        if (Store.hasSensitive() && !Store.isUnlocked()) Auth.prompt(act, { Store.unlock(); go() })
        else go()
    }

    /** Setup: paste the bot token → find the group → (if present older backup) restore → set encryption password. */
    fun startSetup() = guarded { askToken() }

    private fun askToken() {
        val til = TextInputLayout(act).apply {
            hint = act.getString(R.string.tg_token_hint)
            val et = TextInputEditText(context).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                maxLines = 1
                setText(Telegram.token(act))
            }
            addView(et)
        }
        val box = android.widget.FrameLayout(act).apply {
            val p = (24 * act.resources.displayMetrics.density).toInt(); setPadding(p, p / 3, p, 0)
            addView(til)
        }
        val dialog = MaterialAlertDialogBuilder(act).setTitle(R.string.tg_setup_title)
            .setMessage(R.string.tg_setup_text).setView(box)
            .setPositiveButton(R.string.next, null)
            .setNegativeButton(R.string.cancel, null).show()
        // The listener is replaced after show(), so invalid input leaves the dialog open; the
        // builder's own click handler would always dismiss it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { v ->
            val token = til.editText?.text?.toString()?.trim() ?: ""
            // Expected form: digits, a colon, then at least 20 characters from letters, digits,
            // '_' and '-'.
            if (!Regex("""^\d+:[A-Za-z0-9_-]{20,}$""").matches(token)) {
                til.error = act.getString(R.string.tg_err_token); return@setOnClickListener
            }
            // The button stays disabled until the lookup answers, so repeated taps start no
            // parallel lookups.
            til.error = null; v.isEnabled = false
            Telegram.findChatAsync(act, token) { chat, err ->
                v.isEnabled = true
                // A failed lookup shows its message on the field and keeps the dialog open for
                // another try.
                if (chat == null) { til.error = err; return@findChatAsync }
                dialog.dismiss()
                lookForOld(token, chat)
            }
        }
    }

    /** A backup already sitting in the group comes first — maybe it is just about putting the backup back. */
    private fun lookForOld(token: String, chat: Pair<String, String>) {
        // The fetch error is ignored here: any failure counts as "no backup found".
        Telegram.fetchAsync(act, token, chat.first) { found, _ ->
            // Without a found backup (errors included) go straight on to a new encryption password.
            if (found == null) { askPassword(token, chat); return@fetchAsync }
            MaterialAlertDialogBuilder(act).setTitle(R.string.tg_found_title)
                .setMessage(act.getString(R.string.tg_found_text, chat.second, date(found.time)))
                .setPositiveButton(R.string.tg_restore) { _, _ ->
                    // the password that opens the backup becomes the encryption password
                    askRestorePassword(found, null) { pw -> Telegram.setup(act, token, chat.first, chat.second, pw); refresh() }
                }
                .setNegativeButton(R.string.tg_skip) { _, _ -> askPassword(token, chat) }
                .show()
        }
    }

    private fun askPassword(token: String, chat: Pair<String, String>) {
        val v = act.layoutInflater.inflate(R.layout.dialog_password, null)
        val pw1 = v.findViewById<TextInputEditText>(R.id.pw1)
        val pw2 = v.findViewById<TextInputEditText>(R.id.pw2)
        val dialog = MaterialAlertDialogBuilder(act).setTitle(R.string.tg_pw_title)
            .setMessage(act.getString(R.string.tg_pw_text, chat.second)).setView(v)
            .setPositiveButton(R.string.tg_now, null)
            .setNegativeButton(R.string.cancel, null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val a = pw1.text?.toString() ?: ""; val b = pw2.text?.toString() ?: ""
            // Length is checked before the match, so a short password is reported on the first
            // field.
            if (a.length < 8) { pw1.error = act.getString(R.string.pw_min); return@setOnClickListener }
            if (a != b) { pw2.error = act.getString(R.string.pw_mismatch); return@setOnClickListener }
            dialog.dismiss()
            // The setup is stored before the first send, so sendNow works with the new settings.
            Telegram.setup(act, token, chat.first, chat.second, a)
            refresh()
            sendNow()
        }
    }

    /** Send a backup right away, with feedback on the outcome. */
    fun sendNow() {
        refresh()
        Telegram.sendNow(act) { error ->
            refresh()
            if (error == null) msg(R.string.tg_title, act.getString(R.string.tg_sent, Telegram.chatName(act)))
            else msg(R.string.tg_failed_title, error)
        }
        refresh()  // immediately shows the sending state
    }

    /** Find and read the backup in the group, then offer it for putting back. */
    fun startRestore() = guarded {
        val token = Telegram.token(act); val chat = Telegram.chat(act)
        Telegram.fetchAsync(act, token, chat) { found, err ->
            if (err != null) { msg(R.string.tg_failed_title, err); return@fetchAsync }
            if (found == null) { msg(R.string.tg_title, act.getString(R.string.tg_none)); return@fetchAsync }
            // a saved password is tried without asking
            val saved = Telegram.password(act)
            // An empty saved password counts as none and leads to the prompt; the empty callback
            // leaves the setup unchanged.
            askRestorePassword(found, saved.ifEmpty { null }) { }
        }
    }

    private fun askRestorePassword(found: Telegram.Found, known: String?, onPw: (String) -> Unit) {
        // A known password is tried without a dialog; if it is wrong, the retry passes null, so
        // the prompt follows.
        if (known != null) { decrypt(found, known, onPw); return }
        val v = act.layoutInflater.inflate(R.layout.dialog_password, null)
        // Only one field is needed to open a backup, so the confirmation field is hidden.
        v.findViewById<TextInputLayout>(R.id.pw2Box).visibility = android.view.View.GONE
        val pw1 = v.findViewById<TextInputEditText>(R.id.pw1)
        MaterialAlertDialogBuilder(act).setTitle(R.string.pw_title)
            .setMessage(act.getString(R.string.tg_backup_from, date(found.time))).setView(v)
            .setPositiveButton(R.string.decrypt) { _, _ ->
                val pw = pw1.text?.toString() ?: ""
                decrypt(found, pw, onPw)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun decrypt(found: Telegram.Found, pw: String, onPw: (String) -> Unit) {
        // Decryption runs off the UI thread, and its result is posted back to it.
        Thread {
            val chars = pw.toCharArray()
            val res = runCatching { Backup.read(found.data, chars) }
            // The char copy is overwritten whatever the outcome, since runCatching also catches
            // the failure.
            chars.fill(' ')
            act.runOnUiThread {
                // no prompt and no alert dialog on a finishing activity
                if (act.isFinishing) return@runOnUiThread
                // onPw runs before the import offer, so setup is stored even if the import is
                // declined.
                res.onSuccess { data -> onPw(pw); backup.offerImport(data) }
                   .onFailure { e ->
                        // a wrong password asks again
                        if (e is Backup.WrongPassword) askRestorePassword(found, null, onPw)
                        else msg(R.string.tg_failed_title, Telegram.errorText(act, e))
                   }
            }
        }.start()
    }

    fun remove() {
        // Clearing the connection needs a confirmation first.
        MaterialAlertDialogBuilder(act).setMessage(R.string.tg_remove_confirm)
            .setPositiveButton(R.string.tg_remove) { _, _ -> Telegram.clear(act); refresh() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    fun status(): String {
        if (!Telegram.ready(act)) return act.getString(R.string.tg_not_set_up)
        val sb = StringBuilder(act.getString(R.string.tg_status_chat, Telegram.chatName(act)))
        if (Telegram.running) sb.append("\n").append(act.getString(R.string.tg_sending))
        val last = Telegram.last(act)
        // A last value of 0 or less means nothing was sent yet and shows a dash.
        sb.append("\n").append(act.getString(R.string.tg_status_last, if (last > 0) date(last) else "–"))
        val next = Telegram.next(act)
        // The next time appears only when one is scheduled, that is when it is above 0.
        if (next > 0) sb.append("\n").append(act.getString(R.string.tg_status_next, date(next)))
        Telegram.lastError(act)?.let { sb.append("\n⚠ ").append(it) }
        return sb.toString()
    }
}
