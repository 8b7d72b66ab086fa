/*
 * Builds the settings screen: each control is first set from Prefs, and its listener writes the
 * user's choice back to Prefs. For panel options it also asks PanelService to refresh, start, stop
 * or open. Backup work goes to BackupUi, and the Telegram section goes to TelegramUi, which is
 * handed refreshTelegram as its callback. A three-stage setup guide steps through system screens,
 * with guideStep telling each onResume which stage comes next. The shared updating flag lets
 * onResume and refreshTelegram set the main switch and the interval group in code without their
 * listeners saving or starting anything.
 */
package de.brivoto.clippanel

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import java.text.NumberFormat
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var backup: BackupUi
    private lateinit var tg: TelegramUi
    private lateinit var swPanel: MaterialSwitch
    /**
     * True only while code sets the main switch or the interval group. Both listeners return early
     * then, so restoring the shown state never calls PanelService or Telegram.setInterval.
     */
    private var updating = false
    /**
     * The interval listener reads this map forward with getValue, and refreshTelegram searches it
     * backward to find the button for a stored interval.
     */
    private val tgIntervals = mapOf(R.id.rbTgOff to Telegram.OFF, R.id.rbTgDay to Telegram.DAY, R.id.rbTgWeek to Telegram.WEEK, R.id.rbTgMonth to Telegram.MONTH)
    /**
     * The Go button in the guide dialog sets this to 1 before leaving the app. The next onResume
     * hands it to continueGuide, which advances or clears it.
     */
    private var guideStep = 0  // 0 = aus, 1 = zurück aus Play Protect, 2 = zurück aus App-Info, 3 = zurück aus Bedienungshilfen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Prefs must exist before any control below reads its starting value.
        prefs = Prefs(this)
        backup = BackupUi(this)
        findViewById<TextView>(R.id.copyright).text = getString(R.string.copyright, packageManager.getPackageInfo(packageName, 0).versionName)

        findViewById<Button>(R.id.btnBackup).setOnClickListener { backup.startBackup() }
        findViewById<Button>(R.id.btnImport).setOnClickListener { backup.startImport() }

        // Must be built after backup, which TelegramUi takes as an argument. The lambda lets it
        // redraw the Telegram section here.
        tg = TelegramUi(this, backup) { refreshTelegram() }
        findViewById<Button>(R.id.btnTgSetup).setOnClickListener { tg.startSetup() }
        findViewById<Button>(R.id.btnTgNow).setOnClickListener { tg.sendNow() }
        findViewById<Button>(R.id.btnTgRestore).setOnClickListener { tg.startRestore() }
        findViewById<Button>(R.id.btnTgRemove).setOnClickListener { tg.remove() }
        val rgTg = findViewById<RadioGroup>(R.id.rgTgInterval)
        // This runs both for taps and for check calls made in refreshTelegram, and the updating
        // guard skips the second kind. getValue throws for an id that is not in tgIntervals, so
        // every button in this group needs an entry.
        rgTg.setOnCheckedChangeListener { _, id ->
            if (!updating) { Telegram.setInterval(this, tgIntervals.getValue(id)); refreshTelegram() }
        }

        findViewById<Button>(R.id.btnA11y).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<Button>(R.id.btnAppInfo).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
        findViewById<Button>(R.id.btnGuide).setOnClickListener {
            // Only the positive button sets guideStep, so cancelling leaves onResume's guide
            // handling idle.
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.guide_title)
                .setMessage(R.string.guide_text)
                .setPositiveButton(R.string.go) { _, _ -> guideStep = 1; openPlayProtect() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        findViewById<Button>(R.id.btnSupport).setOnClickListener {
            // Catching every exception covers devices with no app that can view the link; they get
            // a short toast instead.
            try {
                val url = "https://apps.example/unterstuetzen"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<Button>(R.id.btnManage).setOnClickListener {
            startActivity(Intent(this, ManageActivity::class.java))
        }

        // Hauptschalter: startet oder stoppt den Panel-Dienst
        swPanel = findViewById(R.id.swPanel)
        // The updating check stops onResume's programmatic isChecked from starting or stopping the
        // service. Turning the switch on starts the service even when accessibility is off; the
        // toast is only a reminder.
        swPanel.setOnCheckedChangeListener { _, on ->
            if (updating) return@setOnCheckedChangeListener
            if (on) {
                PanelService.start(this)
                if (!isA11yEnabled()) Toast.makeText(this, R.string.enable_a11y_toast, Toast.LENGTH_LONG).show()
            } else {
                PanelService.stop(this)
            }
        }

        val rgMode = findViewById<RadioGroup>(R.id.rgMode)
        val rgSide = findViewById<RadioGroup>(R.id.rgSide)
        // Mode is stored as the string bubble or edge, and any other stored value selects the edge
        // button. The side group is shown only in edge mode.
        rgMode.check(if (prefs.mode == "bubble") R.id.rbBubble else R.id.rbEdge)
        rgSide.check(if (prefs.side == "left") R.id.rbLeft else R.id.rbRight)
        rgSide.visibility = if (prefs.mode == "bubble") View.GONE else View.VISIBLE
        // The listener writes the mode first, then updates the side group's visibility from it,
        // then asks PanelService to refresh.
        rgMode.setOnCheckedChangeListener { _, id ->
            prefs.mode = if (id == R.id.rbBubble) "bubble" else "edge"
            rgSide.visibility = if (prefs.mode == "bubble") View.GONE else View.VISIBLE
            PanelService.refresh(this)
        }
        rgSide.setOnCheckedChangeListener { _, id ->
            prefs.side = if (id == R.id.rbLeft) "left" else "right"
            PanelService.refresh(this)
        }

        // Letzte Zwischenablagen ein-/ausblenden; die Anzahlauswahl folgt dem Schalter.
        val swRecent = findViewById<MaterialSwitch>(R.id.swRecent)
        swRecent.isChecked = prefs.showRecent
        // rgRecent is looked up by id here because the local of that name is declared further
        // down. The listener only runs later, so both refer to the same view.
        swRecent.setOnCheckedChangeListener { _, on ->
            prefs.showRecent = on
            findViewById<RadioGroup>(R.id.rgRecent).visibility = if (on) View.VISIBLE else View.GONE
            PanelService.refresh(this)
        }

        // Größe des Bedienfelds: 0 = klein, 1 = mittel, 2 = groß
        val rgSize = findViewById<RadioGroup>(R.id.rgSize)
        // Stored sizes 0 and 2 select small and large, while 1 or any other value selects medium.
        // Unlike mode and side, a size change here does not call PanelService.
        rgSize.check(
            when (prefs.panelSize) {
                0 -> R.id.rbSizeS
                2 -> R.id.rbSizeL
                else -> R.id.rbSizeM
            },
        )
        rgSize.setOnCheckedChangeListener { _, id ->
            prefs.panelSize = when (id) {
                R.id.rbSizeS -> 0
                R.id.rbSizeL -> 2
                else -> 1
            }
        }

        // Weichzeichnung nur ab Android 12 — darunter ausgeblendet.
        val swBlur = findViewById<MaterialSwitch>(R.id.swBlur)
        // Build.VERSION_CODES.S is Android 12, API 31. Below it the switch is hidden but is still
        // set from prefs.blur.
        swBlur.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) View.VISIBLE else View.GONE
        swBlur.isChecked = prefs.blur
        swBlur.setOnCheckedChangeListener { _, on -> prefs.blur = on }

        // Anzahl zuletzt — nur sichtbar, wenn „Letzte" an ist
        val rgRecent = findViewById<RadioGroup>(R.id.rgRecent)
        // The labels are plain numbers formatted with the default locale, so the digits follow the
        // device's locale.
        for ((id, n) in mapOf(R.id.rbRecent3 to 3, R.id.rbRecent5 to 5, R.id.rbRecent10 to 10)) {
            findViewById<TextView>(id).text = String.format(Locale.getDefault(), "%d", n)
        }
        // Only 3, 5 and 10 have buttons, so any other stored count shows as 5. Prefs keeps that
        // other value until the user picks a button.
        rgRecent.check(
            when (prefs.recentCount) {
                3 -> R.id.rbRecent3
                10 -> R.id.rbRecent10
                else -> R.id.rbRecent5
            },
        )
        rgRecent.visibility = if (prefs.showRecent) View.VISIBLE else View.GONE
        rgRecent.setOnCheckedChangeListener { _, id ->
            prefs.recentCount = when (id) {
                R.id.rbRecent3 -> 3
                R.id.rbRecent10 -> 10
                else -> 5
            }
        }

        // Transparenz 0–60% in 5er-Schritten
        val tvTransparency = findViewById<TextView>(R.id.tvTransparency)
        val slider = findViewById<Slider>(R.id.slTransparency)
        val percent = NumberFormat.getPercentInstance()
        // The stored value is clamped to 0..60, then rounded down to a multiple of 5 by integer
        // division: 37 becomes 35, and 75 becomes 60.
        slider.value = (prefs.transparency.coerceIn(0, 60) / 5 * 5).toFloat()
        slider.setLabelFormatter { v -> percent.format(v / 100.0) }
        // Divides whole percent by 100 because the percent formatter expects a fraction: 25
        // becomes 0.25 and is shown as 25 % in the device's style.
        fun show(v: Int) { tvTransparency.text = getString(R.string.transparency, percent.format(v / 100.0)) }
        show(slider.value.toInt())
        // The text follows every move of the slider. The value is saved, and the panel opened,
        // only when the touch ends, so dragging does not write Prefs or call PanelService again
        // and again.
        slider.addOnChangeListener { _, v, _ -> show(v.toInt()) }
        slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(s: Slider) {}
            override fun onStopTrackingTouch(s: Slider) {
                prefs.transparency = s.value.toInt()
                // this@MainActivity is needed here because plain this is the listener object.
                PanelService.open(this@MainActivity)
            }
        })

        val rgTap = findViewById<RadioGroup>(R.id.rgTap)
        // A stored true selects the paste button and false selects copy. The listener stores true
        // only for the paste button.
        rgTap.check(if (prefs.tapPaste) R.id.rbPaste else R.id.rbCopy)
        rgTap.setOnCheckedChangeListener { _, id -> prefs.tapPaste = id == R.id.rbPaste }

        val swHaptic = findViewById<MaterialSwitch>(R.id.swHaptic)
        swHaptic.isChecked = prefs.haptic
        swHaptic.setOnCheckedChangeListener { _, on -> prefs.haptic = on }

        // Auto-Löschen
        val rgClear = findViewById<RadioGroup>(R.id.rgClear)
        // The 60 and 120 choices are labelled in minutes (1 and 2) and 30 in seconds, but the
        // stored value is always in seconds.
        findViewById<TextView>(R.id.rbClear30).text = getString(R.string.seconds_short, 30)
        findViewById<TextView>(R.id.rbClear60).text = getString(R.string.minutes_short, 1)
        findViewById<TextView>(R.id.rbClear120).text = getString(R.string.minutes_short, 2)
        // 0 selects the first button; any stored value other than 0, 30 or 120 shows as 60
        // seconds.
        rgClear.check(
            when (prefs.clearSeconds) {
                0 -> R.id.rbClear0
                30 -> R.id.rbClear30
                120 -> R.id.rbClear120
                else -> R.id.rbClear60
            },
        )
        rgClear.setOnCheckedChangeListener { _, id ->
            prefs.clearSeconds = when (id) {
                R.id.rbClear0 -> 0
                R.id.rbClear30 -> 30
                R.id.rbClear120 -> 120
                else -> 60
            }
        }

        // Codes: Zugriff auf Benachrichtigungen. Erst erklären, dann die Einstellungen öffnen.
        findViewById<Button>(R.id.btnCodesAccess).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.codes_access_explain_title)
                .setMessage(R.string.codes_access_explain)
                .setPositiveButton(R.string.go) { _, _ -> openListenerSettings() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        val swCodes = findViewById<MaterialSwitch>(R.id.swCodes)
        swCodes.isChecked = prefs.codesEnabled
        swCodes.setOnCheckedChangeListener { _, on -> prefs.codesEnabled = on }

        // Bei jeder Änderung sofort (getrimmt) speichern.
        val etGroup = findViewById<TextInputEditText>(R.id.etCodesGroup)
        // The text is set before the watcher is attached, so loading the stored value does not
        // trigger a save.
        etGroup.setText(prefs.codesGroup)
        etGroup.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Null text becomes the empty string. Spaces are trimmed in Prefs on every
                // keystroke, while the field itself still shows them.
                prefs.codesGroup = s?.toString()?.trim().orEmpty()
            }
        })

        // Wie lange ein Code aufbewahrt wird
        val rgKeep = findViewById<RadioGroup>(R.id.rgCodesKeep)
        for ((id, n) in mapOf(R.id.rbKeep5 to 5, R.id.rbKeep10 to 10, R.id.rbKeep30 to 30)) {
            findViewById<TextView>(id).text = getString(R.string.minutes_short, n)
        }
        // Any stored value other than 5 or 30 shows as 10 minutes.
        rgKeep.check(
            when (prefs.codesKeepMinutes) {
                5 -> R.id.rbKeep5
                30 -> R.id.rbKeep30
                else -> R.id.rbKeep10
            },
        )
        rgKeep.setOnCheckedChangeListener { _, id ->
            prefs.codesKeepMinutes = when (id) {
                R.id.rbKeep5 -> 5
                R.id.rbKeep30 -> 30
                else -> 10
            }
        }

        // Sperrdauer in Minuten; wird auch direkt an den Store weitergegeben.
        val rgLock = findViewById<RadioGroup>(R.id.rgLock)
        for ((id, n) in mapOf(R.id.rbLock1 to 1, R.id.rbLock5 to 5, R.id.rbLock15 to 15)) {
            findViewById<TextView>(id).text = getString(R.string.minutes_short, n)
        }
        // Any stored value other than 1 or 15 shows as 5 minutes.
        rgLock.check(
            when (prefs.lockMinutes) {
                1 -> R.id.rbLock1
                15 -> R.id.rbLock15
                else -> R.id.rbLock5
            },
        )
        // This screen sets Store.lockMinutes only when the user changes the choice, not when the
        // screen opens.
        rgLock.setOnCheckedChangeListener { _, id ->
            val minutes = when (id) {
                R.id.rbLock1 -> 1
                R.id.rbLock15 -> 15
                else -> 5
            }
            prefs.lockMinutes = minutes
            Store.lockMinutes = minutes
        }
    }

    /**
     * Opens the detail page for this app's listener, naming it by its flattened component name.
     * That action only exists on newer Android versions, so any throw falls back to the general
     * list of notification listeners.
     */
    private fun openListenerSettings() {
        val component = ComponentName(this, CodeListenerService::class.java).flattenToString()
        try {
            startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                    .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, component),
            )
        } catch (_: Throwable) {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
    }

    // ----- Einrichtungsassistent -----
    private fun openPlayProtect() {
        // direkter Sprung zu den Play-Protect-Einstellungen
        try {
            // Targets one activity by package and class name. If that activity is missing or not
            // reachable, startActivity throws, and the catch opens the store app if one is
            // installed and shows a toast that explains the way there.
            startActivity(Intent().setClassName("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity"))
        } catch (_: Throwable) {
            // Fallback: Play-Store-App öffnen und den Weg per Hinweis erklären
            packageManager.getLaunchIntentForPackage("com.android.vending")?.let { startActivity(it) }
            Toast.makeText(this, R.string.play_store_path, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only the guide uses this. The separate app info button opens the same page without the hint
     * toast.
     */
    private fun openAppInfo() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        Toast.makeText(this, R.string.restricted_hint, Toast.LENGTH_LONG).show()
    }

    /**
     * Step 1 moves on to app info. Step 2 clears guideStep before showing its dialog, so a later
     * resume does not repeat it, and only that dialog's positive button sets step 3. Step 3 also
     * clears the step, and reopening the first screen from its dialog leaves guideStep at 0, so
     * the guide ends there.
     */
    private fun continueGuide() {
        when (guideStep) {
            1 -> { guideStep = 2; openAppInfo() }
            2 -> {
                guideStep = 0
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.almost_done_title)
                    .setMessage(R.string.almost_done_text)
                    .setPositiveButton(R.string.a11y_settings) { _, _ -> guideStep = 3; startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    .setNegativeButton(R.string.later, null)
                    .show()
            }
            3 -> {
                guideStep = 0
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.pp_again_title)
                    .setMessage(R.string.pp_again_text)
                    .setPositiveButton(R.string.pp_open) { _, _ -> openPlayProtect() }
                    .setNegativeButton(R.string.later, null)
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The guide moves on before the status lines are read, and this same call still refreshes
        // them.
        if (guideStep > 0) continueGuide()
        // Schalter und Statuszeilen spiegeln den aktuellen Zustand
        val on = isA11yEnabled()
        findViewById<TextView>(R.id.stA11y).text = getString(if (on) R.string.a11y_on else R.string.a11y_off)
        findViewById<Button>(R.id.btnA11y).visibility = if (on) View.GONE else View.VISIBLE

        val codesOn = CodeListenerService.isEnabled(this)
        findViewById<TextView>(R.id.stCodes).text = getString(if (codesOn) R.string.codes_access_on else R.string.codes_access_off)
        findViewById<Button>(R.id.btnCodesAccess).visibility = if (codesOn) View.GONE else View.VISIBLE

        // updating wraps the programmatic check so the switch listener neither starts nor stops
        // the service.
        updating = true
        swPanel.isChecked = prefs.panelEnabled
        updating = false
        refreshTelegram()
    }

    /** Telegram status line; send, restore and remove only once it is set up. */
    private fun refreshTelegram() {
        findViewById<TextView>(R.id.stTelegram).text = tg.status()
        // An unknown saved interval shows as daily, as Telegram counts it, also after
        // a removal dropped it. As with the switch, the flag keeps this from saving anything.
        updating = true
        findViewById<RadioGroup>(R.id.rgTgInterval).check(tgIntervals.entries.firstOrNull { it.value == Telegram.interval(this) }?.key ?: R.id.rbTgDay)
        updating = false
        val ready = if (Telegram.ready(this)) View.VISIBLE else View.GONE
        for (id in intArrayOf(R.id.btnTgNow, R.id.btnTgRestore, R.id.btnTgRemove)) findViewById<Button>(id).visibility = ready
    }

    private fun isA11yEnabled(): Boolean {
        // The setting is a colon-separated list of flattened component names. It is null when
        // nothing is enabled, and null counts as off.
        val s = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val mine = ComponentName(this, PasteAccessibilityService::class.java)
        // Parsed ComponentNames are compared instead of raw strings, so the short and full class
        // forms of the same service both match. An entry that cannot be parsed gives null and
        // never matches.
        return s.split(':').any { ComponentName.unflattenFromString(it) == mine }
    }
}
