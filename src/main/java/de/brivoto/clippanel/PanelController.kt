package de.brivoto.clippanel

/** The panel over other apps: its trigger and the panel itself, as accessibility overlays. */
class PanelController(private val service: PasteAccessibilityService) {
    fun start() {}
    fun stop() {}
    fun open() {}
    fun destroy() {}
}
