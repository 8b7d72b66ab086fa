package de.brivoto.clippanel

import android.app.Application
import android.os.Handler
import android.os.Looper

/** Initialises the store and arms auto-backup. */
open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Store.lockMinutes = Prefs(this).lockMinutes
        Telegram.schedule(this)

        // Automatic backups: recheck 30 s after the last change (debounced),
        // and 10 s after startup.
        val h = Handler(Looper.getMainLooper())
        val check = Runnable {
            Telegram.autoIfDue(this)
        }
        Store.addListener {
            h.removeCallbacks(check)
            h.postDelayed(check, 30_000)
        }
        h.postDelayed(check, 10_000)
    }
}
