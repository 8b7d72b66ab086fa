package de.brivoto.clippanel

/**
 * Hex literals above 0x7FFFFFFF are Long in Kotlin. toInt() keeps the ARGB bits.
 */
val PALETTE = intArrayOf(
    0xFF3F6FD8.toInt(), 0xFFD8453F.toInt(), 0xFF2E9E5B.toInt(), 0xFFE0A100.toInt(), 0xFF8E44AD.toInt(),
    0xFF00897B.toInt(), 0xFFE67E22.toInt(), 0xFFD81B60.toInt(), 0xFF6D4C41.toInt(), 0xFF607D8B.toInt()
)
