package de.brivoto.clippanel

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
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
    }

    /** Each visible text, switch state and slider value, in screen order. */
    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is CompoundButton -> println((if (v.isChecked) "[x] " else "[ ] ") + v.text)
            is TextView -> if (v.text.isNotBlank()) println(v.text)
            is Slider -> println("<slider ${v.value}>")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
