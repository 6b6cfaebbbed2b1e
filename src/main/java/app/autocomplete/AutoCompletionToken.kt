/*
 * Holds the matched prefix character and the text after it.
 */
package app.autocomplete

data class AutoCompletionToken(
    val handle: Char,
    val constraint: CharSequence?
)
