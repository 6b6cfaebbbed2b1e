package paywall

import java.math.BigInteger
import java.time.Period

/**
 * Hash code of a [Period] computed from the bytes of its ISO-8601 text.
 */
val Period.periodHashCode: Int
    get() {
        val bytesArrayInput = toString().toByteArray()
        // toInt keeps the low 32 bits, so only the last four bytes count.
        return BigInteger(bytesArrayInput).toInt()
    }
