package app.livestream

import javax.inject.Inject

/** The shape of the player on screen, from the stream's size. */
class PlayerDimensions @Inject constructor() {
    /** As a layout's dimension ratio: "16:9" for a 1280 by 720 stream. */
    fun ratioFor(width: Int, height: Int): String {
        if (width <= 0 || height <= 0) return DEFAULT_RATIO
        val divisor = gcd(width, height)
        return "${width / divisor}:${height / divisor}"
    }

    private tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    private companion object {
        const val DEFAULT_RATIO = "16:9"
    }
}
