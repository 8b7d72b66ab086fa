/*
 * Drives the floating panel and its trigger through Robolectric, with the accessibility service
 * connected before each test and destroyed after it. Each test sets up Store entries and Prefs,
 * opens the panel through PanelService, then acts on the newest overlay window. The helpers click
 * views, tap list rows and pick chips, calling idle after each action before the next assertion.
 * List content is compared as one joined text per row, so headers read like "▾ Allgemein 1" and
 * entries like "Gruß Hallo Welt".
 */
package de.brivoto.clippanel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.Configuration
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams as LP
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The panel over other apps, with the accessibility service connected as the host does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class PanelTest {
    /**
     * Connected anew in connect and destroyed in disconnect, so no service outlives a test.
     */
    private lateinit var svc: PasteAccessibilityService
    /**
     * A new Prefs on each read; the tests rely on values written through one instance being seen
     * by the panel and by later reads.
     */
    private val prefs get() = Prefs(app)
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)
    /**
     * Recomputed on every use, so its size is the number of overlays open at that moment; the
     * handle comes first and an opened panel last.
     */
    private val windows get() = overlays()
    /**
     * The first category, which the expected rows name "Allgemein".
     */
    private val general get() = Store.categories[0]

    @Before fun connect() {
        Store.lock() // the unlock time outlives a test
        svc = connectService()
    }

    @After fun disconnect() = svc.onDestroy()

    private fun open() { PanelService.open(app); idle() }
    /**
     * Looks only in the newest overlay, so with both handle and panel open it reaches the panel's
     * views.
     */
    private fun <T : View> find(id: Int): T = windows.last().findViewById(id)
    private fun click(id: Int) { find<View>(id).performClick(); idle() }
    /**
     * One string per child of the list view, in view order; headers, entries and the recent
     * section all appear as rows.
     */
    private fun rows() = find<ViewGroup>(R.id.list).children.map(::texts).toList()
    /**
     * Matches by substring, so the first row containing the text wins: tap("Allgemein") hits the
     * header, and once a recent section exists tap("Gruß") hits the recent row above the
     * category's own.
     */
    private fun tap(text: String) { find<ViewGroup>(R.id.list).children.first { text in texts(it) }.performClick(); idle() }
    /**
     * Unlike tap, the chip's whole text must equal the name.
     */
    private fun chip(name: String) { find<ViewGroup>(R.id.chips).children.first { texts(it) == name }.performClick(); idle() }
    /**
     * Null when nothing is on the clipboard, which is how the timed clear is checked.
     */
    private fun clip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))

    /** A finger goes down on [v], moves [dy] pixels down and lifts. */
    private fun swipe(v: View, dy: Float) {
        // Down at y 0, then move and up both at dy, all at x 0 with zero timestamps; with dy 0 the
        // finger never moves, which is used as a tap on the handle.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy))
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        idle()
    }

    @Test fun triggerOnlyWhenOnOpensHeadersAndEntries() {
        Store.addEntry(general.id, null, "Gruß", "Hallo Welt")
        assertEquals(0, windows.size)
        // No overlay exists until the trigger starts, and start adds only the handle.
        PanelService.start(app); idle()
        val handle = windows.single()
        swipe(handle, 100f)
        // A 100 px drag is expected to leave the stored handle position at 600.
        assertEquals(600, prefs.handleY)
        // Set before the handle is tapped, so the panel opens with them: transparency 40 gives
        // dimAmount 0.4 and size 2 a width of nine tenths of the screen.
        prefs.transparency = 40; prefs.panelSize = 2
        swipe(handle, 0f)
        // Headers start expanded (▾) with their entry count, the locked category carries 🔒, and no
        // Zuletzt header appears before anything was tapped.
        assertEquals(listOf("▾ Allgemein 1", "Gruß Hallo Welt", "▾ 🔒 Ausweise 0", "▾ Adressen 0"), rows())
        val lp = windows.last().layoutParams as LP
        assertEquals(0.4f, lp.dimAmount)
        // Worked: the display width in pixels times 0.9, truncated to Int.
        assertEquals((svc.resources.displayMetrics.widthPixels * 0.9f).toInt(), lp.width)
        // Blur behind is expected without the test turning it on.
        assertTrue(lp.flags and LP.FLAG_BLUR_BEHIND != 0)
        // The settings screen's mode change closes the panel and brings the trigger back as a bubble.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.rbBubble).performClick()
        idle()
        // The single remaining window is the bubble, anchored at the top left, so the panel has
        // closed.
        assertEquals(Gravity.TOP or Gravity.LEFT, (windows.single().layoutParams as LP).gravity)
        PanelService.stop(app)
        assertEquals(0, windows.size)
    }

    @Test fun searchChipAndHeaderNarrowTheList() {
        Store.addEntry(general.id, null, "Bank", "Konto eins")
        Store.addEntry(Store.categories[2].id, null, "Oma", "Gartenweg 1")
        open()
        val search = find<EditText>(R.id.search)
        // Search ignores case and, while active, lists flat rows led by the category name with no
        // headers.
        search.setText("garten"); idle()
        assertEquals(listOf("Adressen Oma Gartenweg 1"), rows())
        search.setText("nichts"); idle()
        // When no row matches, the empty view is shown.
        assertTrue(find<View>(R.id.empty).isShown)
        search.setText(""); chip("Allgemein")
        // With a category chip only its entries show, without header or category name.
        assertEquals(listOf("Bank Konto eins"), rows())
        chip("Alle"); tap("Allgemein")
        // Tapping a header collapses it to ▸ and hides its entries while its count stays 1.
        assertEquals(listOf("▸ Allgemein 1", "▾ 🔒 Ausweise 0", "▾ Adressen 1", "Oma Gartenweg 1"), rows())
    }

    @Test fun tapCopiesTextOrCodeIntoRecentAndClearsLater() {
        Store.addEntry(general.id, null, "Gruß", "Hallo Welt")
        // totp is non-null for a code entry; its spec computes the expected code.
        val spec = Store.addEntry(general.id, null, "Mail", "JBSWY3DPEHPK3PXP", kind = "totp").totp!!
        prefs.clearSeconds = 30
        open()
        tap("Hallo Welt")
        assertEquals("Hallo Welt", clip())
        assertEquals(str(R.string.copied), toast())
        // The copied entry heads a new recent section, prefixed with its category.
        assertEquals(listOf("▾ Zuletzt 1", "Allgemein Gruß Hallo Welt"), rows().take(2))
        val code = Totp.code(spec)
        tap("Mail")
        // The code is read before and after the tap, so a period boundary passing in between still
        // matches one of them.
        assertTrue(clip() in setOf(code, Totp.code(spec)))
        later(Duration.ofSeconds(30))
        // With clearSeconds 30, the clipboard is empty once 30 s have passed.
        assertNull(clip())
        // Paste with no focused field in another app: the panel closes, the text stays copied.
        prefs.tapPaste = true
        // Matches the recent row first, whose text is Hallo Welt.
        tap("Gruß")
        assertEquals(str(R.string.paste_impossible), toast())
        assertEquals(0, windows.size)
        assertEquals("Hallo Welt", clip())
    }

    @Test fun grabTakesTheClipboardIntoThePanel() {
        open()
        click(R.id.btnGrab)
        assertEquals(str(R.string.clipboard_empty), toast())
        copy("Neu"); click(R.id.btnGrab)
        // With the chip on Alle the grabbed text goes to the first category.
        assertEquals(str(R.string.taken_into, "Allgemein"), toast())
        click(R.id.btnGrab)
        assertEquals(str(R.string.already_in_panel), toast())
        copy("Anders"); chip("Adressen"); click(R.id.btnGrab)
        // With the Adressen chip chosen, grab files the text there and the filtered list shows
        // only it.
        assertEquals(listOf("Anders"), rows())
        // Store.entries holds the newer entry first.
        assertEquals(listOf("Anders Adressen", "Neu Allgemein"), Store.entries.map { "${it.text} ${Store.categoryOf(it)?.name}" })
        // The chosen category is deleted: its chip falls back to "Alle", also after reopening.
        Store.deleteCategory(Store.categories[2]); open()
        assertEquals("Alle", texts(find<ViewGroup>(R.id.chips).children.single { (it as Chip).isChecked }))
        // Adressen and its entry are gone; Neu still sits under Allgemein.
        assertEquals(listOf("▾ Allgemein 1", "Neu", "▾ 🔒 Ausweise 0"), rows())
    }

    /** On a phone 360 dp wide, at each panel size: every button shows its whole label in the theme's colour. */
    @Test @Config(qualifiers = "w360dp-h640dp") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun buttonsReadableAtEachSize() {
        for (size in 0..2) {
            prefs.panelSize = size; open()
            // The overlay is measured and laid out by hand at its layout params' exact size, so
            // button widths and line breaks below are real; NATIVE graphics gives the text real
            // metrics.
            windows.last().run {
                fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
                measure(exactly(layoutParams.width), exactly(layoutParams.height)); layout(0, 0, measuredWidth, measuredHeight)
            }
            for (id in listOf(R.id.btnClose, R.id.btnGrab, R.id.btnLock, R.id.btnSettings)) {
                val b = find<TextView>(id)
                // At most two lines, broken only between words.
                val whole = b.width > 0 && b.lineCount in 1..2 && (0 until b.lineCount - 1).all { b.text[b.layout.getLineEnd(it) - 1] == ' ' }
                assertTrue("size $size: ${b.text}", whole)
                // The text colour must equal colorPrimary resolved from the button's own theme.
                assertEquals(MaterialColors.getColor(b, androidx.appcompat.R.attr.colorPrimary), b.currentTextColor)
            }
        }
    }

    @Test fun lockedEntriesMaskedUntilUnlockActivityUnlocks() {
        Store.addEntry(Store.categories[1].id, null, "Pass", "L01X00T47")
        Store.unlock(); open()
        // Store was unlocked for the open; the lock button locks it again.
        click(R.id.btnLock)
        // A locked entry shows its title, bullets and 🔒 instead of its text.
        assertTrue("Pass •••••••• 🔒" in rows())
        tap("Pass")
        // The panel makes way for the credential prompt.
        assertEquals(0, windows.size)
        // The started intent is kept to launch the prompt twice below.
        val unlock = shadowOf(app).nextStartedActivity
        assertEquals(UnlockActivity::class.java.name, unlock.component?.className)
        open(); chip("🔒 Ausweise")
        // Opening the locked category shows the locked box in place of the list.
        assertTrue(find<View>(R.id.lockedBox).isShown)
        assertFalse(find<View>(R.id.list).isShown)
        // With a screen lock the prompt shows; turning the device keeps the screen it answers to.
        val prompt = Robolectric.buildActivity(UnlockActivity::class.java, unlock).setup()
        val shown = prompt.get()
        // assertSame: the rotation is handled without recreating the activity.
        assertSame(shown, prompt.configurationChange(Configuration(shown.resources.configuration)
            .apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).get())
        // No credential enrolled: Auth's own fallback lets the unlock through.
        noScreenLock()
        // Launched again with the same intent, the prompt unlocks and the chosen category lists
        // the plain text.
        Robolectric.buildActivity(UnlockActivity::class.java, unlock).setup(); idle()
        assertFalse(find<View>(R.id.lockedBox).isShown)
        assertEquals(listOf("Pass L01X00T47"), rows())
    }
}
