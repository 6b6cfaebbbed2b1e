package app.search

import app.archive.ArchiveItem
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem

/** The search's name for an item of the archive that it finds. */
typealias ContentItem = ArchiveItem

/** A row of the search's results: a section's title (with its note when it found nothing), or one thing found. */
sealed class ListElement {
    class LabelElement(val label: String, val subtitle: String?) : ListElement()
    class GroupElement(val group: Group) : ListElement()
    class HashtagElement(val item: HashtagItem) : ListElement()
    class FriendElement(val friend: Friend) : ListElement()
    class ContentElement(val item: ArchiveItem) : ListElement()

    /** The members' title, with "See all" where more were found than the section shows. */
    class SeeAllMembersElement(val text: String, hasMore: Boolean) : ListElement() {
        val isHidden = !hasMore
    }

    /** The archive's title, with "See all" where more were found than the section shows. */
    class SeeAllArticlesElement(val text: String, hasMore: Boolean) : ListElement() {
        val isHidden = !hasMore
    }
}
