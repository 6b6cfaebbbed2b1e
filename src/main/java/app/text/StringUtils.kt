package app.text

import java.text.Normalizer

object StringUtils {
    /** The text in Unicode's composed form, so that the same letters typed two ways compare equal. */
    fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)
}
