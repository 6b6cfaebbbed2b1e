package app.comments.input

/**
 * Receives requests from a NextCommentsViewModel that has just switched to loading.
 */
interface NextCommentsController {
    fun onLoadMoreComments(vm: NextCommentsViewModel)
}
