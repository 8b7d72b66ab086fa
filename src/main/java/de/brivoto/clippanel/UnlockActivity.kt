package de.brivoto.clippanel

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Prompts for authentication; on success unlocks the store and opens the panel. */
class UnlockActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prompt only on first creation; a recreated activity would otherwise raise a second
        // prompt.
        if (savedInstanceState != null) return
        Auth.prompt(this,
            onOk = {
                Store.unlock()
                PanelService.open(this)
                finish()
            },
            onCancel = { finish() },
        )
    }
}
