package de.brivoto.clippanel

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.RECEIVE_BOOT_COMPLETED
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import stubs.TelegramBotApi

/** The Telegram setup and the automatic backups against the Bot API stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class TelegramTest {
    private val token = "123456:" + "a".repeat(35)
    private val chat = -1001L
    private val pw = "geheim123"
    private val bot = TelegramBotApi(token)

    @Before fun point() { Telegram.apiBase = bot.url }
    @After fun stop() = bot.stop()

    /** Does [act] and waits for the dialog it leads to. */
    private fun next(act: () -> Unit) {
        val d = ShadowDialog.getLatestDialog()
        act()
        waitFor { ShadowDialog.getLatestDialog() !== d }
    }

    /** Telegram's clock is the real one: its stored times move back as if [d] had passed. */
    private fun passed(d: Duration) {
        val p = app.getSharedPreferences("telegram", 0)
        p.edit().putLong("last", Telegram.last(app) - d.toMillis()).putLong("errorTime", p.getLong("errorTime", 0) - d.toMillis()).commit()
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.stTelegram).text.toString()
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun button() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).text.toString()
    private fun type(id: Int, s: String) = dialog().findViewById<EditText>(id)!!.setText(s)

    /** The token field of the setup dialog. */
    private fun tokenField(v: View = dialog().window!!.decorView): TextInputLayout? = v as? TextInputLayout
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { tokenField(g.getChildAt(it)) } }

    @Test
    fun setupSendRestoreRemove() {
        Store.addEntry(Store.categories[0].id, null, "IBAN", "DE00 1234")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(str(R.string.tg_not_set_up), main.status())
        assertTrue(!main.shows(R.id.btnTgNow) && !main.shows(R.id.btnTgRestore))
        assertTrue(main.findViewById<RadioButton>(R.id.rbTgDay).isChecked)

        // Setup: a malformed token, then a bot nobody wrote to yet, then the group is found
        // No credential enrolled: Auth's own fallback lets the setup through.
        noScreenLock()
        main.click(R.id.btnTgSetup)
        val field = tokenField()!!
        field.editText!!.setText("123:abc"); press()
        assertEquals(str(R.string.tg_err_token), field.error)
        field.editText!!.setText(token); press()
        waitFor { field.error != null }
        assertEquals(str(R.string.tg_err_no_chat), field.error)
        bot.post(chat, "Familie", "Hallo Bot")
        next { press() }
        assertEquals(str(R.string.tg_pw_text, "Familie"), dialogMessage())
        type(R.id.pw1, pw); type(R.id.pw2, pw)
        next { press() }
        assertEquals(str(R.string.tg_sent, "Familie"), dialogMessage())
        val first = bot.pinned(chat)!!.getLong("message_id")
        assertTrue(main.status().startsWith(str(R.string.tg_status_chat, "Familie")))
        assertTrue(main.status(), !main.status().contains(str(R.string.tg_status_last, "–")))
        assertTrue(main.shows(R.id.btnTgNow) && main.shows(R.id.btnTgRestore) && main.shows(R.id.btnTgRemove))

        // Send now: a newer backup is pinned
        next { main.click(R.id.btnTgNow) }
        assertEquals(str(R.string.tg_sent, "Familie"), dialogMessage())
        assertTrue(bot.pinned(chat)!!.getLong("message_id") > first)

        // Restore into a wiped store with the saved password
        app.filesDir.resolve("data.bin").delete(); Store.init(app)
        next { main.click(R.id.btnTgRestore) }
        press()
        assertTrue(Store.entries.any { it.title == "IBAN" })

        // Remove: not set up, its buttons hidden, the weekly interval back to daily
        main.click(R.id.rbTgWeek)
        main.click(R.id.btnTgRemove); press()
        assertEquals(str(R.string.tg_not_set_up), main.status())
        assertTrue(!main.shows(R.id.btnTgRemove) && main.findViewById<RadioButton>(R.id.rbTgDay).isChecked)

        // Setup again finds the backup in the group; a wrong password is asked again
        main.click(R.id.btnTgSetup)
        tokenField()!!.editText!!.setText(token)
        next { press() }
        assertEquals(str(R.string.tg_restore), button())
        press()
        type(R.id.pw1, "falsch123"); next { press() }
        assertEquals(str(R.string.decrypt), button())
        type(R.id.pw1, pw); next { press() }
        assertEquals(pw, Telegram.password(app))
        assertTrue(main.status().startsWith(str(R.string.tg_status_chat, "Familie")))

        // Interval off: no next time
        assertTrue(main.status().contains(str(R.string.tg_status_next, "")))
        main.click(R.id.rbTgOff)
        assertEquals(Telegram.OFF, Telegram.interval(app))
        assertTrue(!main.status().contains(str(R.string.tg_status_next, "")))
    }

    @Test
    fun automaticBackups() {
        /** One automatic check, waited for. */
        fun auto() { Telegram.autoIfDue(app); waitFor { !Telegram.running } }
        bot.post(chat, "Familie", "Hallo Bot")
        Telegram.setup(app, token, chat.toString(), "Familie", pw)
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(BackupJob::class.java.name, job.service.className)
        // JobScheduler refuses a persisted job without RECEIVE_BOOT_COMPLETED, and one that needs a network without ACCESS_NETWORK_STATE.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        assertTrue(job.isPersisted && job.requiredNetwork != null && asked.containsAll(listOf(RECEIVE_BOOT_COMPLETED, ACCESS_NETWORK_STATE)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        // 10 s after the start the first backup goes out; a day later, unchanged, none
        later(Duration.ofSeconds(10)); waitFor { !Telegram.running }
        assertEquals(1, bot.documents())
        passed(Duration.ofDays(1)); auto()
        assertEquals(1, bot.documents())

        // After a change the job sends and finishes
        Store.addEntry(Store.categories[0].id, null, "A", "1")
        val service = Robolectric.buildService(BackupJob::class.java).create().get()
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        waitFor { shadowOf(service).isJobFinished }
        assertEquals(2, bot.documents())

        // A revoked token: 30 s after a change the error is stored and shown, tries pause an hour
        bot.token = "654321:" + "b".repeat(35)
        passed(Duration.ofDays(1))
        Store.addEntry(Store.categories[0].id, null, "B", "2")
        later(Duration.ofSeconds(30)); waitFor { !Telegram.running }
        main.pause().resume()
        assertTrue(main.get().status().endsWith("⚠ " + str(R.string.tg_err_token)))
        bot.token = token
        auto()
        assertEquals(2, bot.documents())
        passed(Duration.ofHours(1)); auto()
        assertEquals(3, bot.documents())
    }
}
