package de.brivoto.clippanel

import android.content.Context
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat

/** Keeps verification codes from notifications of the chosen group for a few minutes. */
class CodeListenerService : NotificationListenerService() {
    companion object {
        /** Whether the user granted this app notification access. */
        fun isEnabled(ctx: Context) =
            NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
    }
}
