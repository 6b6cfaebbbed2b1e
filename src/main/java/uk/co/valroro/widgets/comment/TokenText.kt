package uk.co.valroro.widgets.comment

import app.autocomplete.AutoCompletionToken

/** The name typed after the token's handle. */
val AutoCompletionToken.text: String? get() = constraint?.toString()
