/*
 * Converts a string of uppercase hex digit pairs into bytes, one byte per pair; an odd-length
 * string makes this[i + 1] read past the end and throw.
 */
package app.files

internal fun String.hexToBytes(): ByteArray {
        val result = ByteArray(length / 2)
        for (i in 0 until length step 2) {
            val firstIndex = HEX_CHARS.indexOf(this[i]);
            val secondIndex = HEX_CHARS.indexOf(this[i + 1]);

            // High digit goes in the upper four bits, low digit in the lower four, so "A7" gives
            // 10 shl 4 = 160, or 7 = 167, stored as byte -89.
            val octet = firstIndex.shl(4).or(secondIndex)
            result.set(i.shr(1), octet.toByte())
        }

        return result
    }

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
