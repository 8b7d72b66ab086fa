package de.brivoto.clippanel

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat

/** Keeps verification codes from notifications of the chosen group for a few minutes. */
class CodeListenerService : NotificationListenerService() {
    companion object {
        /** A run of 4 to 8 digits that is not part of a longer number. */
        private val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

        /** Whether the user granted this app notification access. */
        fun isEnabled(ctx: Context) =
            NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val prefs = Prefs(this)
        if (!prefs.codesEnabled) return
        val extras = sbn.notification.extras
        // A group chat names the group in its conversation title; a plain SMS in its title.
        val title = (extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?: extras.getCharSequence(Notification.EXTRA_TITLE))?.toString() ?: return
        if (!title.equals(prefs.codesGroup, ignoreCase = true)) return
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        val code = CODE.find(text)?.value ?: return
        Store.addCode(code, title, prefs.codesKeepMinutes)
    }
}
