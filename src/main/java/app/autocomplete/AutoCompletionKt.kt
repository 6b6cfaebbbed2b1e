package app.autocomplete

import android.text.Selection
import android.widget.MultiAutoCompleteTextView
import oc.a_2
import od.j_2
import od.o_2
import tokenizer.PrefixTokenizer

fun MultiAutoCompleteTextView.observeTokens(
    prefixes: CharArray,
    threshold: Int = 1
): o_2<AutoCompletionToken> {
    // Non-positive thresholds become 1, so an empty constraint never passes the final length
    // check.
    val sizeThreshold = if (threshold <= 0) 1 else threshold

    val tokenizer = PrefixTokenizer(*prefixes)
        .apply { setTokenizer(this) }

    return a_2.b(this)
        .c0 { view ->
            // With the cursor at the start of non-blank text, the whole text is taken
            val endPosition = Selection.getSelectionEnd(view).let {
                if (it == 0 && !view.isBlank()) {
                    view.length
                } else {
                    it
                }
            }

            view.subSequence(tokenizer.findTokenStart(view, endPosition), endPosition)
        }
        .v()
        .J { it.isNotEmpty() }
        .S { mapCharSequenceToSuggestions(prefixes, it) }
        .J { (it.constraint?.length ?: 0) >= sizeThreshold }
}

private fun mapCharSequenceToSuggestions(
    prefixes: CharArray,
    it: CharSequence
) = j_2.l<AutoCompletionToken> {
    // Prefixes are tried in array order, and the first one found anywhere in the token is used.
    prefixes
        .find { handle ->
            it.contains(handle)
        }
        ?.let { handle -> AutoCompletionToken(handle, handle.strip(it)) }
}

private fun Char.strip(constraint: CharSequence?) =
    when {
        // Null or blank text gives an empty constraint, which the threshold then rejects.
        constraint == null ||
                constraint.isBlank() -> ""
        // Only a leading handle is removed: with handle '@', "@ann" gives "ann" but "a@nn" stays
        // whole.
        this == constraint[0] -> constraint.toString().substring(1)
        else -> constraint.toString()
    }
