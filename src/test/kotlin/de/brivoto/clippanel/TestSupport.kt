package de.brivoto.clippanel

import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import androidx.core.view.children
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** Small helpers the tests share. */
val app: App get() = RuntimeEnvironment.getApplication() as App

/** Runs what the main looper has queued (listeners, posts, dialogs). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the main looper's clock on by [d], running what falls due. */
fun later(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

/** The dialog shown last (MaterialAlertDialogBuilder builds androidx AlertDialogs). */
fun dialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Presses a button of the latest dialog, e.g. DialogInterface.BUTTON_POSITIVE. */
fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    dialog().getButton(which).performClick(); idle()
}

/** Picks item [i] of the latest list dialog. */
fun pick(i: Int) {
    dialog().listView.performItemClick(null, i, i.toLong()); idle()
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun str(res: Int, vararg args: Any): String = app.getString(res, *args)

/** Runs the main looper until [done] holds, for work that another thread hands back. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10); idle()
    }
}

/** The shown texts below [v], joined by spaces: a panel row reads e.g. "▾ Allgemein 2". */
fun texts(v: View): String = when {
    !v.isShown -> ""
    v is TextView -> v.text.toString()
    v is ViewGroup -> v.children.map(::texts).filter { it.isNotEmpty() }.joinToString(" ")
    else -> ""
}

/** The accessibility overlays shown (the panel's trigger, the panel), in the order they came. */
fun overlays(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }

/** The device has no screen lock or biometric: Auth takes its own fallback and lets the action through. */
fun noScreenLock() =
    Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

/** The host's part: binds the accessibility service and connects it. */
fun connectService(): PasteAccessibilityService = Robolectric.setupService(PasteAccessibilityService::class.java)
    .also { ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected") }
