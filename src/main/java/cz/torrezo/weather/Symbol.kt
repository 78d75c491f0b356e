/*
 * Packs sky cover, precipitation type, intensity and the showers and thunder flags into one
 * integer, and of() unpacks such a code back into a Symbol.
 */
package cz.torrezo.weather

/**
 * Composed hourly symbol:
 *  bits 0-2  sky cover
 *  bits 3-4  precipitation type
 *  bits 5-6  intensity level 0-3
 *  bit  7    showers
 *  bit  8    thunder
 */
data class Symbol(
    val sky: Sky,
    val precip: Precip = Precip.NONE,
    val intensity: Int = 0,     // 0..3
    val showers: Boolean = false,
    val thunder: Boolean = false,
) {
    /**
     * For example, a sky ordinal of 2, a precip ordinal of 1, intensity 2 and showers give 2 + 8 +
     * 64 + 128 = 202.
     */
    fun code(): Int =
        sky.ordinal + precip.ordinal * 8 + intensity * 32 + (if (showers) 128 else 0) + (if (thunder) 256 else 0)

    companion object {
        // Returns null for negative codes or enum indexes past Sky or Precip entries; bits above 8
        // are ignored.
        fun of(code: Int): Symbol? =
            if (code < 0) null else runCatching {
                Symbol(
                    Sky.entries[code and 7],
                    Precip.entries[(code shr 3) and 3],
                    (code shr 5) and 3,
                    code and 0x80 != 0,
                    code and 0x100 != 0,
                )
            }.getOrNull()
    }
}
