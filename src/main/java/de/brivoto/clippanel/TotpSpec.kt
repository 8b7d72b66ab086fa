/*
 * Models a TOTP credential and renders it as an otpauth URI, which also defines equality and
 * hashing, so two specs are equal exactly when their rendered URIs match.
 */
package de.brivoto.clippanel

import java.net.URLEncoder

/** A TOTP credential that can be emitted as an otpauth:// URI. */
data class TotpSpec(
    val secret: ByteArray,
    val algorithm: String = "SHA1",
    val digits: Int = 6,
    val period: Int = 30,
    val label: String = "",
    val issuer: String = "",
) {
    fun displayName(): String {
        // label looks like "Issuer:account" or just "account".
        val account = label.substringAfter(':', label).trim()
        // A blank issuer falls back to the label's prefix before the colon; for example, label
        // "Acme:bob" with no issuer gives "Acme (bob)".
        val iss = issuer.ifBlank { if (label.contains(':')) label.substringBefore(':').trim() else "" }
        return when {
            iss.isNotBlank() && account.isNotBlank() && !account.equals(iss, ignoreCase = true) ->
                "$iss ($account)"
            iss.isNotBlank() -> iss
            else -> account
        }
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+", so they are rewritten as "%20"
     * for the URI path and query.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun toUri(): String {
        val l = if (label.isBlank()) "Clip-Panel" else label
        val sb = StringBuilder("otpauth://totp/")
            .append(enc(l))
            .append("?secret=").append(Base32.encode(secret))
        if (issuer.isNotBlank()) sb.append("&issuer=").append(enc(issuer))
        sb.append("&algorithm=").append(algorithm)
            .append("&digits=").append(digits)
            .append("&period=").append(period)
        return sb.toString()
    }

    /**
     * Comparing URIs compares the secret's bytes through their Base32 text instead of by array
     * reference.
     */
    override fun equals(other: Any?): Boolean =
        other is TotpSpec && this.toUri() == other.toUri()

    override fun hashCode(): Int = toUri().hashCode()
}
