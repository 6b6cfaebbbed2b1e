package author

import authors.AuthorViewModel

/** Taps on a post's author: on the name or picture, and on the line under it. */
interface AuthorTapListener {
    fun onAuthorTapped(authorWidgetVM: AuthorViewModel)

    fun onAuthorClicked(authorWidgetVM: AuthorViewModel)

    /** The author's picture: their profile, by their id. */
    fun onCommentClicked(title: Long)
}
