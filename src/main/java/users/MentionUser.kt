package users

/** A member that the text mentions, as the mentions' search offers them. */
typealias MentionUser = app.autocomplete.AutoCompletionToken
