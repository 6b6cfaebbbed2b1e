package app.comments.input

import mentions.AtMentionWatcher

/** What the member typed (the mention watcher's query), as the composer reads it. */
val AtMentionWatcher.query: String? get() = getQuery()
