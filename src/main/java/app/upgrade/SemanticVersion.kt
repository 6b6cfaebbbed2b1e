/*
 * Wraps a dotted numeric version string and orders versions part by part as integers. The nested
 * factory checks the format before it builds a version. It also parses the app's own injected
 * version name.
 */
package app.upgrade

import uk.co.valroro.disciple.core.service.config.dto.VersionName
import java.util.regex.Pattern
import javax.inject.Inject

class SemanticVersion(
    val version: String
) : Comparable<SemanticVersion> {

    class VersionFactory @Inject constructor(@VersionName private val versionName: String) {

        fun parseVersionName(): SemanticVersion {
            return parse(versionName)
        }

        fun parse(version: String): SemanticVersion {
            // Throws IllegalArgumentException for strings such as "", "v1" or "1.".
            require(VERSION_PATTERN.matcher(version).matches()) { "Invalid version format: $version" }
            return SemanticVersion(version)
        }

        companion object {
            // Numeric parts separated by dots, e.g. "1.2.3"
            @Deprecated(message = "")
            private val VERSION_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+)*")
        }
    }

    // Compare two versions
    override operator fun compareTo(other: SemanticVersion): Int {
        val thisParts: Array<String> = version.split(".").toTypedArray()
        val thatParts: Array<String> = other.version.split(".").toTypedArray()

        // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare as 0. "1.10" ranks above
        // "1.9" because parts are compared as numbers, not text.
        val length = maxOf(thisParts.size, thatParts.size)
        for (i in 0 until length) {
            // A part beyond Int range throws NumberFormatException here, even though the pattern
            // accepted it.
            val thisPart = if (i < thisParts.size) Integer.parseInt(thisParts[i]) else 0
            val thatPart = if (i < thatParts.size) Integer.parseInt(thatParts[i]) else 0

            if (thisPart < thatPart) return -1
            if (thisPart > thatPart) return 1
        }

        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SemanticVersion) return false

        // Equality uses the exact string, so "1.2" and "1.2.0" are not equal although compareTo
        // returns 0.
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        return version.hashCode()
    }

    override fun toString(): String {
        return "SemanticVersion(version=$version)"
    }
}
