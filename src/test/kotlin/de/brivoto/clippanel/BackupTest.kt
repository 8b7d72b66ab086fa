package de.brivoto.clippanel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    private var main = screen.get()
    private val file = File(app.cacheDir, "picked.clipbak")

    /** Plays the document picker: hands back [file] to request [rc], by default the one just started. */
    private fun pickFile(rc: Int = shadowOf(main).nextStartedActivityForResult.requestCode) {
        main.activityResultRegistry.dispatchResult(rc, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))); idle()
    }

    private fun typePassword(a: String, b: String? = null) {
        dialog().findViewById<EditText>(R.id.pw1)!!.setText(a)
        b?.let { dialog().findViewById<EditText>(R.id.pw2)!!.setText(it) }
        press()
    }

    private fun backup(): String {
        noScreenLock()
        main.findViewById<Button>(R.id.btnBackup).performClick(); idle()
        assertTrue(Store.isUnlocked())   // the sensitive category was unlocked first
        typePassword("kurz", "kurz")
        assertEquals(str(R.string.pw_min), dialog().findViewById<EditText>(R.id.pw1)!!.error)
        typePassword("langes Passwort", "anderes Passwort")
        assertEquals(str(R.string.pw_mismatch), dialog().findViewById<EditText>(R.id.pw2)!!.error)
        typePassword("langes Passwort", "langes Passwort")
        val title = str(R.string.backup_ready)
        waitFor { dialog().isShowing && dialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }
        return "langes Passwort"
    }

    /** A password-encrypted backup saved as a file, or shared. */
    @Test
    fun backupIsSavedAsFileOrShared() {
        Store.addEntry(Store.categories[1].id, null, "Pass", "C01X00T47")
        val pw = backup()
        pick(0)
        // The device turns while the picker is open: the new screen writes the backup.
        val picker = shadowOf(main).nextStartedActivityForResult.requestCode
        main = screen.recreate().get()
        shadowOf(app.contentResolver).registerOutputStream(Uri.fromFile(file), file.outputStream())
        pickFile(picker)
        assertEquals(str(R.string.backup_saved), toast())
        assertEquals("C01X00T47", Backup.read(file.readBytes(), pw.toCharArray()).entries.single().text)

        backup()
        pick(1)
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uri.toString().startsWith("content://de.brivoto.clippanel.files/backup/Clip-Panel-Backup-"))
        assertEquals("C01X00T47", Backup.read(app.contentResolver.openInputStream(uri)!!.readBytes(), pw.toCharArray())
            .entries.single().text)
    }

    private fun import(pw: String) {
        main.findViewById<Button>(R.id.btnImport).performClick(); idle()
        pickFile()
        typePassword(pw)
    }

    /** A backup file is merged or replaces the store; wrong files and passwords are told. */
    @Test
    fun importMergesOrReplaces() {
        Store.addEntry(Store.categories[0].id, null, "", "eins")
        file.writeBytes(Backup.create("passwort".toCharArray()))
        Store.addEntry(Store.categories[0].id, null, "", "zwei")
        import("passwort")
        waitFor { dialogMessage()?.startsWith("Enthält") == true }
        press()   // merge
        assertEquals(str(R.string.import_merged, "0 Kategorien", "0 Unterkategorien", "0 Einträge", 1), dialogMessage())
        import("passwort")
        waitFor { dialogMessage()?.startsWith("Enthält") == true }
        press(DialogInterface.BUTTON_NEUTRAL)
        press()   // the second confirmation
        assertEquals(listOf("eins"), Store.entries.map { it.text })

        import("falsch")
        waitFor { toast() == str(R.string.err_wrong_password) }
        file.writeText("{\"app\":\"anderes\"}")
        import("passwort")
        waitFor { toast() == str(R.string.err_not_backup) }
    }
}
