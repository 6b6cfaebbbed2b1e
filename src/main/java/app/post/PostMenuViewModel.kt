package app.post

import android.app.Application
import androidx.lifecycle.v_2
import app.account.AccountRepository
import app.disposables.Disposer
import app.host.CommentHost
import app.host.CommentHost.HostMessage
import app.menu.CommentMenuAction
import app.menu.DotMenuViewModel
import app.menu.MenuItem
import app.posts.PostRepository
import app.result.Result
import uk.co.valroro.lippert.R

class PostMenuViewModel(
    private val application: Application,
    private val requestTrash: Disposer,
    private val accountRepository: AccountRepository,
    private val postsRepository: PostRepository,
    private val dotMenuWidgetVM: DotMenuViewModel,
    override val message: v_2<HostMessage>
) : CommentHost {

    fun loadNotificationState(postId: String, authorId: String?) {
        // Loading stays visible until the block state arrives or the request fails.
        dotMenuWidgetVM.showLoading()
        requestTrash.addDisposables(
                postsRepository
                        .getPostNotificationBlock(postId)
                        .u0(oe.a_2.c())
                        .g0(rd.a_2.a())
                        .q0({ buildMenu(authorId, it) },
                                { handleMenuError(it) })
        )
    }

    private fun buildMenu(authorId: String?, result: Result<Boolean>) = handleResult(result) { isBlocked ->
        val ownPost = authorId == accountRepository.currentAccount?.id
        // The label offers the opposite of the current mute state.
        val blockActionLabel = if (isBlocked) R.string.unmute_notifications else R.string.mute_notifications

        buildList<MenuItem> {
            // The mute toggle always comes first, owners then get edit and delete, and everyone
            // else gets only report.
            add(MenuItem(CommentMenuAction.BLOCK_POST_NOTIFICATIONS, true, true, application.getString(blockActionLabel)))

            if (ownPost) {
                add(MenuItem(CommentMenuAction.EDIT_POST, true, true, application.getString(R.string.post_detail_edit)))
                add(MenuItem(CommentMenuAction.DELETE_POST, true, true, application.getString(R.string.post_detail_delete)))
            } else {
                add(MenuItem(CommentMenuAction.REPORT_POST, true, true, application.getString(R.string.post_detail_report)))
            }

        }.let {
            // The current block state is passed on together with the items.
            dotMenuWidgetVM.showItems(isBlocked, it)
        }
    }.onComplete {
        dotMenuWidgetVM.dismiss()
    }

    /**
     * On failure the menu is dismissed so it does not stay in the loading state.
     */
    private fun handleMenuError(e: Throwable) = handleError(e) {
        dotMenuWidgetVM.dismiss()
    }
}
