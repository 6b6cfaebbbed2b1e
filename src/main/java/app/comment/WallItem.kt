/*
 * Wraps each kind of comment-wall row around its view model so one list can hold header, comment,
 * paging and reply-thread rows. Each subclass passes its view model's id up as the row id and
 * returns that same view model from getViewModel, which the item property reads in turn.
 */
package app.comment

import app.comment.view.WallWidgetVM
import app.comments.input.CommentViewModel
import app.comments.input.NextCommentsViewModel
import app.comments.input.NextRepliesViewModel
import app.comments.input.ReplyThread
import app.recycler.HasViewModel
import app.viewmodel.Identifiable

sealed class WallItem(override val id: String) : HasViewModel, Identifiable {
    /** The row's view model, as the list tells rows apart by it. */
    val item: Identifiable get() = getViewModel()


    /**
     * Every HeaderItem gets the fixed id "Header", whichever widget view model it wraps.
     */
    class HeaderItem(private val wallWidget: WallWidgetVM) : WallItem("Header") {
        override fun getViewModel(): Identifiable = wallWidget
    }

    class PreviousCommentsItem(val previousCommentsWidgetVM: ReplyThread) : WallItem(previousCommentsWidgetVM.id) {
        override fun getViewModel() = previousCommentsWidgetVM
    }

    class NextCommentsItem(val nextCommentsWidgetVM: NextCommentsViewModel) : WallItem(nextCommentsWidgetVM.id) {
        override fun getViewModel() = nextCommentsWidgetVM
    }

    class NextRepliesItem(private val nextRepliesWidgetVM: NextRepliesViewModel) : WallItem(nextRepliesWidgetVM.id) {
        override fun getViewModel() = nextRepliesWidgetVM
    }

    class CommentItem(val commentData: CommentViewModel) : WallItem(commentData.id) {
        /**
         * Another name for commentData that returns the same object.
         */
        val comment: CommentViewModel get() = commentData

        override fun getViewModel() = commentData
    }
}
