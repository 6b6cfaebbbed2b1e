/*
 * Turns edits in a MultiAutoCompleteTextView into autocompletion tokens, built from the text
 * between the token start and the cursor. It also installs a PrefixTokenizer on the view. Each
 * token holds the first prefix found and the text with that prefix stripped.
 */
package app.autocomplete

import android.text.Selection
import android.widget.MultiAutoCompleteTextView
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.Maybe
import io.reactivex.Observable
import tokenizer.PrefixTokenizer

fun MultiAutoCompleteTextView.observeTokens(
    prefixes: CharArray,
    threshold: Int = 1
): Observable<AutoCompletionToken> {
    // Zero or below becomes 1, so empty constraints never pass the last filter.
    val sizeThreshold = if (threshold <= 0) 1 else threshold

    val tokenizer = PrefixTokenizer(*prefixes)
        .apply { setTokenizer(this) }

    return textChanges()
        .map { view ->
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
        .distinctUntilChanged()
        .filter { it.isNotEmpty() }
        .flatMapMaybe { mapCharSequenceToSuggestions(prefixes, it) }
        .filter { (it.constraint?.length ?: 0) >= sizeThreshold }
}

private fun mapCharSequenceToSuggestions(
    prefixes: CharArray,
    it: CharSequence
) = Maybe.fromCallable<AutoCompletionToken> {
    // Takes the first prefix found anywhere in the segment; with no match the Maybe completes
    // empty and nothing is emitted.
    prefixes
        .find { handle ->
            it.contains(handle)
        }
        ?.let { handle -> AutoCompletionToken(handle, handle.strip(it)) }
}

private fun Char.strip(constraint: CharSequence?) =
    when {
        constraint == null ||
                constraint.isBlank() -> ""
        this == constraint[0] -> constraint.toString().substring(1)
        else -> constraint.toString()
    }
