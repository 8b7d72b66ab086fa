/*
 * Runs a device-credential check before a sensitive action: it asks BiometricManager whether weak
 * biometrics or the screen lock can authenticate, then shows a BiometricPrompt whose callbacks
 * send success to onOk and errors to onCancel.
 */
package de.brivoto.clippanel

import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object Auth {
    /** Device credential (biometric or screen lock) before a sensitive action. */
    fun prompt(act: FragmentActivity, onOk: () -> Unit, onCancel: () -> Unit = {}) {
        // Combining both flags lets the prompt fall back to PIN, pattern or password when no
        // biometric is usable.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        if (BiometricManager.from(act).canAuthenticate(authenticators)
            != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(act, R.string.no_screen_lock, Toast.LENGTH_LONG).show()
            onOk(); return
        }
        BiometricPrompt(act, ContextCompat.getMainExecutor(act),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onOk()
                // Errors, including the user dismissing the prompt, go to onCancel;
                // onAuthenticationFailed is not overridden, so one rejected fingerprint leaves the
                // prompt open for a retry.
                override fun onAuthenticationError(code: Int, msg: CharSequence) = onCancel()
            })
            .authenticate(BiometricPrompt.PromptInfo.Builder()
                .setTitle(act.getString(R.string.unlock_title))
                .setAllowedAuthenticators(authenticators).build())
    }
}
