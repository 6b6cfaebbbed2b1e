/*
 * Builds the post's three-dot menu once the post's notification-block state is known.
 * loadNotificationState shows a loading state and fetches that state on the IO scheduler. The
 * result comes back on the main thread and goes to buildMenu, and a stream error goes to
 * handleMenuError. The subscription is registered with requestTrash so it can be disposed with the
 * host's other requests.
 */
package app.post

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.account.AccountRepository
import app.disposables.Disposer
import app.host.CommentHost
import app.host.CommentHost.HostMessage
import dotmenu.CommentMenuAction
import dotmenu.DotMenuViewModel
import dotmenu.MenuItem
import app.posts.PostRepository
import either.Either
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.lippert.R

class PostMenuViewModel(
    private val application: Application,
    private val requestTrash: Disposer,
    private val accountRepository: AccountRepository,
    private val postsRepository: PostRepository,
    private val dotMenuWidgetVM: DotMenuViewModel,
    override val message: MutableLiveData<HostMessage>
) : CommentHost {

    fun loadNotificationState(postId: String, authorId: String?) {
        dotMenuWidgetVM.showLoading()
        requestTrash.addDisposables(
                postsRepository
                        .getPostNotificationBlock(postId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ buildMenu(authorId, it) },
                                { handleMenuError(it) })
        )
    }

    /**
     * The onComplete block chained on handleResult's return value dismisses the menu widget.
     */
    private fun buildMenu(authorId: String?, result: Either<BasicError, Boolean>) = handleResult(result) { isBlocked ->
        val ownPost = authorId == accountRepository.getCurrentAccount()?.id
        // A blocked post offers the unmute label; an unblocked one offers the mute label.
        val blockActionLabel = if (isBlocked) R.string.unmute_notifications else R.string.mute_notifications

        // The block item is always first. An own post then gets edit and delete, giving three
        // items; anyone else's post gets only report, giving two.
        buildList<MenuItem> {
            add(MenuItem(CommentMenuAction.BLOCK_POST_NOTIFICATIONS, true, true, application.getString(blockActionLabel)))

            if (ownPost) {
                add(MenuItem(CommentMenuAction.EDIT_POST, true, true, application.getString(R.string.post_detail_edit)))
                add(MenuItem(CommentMenuAction.DELETE_POST, true, true, application.getString(R.string.post_detail_delete)))
            } else {
                add(MenuItem(CommentMenuAction.REPORT_POST, true, true, application.getString(R.string.post_detail_report)))
            }

        }.let {
            // The block state is passed along with the items, so the widget receives both the list
            // and the current mute status.
            dotMenuWidgetVM.showItems(isBlocked, it)
        }
    }.onComplete {
        dotMenuWidgetVM.dismiss()
    }

    /**
     * A stream error dismisses the menu instead of leaving it in its loading state.
     */
    private fun handleMenuError(e: Throwable) = handleError(e) {
        dotMenuWidgetVM.dismiss()
    }
}
