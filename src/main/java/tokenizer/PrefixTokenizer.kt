package tokenizer

import android.widget.MultiAutoCompleteTextView

/**
 * Splits a text into the words that start with one of [prefixes] ('@', '#'): a token runs from its
 * prefix to the cursor, and a completed one is followed by a space.
 */
class PrefixTokenizer(private vararg val prefixes: Char) : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var start = cursor
        while (start > 0 && !text[start - 1].isWhitespace()) {
            start--
            if (text[start] in prefixes) return start
        }
        return start
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        var end = cursor
        while (end < text.length && !text[end].isWhitespace()) end++
        return end
    }

    override fun terminateToken(text: CharSequence): CharSequence = "$text "
}
