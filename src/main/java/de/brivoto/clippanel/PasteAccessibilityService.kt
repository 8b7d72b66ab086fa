/*
 * Runs as an accessibility service that owns a PanelController while it is connected and pastes
 * the clipboard into another app's focused editable field. On connect it publishes itself through
 * the static instance and starts the controller; unbind or destroy tears both down, and a
 * configuration change restarts the controller. Pasting checks the active window first, then every
 * listed window, skipping this app's own package each time.
 */
package de.brivoto.clippanel

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class PasteAccessibilityService : AccessibilityService() {

    companion object {
        /**
         * Volatile so that a read of instance from another thread sees the value set on connect or
         * cleared in shutdown.
         */
        @Volatile
        var instance: PasteAccessibilityService? = null
    }

    var controller: PanelController? = null
        private set

    override fun onServiceConnected() {
        instance = this
        controller = PanelController(this).also { it.start() }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        shutdown(); return super.onUnbind(intent)
    }

    override fun onDestroy() {
        shutdown(); super.onDestroy()
    }

    /**
     * Can run twice, once from onUnbind and again from onDestroy; the null-safe call makes the
     * second run a no-op.
     */
    private fun shutdown() {
        controller?.destroy(); controller = null; instance = null
    }

    // Rotation/Config-Wechsel: Ansicht an neue Größe anpassen
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Stopping and then starting again rebuilds the controller's views for the new
        // configuration.
        controller?.apply { stop(); start() }
    }

    /** Paste into the focused input of the current foreground window. */
    fun pasteIntoFocused(): Boolean {
        val target = findFocusedInput() ?: return false
        // Returns false when the node rejects the paste action, just as when no field is found.
        return target.performAction(AccessibilityNodeInfo.ACTION_PASTE)
    }

    private fun findFocusedInput(): AccessibilityNodeInfo? {
        val app = rootInActiveWindow
        // Windows of this package are skipped here and in the loop, so a field in this app's own
        // views is never chosen.
        if (app != null && app.packageName != packageName) {
            val f = app.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
            if (f != null && f.isEditable) return f
        }
        for (w in windows) {
            val root = w.root ?: continue
            if (root.packageName == packageName) continue
            val f = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
            if (f != null && f.isEditable) return f
        }
        return null
    }
}
