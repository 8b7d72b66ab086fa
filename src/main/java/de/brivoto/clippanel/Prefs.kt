/*
 * Wraps the private SharedPreferences file "settings" in typed properties. Each getter reads again
 * on every access and falls back to its default, so the object keeps no cached state. Each setter
 * writes asynchronously through apply(). Separately, a string set under "collapsed" records which
 * keys are collapsed. toggleCollapsed flips a key's membership and isCollapsed reads it.
 */
package de.brivoto.clippanel

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The !! holds because a non-null default is passed, so getString returns either the stored
     * string or "edge".
     */
    var mode: String
        get() = p.getString("mode", "edge")!!
        set(v) = p.edit().putString("mode", v).apply()

    var side: String
        get() = p.getString("side", "right")!!
        set(v) = p.edit().putString("side", v).apply()

    var tapPaste: Boolean
        get() = p.getBoolean("tapPaste", false)
        set(v) = p.edit().putBoolean("tapPaste", v).apply()

    /**
     * Plain integer with a default of 500; the getter applies no clamping, so any stored value
     * comes back unchanged.
     */
    var handleY: Int
        get() = p.getInt("handleY", 500)
        set(v) = p.edit().putInt("handleY", v).apply()

    var bubbleX: Int
        get() = p.getInt("bubbleX", 0)
        set(v) = p.edit().putInt("bubbleX", v).apply()

    var bubbleY: Int
        get() = p.getInt("bubbleY", 600)
        set(v) = p.edit().putInt("bubbleY", v).apply()

    var lockMinutes: Int
        get() = p.getInt("lockMinutes", 5)
        set(v) = p.edit().putInt("lockMinutes", v).apply()

    var autostart: Boolean
        get() = p.getBoolean("autostart", true)
        set(v) = p.edit().putBoolean("autostart", v).apply()

    var panelEnabled: Boolean
        get() = p.getBoolean("panelEnabled", false)
        set(v) = p.edit().putBoolean("panelEnabled", v).apply()

    var showRecent: Boolean
        get() = p.getBoolean("showRecent", true)
        set(v) = p.edit().putBoolean("showRecent", v).apply()

    /**
     * No range check is applied on write, so keeping the value within 0 … 60 is up to callers.
     */
    var transparency: Int                      // Abdunklung hinter dem Panel in %, 0 … 60
        get() = p.getInt("transparency", 5)
        set(v) = p.edit().putInt("transparency", v).apply()

    /**
     * Values outside 0 … 2 are stored and returned as they are.
     */
    var panelSize: Int                         // 0=klein, 1=mittel, 2=groß
        get() = p.getInt("panelSize", 1)
        set(v) = p.edit().putInt("panelSize", v).apply()

    var blur: Boolean
        get() = p.getBoolean("blur", true)
        set(v) = p.edit().putBoolean("blur", v).apply()

    var launcherAccess: Boolean
        get() = p.getBoolean("launcherAccess", true)
        set(v) = p.edit().putBoolean("launcherAccess", v).apply()

    var haptic: Boolean
        get() = p.getBoolean("haptic", true)
        set(v) = p.edit().putBoolean("haptic", v).apply()

    var recentCount: Int                     // Anzahl der zuletzt verwendeten Einträge
        get() = p.getInt("recentCount", 5)
        set(v) = p.edit().putInt("recentCount", v).apply()

    var clearSeconds: Int                    // nach x Sekunden wird die Zwischenablage gelöscht (0 = nie)
        get() = p.getInt("clearSeconds", 60)
        set(v) = p.edit().putInt("clearSeconds", v).apply()

    // Verifizierungscode-Erkennung
    var codesEnabled: Boolean
        get() = p.getBoolean("codesEnabled", true)
        set(v) = p.edit().putBoolean("codesEnabled", v).apply()

    var codesGroup: String                 // SMS-Gruppe, deren Nachrichten als Code erkannt werden
        get() = p.getString("codesGroup", "DieMustersSMS")!!
        set(v) = p.edit().putString("codesGroup", v).apply()

    var codesKeepMinutes: Int              // Code-Eintrag nach x Minuten aus der Liste entfernen
        get() = p.getInt("codesKeepMinutes", 10)
        set(v) = p.edit().putInt("codesKeepMinutes", v).apply()

    /**
     * A missing set reads as empty, so every key counts as expanded until it is toggled once.
     */
    fun isCollapsed(key: String): Boolean =
        p.getStringSet("collapsed", emptySet())!!.contains(key)

    fun toggleCollapsed(key: String) {
        // The stored set is copied before it is changed, because the instance returned by
        // getStringSet must not be modified in place.
        val s = p.getStringSet("collapsed", emptySet())!!.toMutableSet()
        // remove returns false when the key is absent, and then it is added. For example, {"a"}
        // toggled with "a" becomes {}, and toggled with "b" becomes {"a","b"}.
        if (!s.remove(key)) s.add(key)
        // Writing the new copy, not the old instance, makes the editor see a changed set and
        // persist it.
        p.edit().putStringSet("collapsed", s).apply()
    }
}
