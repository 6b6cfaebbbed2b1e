package uk.co.valroro.theme.widget.text

/** The comment composer's text field: a field that completes @mentions. */
typealias DEditTextSelectable = app.widget.MentionEditText
