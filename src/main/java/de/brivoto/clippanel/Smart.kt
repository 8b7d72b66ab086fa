/*
 * Classifies a single-line text as IBAN, email, link, date or phone and returns the matching
 * string resource id, or null. Checks run in a fixed order and the first match wins. An IBAN must
 * also pass the mod-97 checksum.
 */
package de.brivoto.clippanel

import android.util.Patterns

import java.math.BigInteger

/** Erkennt, worum es sich bei einer Textprobe handelt.
 *  Alles nur Erkennung, nie Änderung. */
object Smart {
    private val IBAN = Regex("^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$")
    private val PHONE = Regex("^\\+?[0-9 ()/.-]{6,22}$")
    private val DATE = Regex("^(\\d{1,2}\\.\\d{1,2}\\.\\d{2,4}|\\d{4}-\\d{2}-\\d{2})$")

    fun label(text: String): Int? {
        val t = text.trim()
        if (t.isEmpty() || '\n' in t) return null
        val compact = t.replace(" ", "").uppercase()
        if (IBAN.matches(compact) && ibanValid(compact)) return R.string.smart_iban
        if (Patterns.EMAIL_ADDRESS.matcher(t).matches()) return R.string.smart_email
        if ((t.startsWith("http://") || t.startsWith("https://") || t.startsWith("www."))
            && Patterns.WEB_URL.matcher(t).matches()) return R.string.smart_link
        // Checked before phone on purpose: "01.02.2024" would also fit PHONE, since dots are
        // allowed and it starts with 0.
        if (DATE.matches(t)) return R.string.smart_date
        if (PHONE.matches(t) && t.count { it.isDigit() } >= 6 &&
            (t.startsWith("+") || t.startsWith("0"))) return R.string.smart_phone
        return null
    }

    private fun ibanValid(iban: String): Boolean = runCatching {
        // The first four characters move to the end; any exception yields false.
        val rearranged = iban.substring(4) + iban.substring(0, 4)
        // Letters become their numeric value (A = 10 … Z = 35)
        val digits = buildString {
            rearranged.forEach { c -> if (c.isDigit()) append(c) else append(c.code - 55) }
        }
        BigInteger(digits).mod(BigInteger.valueOf(97)).toInt() == 1
    }.getOrDefault(false)
}
