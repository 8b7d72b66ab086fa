/*
 * Builds and opens password-encrypted backups of the Store: create serialises Store.toJson,
 * derives an AES key from the password with PBKDF2 and a fresh salt, encrypts with AES-GCM and
 * stores salt, IV and ciphertext as base64 in a JSON envelope; read reverses this and hands the
 * decrypted JSON to Store.parse.
 */
package de.brivoto.clippanel

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Encrypted backups. Format (one JSON):
 *   { app, format, created, kdf, iterations, salt, iv, data }
 * data = AES-256-GCM( PBKDF2-SHA256(password, salt) , iv , plaintext json )
 */
object Backup {
    /**
     * Round count written into each new backup; read uses the count stored in the file, so
     * changing this keeps older backups readable.
     */
    private const val ITERATIONS = 210_000

    private fun derive(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
        // Wipes the spec's internal copy of the password; the caller's array is left as is.
        spec.clearPassword()
        return SecretKeySpec(key.encoded, "AES")
    }

    private fun ByteArray.b64() = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.unb64() = Base64.decode(this, Base64.NO_WRAP)

    fun create(password: CharArray): ByteArray {
        val rnd = SecureRandom()
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        // A random 12-byte IV per backup; GCM must not reuse an IV under one key, and the fresh
        // salt also yields a fresh key.
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, derive(password, salt, ITERATIONS), GCMParameterSpec(128, iv))
        val plaintext = Store.toJson().toString().toByteArray()
        val data = cipher.doFinal(plaintext)
        val file = JSONObject()
            .put("app", "clip-panel").put("format", 1)
            .put("created", System.currentTimeMillis())
            .put("kdf", "PBKDF2WithHmacSHA256").put("iterations", ITERATIONS)
            .put("salt", salt.b64()).put("iv", iv.b64())
            .put("data", data.b64())
        // Pretty-printed with a two-space indent, then turned into UTF-8 bytes.
        return file.toString(2).toByteArray()
    }

    /** Throws BackupError with a resource id. */
    fun read(file: ByteArray, password: CharArray): Store.Data {
        val o = try { JSONObject(String(file)) } catch (e: Throwable) {
            throw BackupError(R.string.err_not_backup)
        }
        // JSON without the expected app marker gets the same error as unparsable input.
        if (o.optString("app") != "clip-panel") throw BackupError(R.string.err_not_backup)
        val salt = o.getString("salt").unb64()
        val key = derive(password, salt, o.getInt("iterations"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, o.getString("iv").unb64()))
        val plain = try {
            cipher.doFinal(o.getString("data").unb64())
        } catch (e: Throwable) {
            throw WrongPassword() // GCM tag failed: wrong password or tampered file
        }
        return Store.parse(JSONObject(String(plain)))
    }

    class WrongPassword : BackupError(R.string.err_wrong_password)
}
