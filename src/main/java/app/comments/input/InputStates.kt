package app.comments.input

/**
 * The composer's state: enabled or not, sending or not, and whether it writes a comment (Loading),
 * a reply to [Reply.author] or an edit of a comment ([Edit.text]). The widget reads the three
 * under its own names (StickerMode, Replying, Editing).
 */
sealed class CommentInputState(val enabled: Boolean, val loading: Boolean) {
    val isLoading: Boolean get() = loading

    interface StickerMode
    interface Replying {
        fun name(): String
    }
    interface Editing {
        fun text(): CharSequence?
    }

    class Loading(enabled: Boolean, loading: Boolean) : CommentInputState(enabled, loading), StickerMode
    class Reply(enabled: Boolean, loading: Boolean, val author: String) : CommentInputState(enabled, loading), Replying {
        override fun name() = author
    }
    class Edit(enabled: Boolean, loading: Boolean, val text: CharSequence?, val mentions: List<Long>) : CommentInputState(enabled, loading), Editing {
        override fun text() = text
    }
}

/** Whether the sticker panel shows under the composer: not (Default, also named Idle), asked for (Visible), or closed (Hidden). */
sealed class StickerFragmentVisibility {
    object Default : StickerFragmentVisibility()
    object Visible : StickerFragmentVisibility()
    object Hidden : StickerFragmentVisibility()

    companion object {
        val Idle: StickerFragmentVisibility get() = Default
    }
}
