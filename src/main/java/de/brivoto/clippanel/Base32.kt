/*
 * Converts bytes to and from the 32-character alphabet of RFC 4648 without padding, moving bits
 * through an integer buffer in each direction.
 */
package de.brivoto.clippanel

import java.io.ByteArrayOutputStream

/** RFC-4648-Base32 (ohne Auffüll-`=`). */
object Base32 {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun encode(data: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            // Each byte adds 8 bits, and each full group of 5 is taken from the top of the unread
            // bits. For example, byte 0xFF gives 31 → '7' and leaves 3 bits.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 0x1F])
            }
        }
        // The leftover bits are shifted left and filled with zeros. In the 0xFF example, 111
        // becomes 11100 = 28 → '4', giving "74".
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return out.toString()
    }

    /** Gibt null zurück, wenn die Eingabe leer oder kaputt ist. Großschreibung und Trennzeichen sind egal. */
    fun decode(input: String): ByteArray? {
        val clean = input.uppercase().filterNot { it.isWhitespace() || it == '-' || it == '=' }
        if (clean.isEmpty()) return null
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val value = ALPHABET.indexOf(ch)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            // A byte is written each time 8 bits have collected, and fewer than 8 leftover bits
            // are dropped. For example, "74" gives 10 bits, so one byte 0xFF is written and 2 bits
            // are discarded.
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        // A single valid character gives under 8 bits and so no byte. That returns null, the same
        // as empty input.
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }
}
