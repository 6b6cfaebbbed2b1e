package members.directory

import android.app.Application
import androidx.recyclerview.widget.DiffUtil
import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.members.model.entity.MembersSearchResponse
import uk.co.valroro.lippert.R

/** A row of the members directory: the count of members found, then a member each. */
sealed class DirectoryItem(val id: String) {
    class Header(val title: String) : DirectoryItem("header")

    class Member(val user: MembersSearchResponse.User) : DirectoryItem(user.id) {
        val name: String get() = user.displayName
        val title: String? get() = user.title
    }

    object DiffCallback : DiffUtil.ItemCallback<DirectoryItem>() {
        override fun areItemsTheSame(oldItem: DirectoryItem, newItem: DirectoryItem) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: DirectoryItem, newItem: DirectoryItem) = when {
            oldItem is Header && newItem is Header -> oldItem.title == newItem.title
            oldItem is Member && newItem is Member -> oldItem.name == newItem.name && oldItem.title == newItem.title &&
                oldItem.user.relationship == newItem.user.relationship
            else -> false
        }
    }

    /** The rows of a first page (the header with the count, then its members), or a further page added to [current]. */
    class Factory @Inject constructor(private val application: Application) {
        fun createItems(response: MembersSearchResponse): List<DirectoryItem> =
            listOf(Header(application.resources.getQuantityString(R.plurals.members_found, response.data.totalCount, response.data.totalCount))) +
                response.data.users.map(::Member)

        fun appendItems(response: MembersSearchResponse, current: List<DirectoryItem>): List<DirectoryItem> =
            current + response.data.users.map(::Member).filter { member -> current.none { it.id == member.id } }
    }
}

/** Logs a failure of the directory's loads. */
internal fun logError(error: Throwable) = logging.logError(MembersDirectoryVM::class, error, error.message.orEmpty())
