/*
 * Checks three pieces of logic directly: backups that open only with their password, TOTP codes
 * and otpauth parsing, and the labels Smart gives to pasted text.
 */
package de.brivoto.clippanel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun backupOpensOnlyWithItsPassword() {
        Store.addEntry(Store.categories[0].id, null, "T", "geheim")
        val blob = Backup.create("richtig!".toCharArray())
        assertEquals("geheim", Backup.read(blob, "richtig!".toCharArray()).entries.single().text)
        // Each bad input must fail with its own message: a wrong password with err_wrong_password,
        // both valid JSON without a backup and non-JSON with err_not_backup.
        for ((data, pw, err) in listOf(Triple(blob, "falsch!!", R.string.err_wrong_password),
                Triple("{}".toByteArray(), "richtig!", R.string.err_not_backup),
                Triple("kein json".toByteArray(), "richtig!", R.string.err_not_backup)))
            // fail throws an AssertionError, which the catch of BackupError lets through, so a
            // read that succeeds fails the test.
            try { Backup.read(data, pw.toCharArray()); fail() } catch (e: BackupError) { assertEquals(err, e.res) }
    }

    @Test
    fun totpMatchesRfc6238AndParsesOtpauthUris() {
        val secret = "12345678901234567890".toByteArray()
        // Unix seconds to expected 8-digit codes; the last time exceeds the Int range, so time
        // must be handled as Long.
        val vectors = mapOf(59L to "94287082", 1111111109L to "07081804", 1234567890L to "89005924",
            20000000000L to "65353130")
        // SHA1, 8 digits and a 30 s step.
        for ((t, code) in vectors) assertEquals(code, Totp.code(secret, t, "SHA1", 8, 30))
        val spec = Totp.parse("otpauth://totp/ACME%20Co:anna@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" +
            "&issuer=ACME+Co&algorithm=sha-256&digits=8&period=60")!!
        // The percent-encoded label is decoded, the issuer is kept with its '+', and sha-256 is
        // named SHA256.
        assertEquals(listOf("SHA256", 8, 60, "ACME Co:anna@example.com", "ACME+Co"),
            listOf(spec.algorithm, spec.digits, spec.period, spec.label, spec.issuer))
        assertEquals(secret.toList(), spec.secret.toList())
        // Writing the spec back to a URI and parsing it gives an equal spec.
        assertEquals(spec, Totp.parse(spec.toUri()))
        // A bare secret pasted in blocks, with a Windows line break
        assertEquals(secret.toList(), Totp.parse("gezd gnbv gy3t qojq\r\nGEZDGNBVGY3TQOJQ")!!.secret.toList())
        // An hotp URI, a secret with a non-base32 character and 5 digits are each rejected with
        // null.
        for (bad in listOf("otpauth://hotp/x?secret=GEZDGNBV", "otpauth://totp/x?secret=1!", "otpauth://totp/x?secret=GE&digits=5"))
            assertNull(bad, Totp.parse(bad))
        assertEquals("123 456", Totp.pretty("123456"))
    }

    @Test
    fun smartLabelsEachKind() {
        val cases = mapOf("DE89 3704 0044 0532 0130 00" to R.string.smart_iban, "anna@example.com" to R.string.smart_email,
            "https://example.com/a" to R.string.smart_link, "24.12.2026" to R.string.smart_date,
            "+49 30 1234567" to R.string.smart_phone, "DE89 3704 0044 0532 0130 01" to null, "123-456" to null,
            "zwei\nZeilen" to null)
        for ((text, label) in cases) assertEquals(text, label, Smart.label(text))
    }
}
