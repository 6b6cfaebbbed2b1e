package strings

object StringUtils {
    /** Null, empty or only white space. */
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()
}
