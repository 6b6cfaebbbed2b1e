/*
 * Lets a CommentLinkState's owner react when submit is called.
 */
package app.link

interface CommentLinkCallback {
    fun onSubmit(state: CommentLinkState)
}
