/*
 * Checks the settings screen, MainActivity: every control shows what is stored in Prefs, and a
 * click or edit writes back at once. A second test changes system settings and package visibility
 * in Robolectric, then pauses and resumes the activity. That makes it read the system state again
 * and moves the guide on a step: support link, guide dialog, Play Store, app info, accessibility
 * settings, and a repeated prompt.
 */
package de.brivoto.clippanel

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/**
 * Namespace for reading android:name from the compiled manifest.
 */
private const val ANDROID = "http://schemas.android.com/apk/res/android"

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Every option shows the saved value, and a change is saved. */
    @Test
    fun optionsShowAndSaveTheirValues() {
        val p = Prefs(app)
        // Every value differs from what the clicks below choose, so each click's effect shows.
        p.mode = "bubble"; p.recentCount = 3; p.panelSize = 2; p.clearSeconds = 0; p.codesKeepMinutes = 30
        p.lockMinutes = 15; p.tapPaste = true; p.haptic = false; p.blur = false; p.showRecent = false
        p.codesEnabled = false; p.codesGroup = "Bank"; p.transparency = 37
        val a = start()
        fun checked(rg: Int) = a.findViewById<RadioGroup>(rg).checkedRadioButtonId
        assertEquals(R.id.rbBubble, checked(R.id.rgMode))
        // Bubble mode hides the side choice, and showRecent off hides the recent count.
        assertEquals(View.GONE, a.findViewById<View>(R.id.rgSide).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.rgRecent).visibility)
        assertEquals(listOf(R.id.rbRecent3, R.id.rbSizeL, R.id.rbClear0, R.id.rbKeep30, R.id.rbLock15, R.id.rbPaste),
            listOf(R.id.rgRecent, R.id.rgSize, R.id.rgClear, R.id.rgCodesKeep, R.id.rgLock, R.id.rgTap).map(::checked))
        // swPanel is expected off although panelEnabled is not set here.
        for (sw in listOf(R.id.swHaptic, R.id.swBlur, R.id.swRecent, R.id.swCodes, R.id.swPanel))
            assertFalse(a.findViewById<CompoundButton>(sw).isChecked)
        assertEquals("Bank", a.findViewById<TextView>(R.id.etCodesGroup).text.toString())
        // The stored 37 is expected to show as 35 on the slider.
        assertEquals(35f, a.findViewById<Slider>(R.id.slTransparency).value)

        // Each radio button selects its value; each switch, off until now, turns on.
        for (id in listOf(R.id.rbEdge, R.id.rbLeft, R.id.rbRecent10, R.id.rbSizeS, R.id.rbClear120, R.id.rbKeep5,
                R.id.rbLock1, R.id.rbCopy, R.id.swHaptic, R.id.swBlur, R.id.swRecent, R.id.swCodes, R.id.swPanel))
            a.findViewById<View>(id).performClick()
        // Leading and trailing spaces are dropped on save.
        a.findViewById<TextView>(R.id.etCodesGroup).text = "  Familie "
        assertEquals(listOf("edge", "left", 10, 0, 120, 5, 1, false), listOf(p.mode, p.side, p.recentCount,
            p.panelSize, p.clearSeconds, p.codesKeepMinutes, p.lockMinutes, p.tapPaste))
        // The lock time reaches Store at once, not only Prefs.
        assertEquals(1, Store.lockMinutes)
        assertTrue(p.haptic && p.blur && p.showRecent && p.codesEnabled && p.panelEnabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rgRecent).visibility)
        assertEquals("Familie", p.codesGroup)

        // a tap at the slider's end, as a finger lifts there
        a.window.decorView.apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        val s = a.findViewById<Slider>(R.id.slTransparency)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up at x width minus one, the track's right end, stamped with the current
            // time.
            s.dispatchTouchEvent(MotionEvent.obtain(t, t, action, s.width - 1f, s.height / 2f, 0))
        // A tap at the right end is expected to store 60.
        assertEquals(60, p.transparency)
    }

    /** Status lines follow the system settings; guide and support links. */
    @Test
    fun statusLinesGuideAndSupport() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // Both start off on a fresh device.
        assertEquals(str(R.string.a11y_off), a.findViewById<TextView>(R.id.stA11y).text)
        assertEquals(str(R.string.codes_access_off), a.findViewById<TextView>(R.id.stCodes).text)
        val cr = app.contentResolver
        // Another service stands first in the colon-separated list, so ours must be found among
        // several; it is written in short form, the listener in full form.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/.X:" + ComponentName(app, PasteAccessibilityService::class.java).flattenToShortString())
        Settings.Secure.putString(cr, "enabled_notification_listeners",
            ComponentName(app, CodeListenerService::class.java).flattenToString())
        // Pause and resume make the screen read the settings again.
        c.pause().resume()
        assertEquals(str(R.string.a11y_on), a.findViewById<TextView>(R.id.stA11y).text)
        assertEquals(View.GONE, a.findViewById<Button>(R.id.btnA11y).visibility)
        assertEquals(str(R.string.codes_access_on), a.findViewById<TextView>(R.id.stCodes).text)
        assertEquals(View.GONE, a.findViewById<Button>(R.id.btnCodesAccess).visibility)

        // nothing on this device opens a link or Play Protect; the guide falls back to the Play Store
        shadowOf(app).checkActivities(true)
        // A launcher activity in the store's package is the only thing here that can be started.
        val store = ComponentName("com.android.vending", "Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Support finds no browser and says so.
        a.findViewById<Button>(R.id.btnSupport).performClick()
        assertEquals(str(R.string.no_browser), toast())
        a.findViewById<Button>(R.id.btnGuide).performClick(); idle()
        // Confirming the guide finds no Play Protect screen, so it falls back to the Play Store
        // path toast and starts the store.
        assertEquals(str(R.string.guide_text), dialogMessage())
        press()
        assertEquals(str(R.string.play_store_path), toast())
        assertEquals(store, shadowOf(a).nextStartedActivity.component)
        // On a device the Play Store is visible only when the manifest's <queries> names it.
        val m = app.assets.openXmlResourceParser("AndroidManifest.xml")
        // Walks every tag of the manifest and collects the name of each <package>, which must be
        // exactly the store's.
        val packages = generateSequence { m.next().takeIf { it != XmlPullParser.END_DOCUMENT } }
            .filter { it == XmlPullParser.START_TAG && m.name == "package" }.map { m.getAttributeValue(ANDROID, "name") }
        assertEquals(listOf(store.packageName), packages.toList())
        // Intents no longer need a matching activity for the rest of the flow.
        shadowOf(app).checkActivities(false)
        c.pause().resume()   // back from Play Protect: app info next
        assertEquals(str(R.string.restricted_hint), toast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        c.pause().resume()   // back from app info
        // Back from app info, the almost-done dialog leads on to accessibility settings.
        assertEquals(str(R.string.almost_done_text), dialogMessage())
        press()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        c.pause().resume()
        // Another return brings the Play Protect prompt again, dismissed with its negative button.
        assertEquals(str(R.string.pp_again_text), dialogMessage())
        press(DialogInterface.BUTTON_NEGATIVE)
    }
}
