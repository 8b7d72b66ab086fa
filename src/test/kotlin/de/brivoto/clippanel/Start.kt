package de.brivoto.clippanel

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric and prints what its screens show (README: the start command).
 * Not a test: it plays the host's part (TestApp registers the key store stand-in) and no more.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Telegram calls go to the Bot API stand-in on this machine, never to the real address.
        Telegram.apiBase = stubs.TelegramBotApi("1:start").url
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== Settings screen (MainActivity)")
        show(main.window.decorView)

        // The host's part: it binds the accessibility service and connects it.
        connectService()
        main.findViewById<CompoundButton>(R.id.swPanel).isChecked = true
        PanelService.open(main); idle()
        println("== Panel (over other apps)")
        overlays().forEach(::show)
    }

    /** Each visible text, switch state and slider value, in screen order; a list row a line. */
    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is RecyclerView) return v.children.forEach { println("  " + texts(it)) }
        when (v) {
            is CompoundButton -> println((if (v.isChecked) "[x] " else "[ ] ") + v.text)
            is TextView -> if (v.text.isNotBlank()) println(v.text)
            is Slider -> println("<slider ${v.value}>")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
