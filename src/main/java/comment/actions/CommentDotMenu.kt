/*
 * Builds the three-dot menu for one comment and hands it to DotMenuViewModel. Comments by others
 * get a report entry. The current user's own comments get edit and delete entries, worded for a
 * comment or a reply. Every menu ends with a block entry.
 */
package comment.actions

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.account.AccountRepository
import app.comments.input.Comment
import dotmenu.CommentMenuAction
import dotmenu.DotMenuViewModel
import dotmenu.MenuItem2
import app.host.CommentHost
import uk.co.valroro.lippert.R

class CommentDotMenu(
        private val application: Application,
        private val accountRepository: AccountRepository,
        private val dotMenuWidgetVM: DotMenuViewModel,
        override val message: MutableLiveData<CommentHost.HostMessage>) : CommentHost {

    fun buildMenu(comment: Comment) {
        // The author id is converted to a string to match the account id. With no current account,
        // the left side is null and the comment counts as someone else's.
        val isCurrentUserMessage = accountRepository.getCurrentAccount()?.id == comment.authorId.toString()

        val menuItems = ArrayList<MenuItem2>()
        if (!isCurrentUserMessage) {
            menuItems.add(MenuItem2(CommentMenuAction.REPORT_COMMENT, true, true,
                    application.getString(R.string.report_comment)))
        } else {
            // A null replyToId marks a top-level comment, and any other value picks the reply
            // wording.
            val editText = if (comment.replyToId == null) application.getString(R.string.edit_comment) else application.getString(R.string.edit_reply)
            val deleteText = if (comment.replyToId == null) application.getString(R.string.delete_comment) else application.getString(R.string.delete_reply)
            menuItems.add(MenuItem2(CommentMenuAction.EDIT_COMMENT, true, true, editText))
            menuItems.add(MenuItem2(CommentMenuAction.DELETE_COMMENT, true, true, deleteText))
        }

        // Added in both branches and always last, with both flags false, unlike the entries above.
        menuItems.add(MenuItem2(CommentMenuAction.BLOCK_POST_NOTIFICATIONS, false, false, application.getString(R.string.fm_block_user)))

        dotMenuWidgetVM.showMenu(false, menuItems)
    }
}
