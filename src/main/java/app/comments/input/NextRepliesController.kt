/*
 * Receives requests from a NextRepliesViewModel that has just switched to loading.
 */
package app.comments.input

interface NextRepliesController {
    fun onLoadMoreReplies(vm: NextRepliesViewModel)
}
