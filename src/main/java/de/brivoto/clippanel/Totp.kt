package de.brivoto.clippanel

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The TOTP code (RFC 6238) — pure Kotlin, no library.
 *
 * URI parsing as per the Key URI Format: otpauth://totp/Issuer:account?secret=BASE32&issuer=…
 * &algorithm=SHA1&digits=6&period=30 — unknown parameters are ignored.
 */
object Totp {

    /**
     * Keys are the normalized names that parse produces: upper case, no hyphen.
     */
    private val ALGOS = mapOf("SHA1" to "HmacSHA1", "SHA256" to "HmacSHA256", "SHA512" to "HmacSHA512")

    /** The TOTP at [timeSeconds] (Unix time). Digits zero-padded. Unknown algorithm → SHA1. */
    fun code(secret: ByteArray, timeSeconds: Long, algorithm: String = "SHA1",
             digits: Int = 6, period: Int = 30): String {
        // RFC 4226 §5.2: the counter is 8 bytes big-endian
        val t = Math.floorDiv(timeSeconds, period.toLong())
        // floorDiv rounds down, also for times before 1970. Example: time 59, period 30 gives
        // counter 1, bytes 00 00 00 00 00 00 00 01.
        val msg = ByteArray(8) { (t ushr (8 * (7 - it))).toByte() }
        val mac = Mac.getInstance(ALGOS[algorithm] ?: "HmacSHA1")
        mac.init(SecretKeySpec(secret, "RAW"))
        val h = mac.doFinal(msg)
        // Dynamic truncation: the low nibble of the last byte is the offset
        val off = h[h.size - 1].toInt() and 0x0f
        // The top bit is masked off, so the value is a non-negative 31-bit number.
        val bin = (((h[off].toInt() and 0x7f) shl 24) or ((h[off + 1].toInt() and 0xff) shl 16) or
                ((h[off + 2].toInt() and 0xff) shl 8) or (h[off + 3].toInt() and 0xff))
        // This is 10^digits, e.g. 6 digits gives 1000000; a Long, because 10^10 does not fit an
        // Int.
        var mod = 1L
        repeat(digits) { mod *= 10 }
        // Example: 1234 with 6 digits gives "001234".
        return (bin % mod).toString().padStart(digits, '0')
    }

    fun code(spec: TotpSpec, timeMillis: Long = System.currentTimeMillis()): String =
        code(spec.secret, timeMillis / 1000L, spec.algorithm, spec.digits, spec.period)

    /** How many seconds the current code is still valid. */
    fun secondsLeft(spec: TotpSpec, timeMillis: Long = System.currentTimeMillis()): Int =
        (spec.period - Math.floorMod(timeMillis / 1000L, spec.period.toLong())).toInt()

    /** 6 or 8 digits grouped, e.g. "123 456" — for display only. */
    fun pretty(code: String): String = when (code.length) {
        6    -> "${code.substring(0, 3)} ${code.substring(3)}"
        8    -> "${code.substring(0, 4)} ${code.substring(4)}"
        else -> code
    }

    /** Parsed otpauth URI; null when it is no TOTP or the secret is not valid Base32. */
    fun parse(input: String): TotpSpec? {
        val u = input.trim()
        if (u.isEmpty()) return null
        if (!u.startsWith("otpauth://", ignoreCase = true)) {
            // Bare secret (like it is printed under the QR codes): accept if Base32 decodes.
            val s = Base32.decode(u) ?: return null
            return TotpSpec(s)
        }
        // The prefix check ignores case, and the prefix length is the same either way, so cutting
        // by length works.
        val rest = u.substring("otpauth://".length)
        val type = rest.substringBefore('/').lowercase()
        if (type != "totp") return null
        // Without a '/' the label and query are empty, so the missing secret gives null.
        val after = rest.substringAfter('/', "")
        val labelRaw = after.substringBefore('?')
        val query = after.substringAfter('?', "")
        // Keys are matched case-insensitively; for duplicate keys the last one wins.
        val params = query.split('&').filter { it.isNotBlank() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            dec(k).lowercase() to dec(v)
        }
        val secret = Base32.decode(params["secret"] ?: return null) ?: return null
        // "sha-256" becomes "SHA256"; an unknown algorithm is rejected here, while code() falls
        // back to SHA1.
        val alg = (params["algorithm"] ?: "SHA1").uppercase().replace("-", "").let {
            if (it in ALGOS) it else return null
        }
        // A non-numeric value falls back to the default and then passes the range check.
        val digits = params["digits"]?.toIntOrNull() ?: 6
        val period = params["period"]?.toIntOrNull() ?: 30
        if (digits !in 6..10 || period !in 1..3600) return null
        val label = dec(labelRaw).trim()
        val issuer = (params["issuer"] ?: "").trim()
        return TotpSpec(secret, alg, digits, period, label, issuer)
    }

    private fun dec(s: String): String = try {
        // '+' is kept as a literal plus, which URLDecoder would otherwise turn into a space;
        // malformed escapes return the input unchanged.
        java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Throwable) { s }
}
