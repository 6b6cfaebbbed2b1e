/*
 * Encodes a string's UTF-8 bytes as Base64 using Android's DEFAULT flag, which breaks long output
 * across lines.
 */
package app.billing

import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.inject.Inject

class Base64Encoder @Inject constructor() {

    fun encodeBase64(from: String): String =
            Base64.encodeToString(from.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)

}
