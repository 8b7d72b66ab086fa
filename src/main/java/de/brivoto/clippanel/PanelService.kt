package de.brivoto.clippanel

import android.content.Context

/**
 * The panel's switch: the overlay itself lives in the accessibility service's [PanelController];
 * without a connected service these calls only keep the setting.
 */
object PanelService {
    private val controller get() = PasteAccessibilityService.instance?.controller

    fun start(ctx: Context) {
        Prefs(ctx).panelEnabled = true
        controller?.start()
    }

    fun stop(ctx: Context) {
        Prefs(ctx).panelEnabled = false
        controller?.stop()
    }

    /** Shows changed mode, side or recent settings. */
    fun refresh(ctx: Context) {
        controller?.apply { stop(); start() }
    }

    fun open(ctx: Context) {
        controller?.open()
    }
}
