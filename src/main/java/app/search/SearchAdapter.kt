/*
 * Adapter for mixed search results: groups, hashtags, members, articles, plain headers and two
 * header rows with a see-all action. getViewType maps each ListElement subtype to its layout id
 * and inflateView inflates that id. createHolder then picks the matching holder wired to the
 * callback for that kind of item, and anything unmatched falls back to the header layout and a
 * LabelViewHolder.
 */
package app.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.adapters.EndlessListAdapter
import app.search.ContentItem
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem
import uk.co.valroro.lippert.R

class SearchAdapter(
    val hashtagClick: (HashtagItem) -> Unit,
    val groupClick: (Group) -> Unit,
    val memberClick: (Friend) -> Unit,
    val articleClick: (ContentItem) -> Unit,
    val seeAllMembersClick: () -> Unit,
    val seeAllArticlesClick: () -> Unit
) : EndlessListAdapter<ListElement, Void>(
    headerLayoutResId = R.layout.item_search_header,
    loadingLayoutResId = R.layout.shimmer_item_friends_and_followings,
    rowLayoutResId = R.layout.item_search_hashtag
) {

    /**
     * Each view type is the layout id it inflates, so the values are distinct and the branches in
     * createHolder cannot overlap.
     */
    private val groupViewType = R.layout.item_search_group
    private val hashtagViewType = R.layout.item_search_hashtag
    private val memberViewType = R.layout.item_search_member
    private val articleViewType = R.layout.item_search_article
    private val headerViewType = R.layout.item_search_header
    private val membersHeaderViewType = R.layout.item_search_header_members
    private val articlesHeaderViewType = R.layout.item_search_header_articles

    /**
     * The else branch gives a LabelViewHolder for headerViewType and for any id not listed above.
     */
    override fun createHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<ListElement, Void> = when (viewType) {
        groupViewType -> GroupViewHolder(view, groupClick)
        hashtagViewType -> HashtagViewHolder(view, hashtagClick)
        memberViewType -> FriendViewHolder(view, memberClick)
        membersHeaderViewType -> SeeAllMembersHolder(view, seeAllMembersClick)
        articlesHeaderViewType -> SeeAllArticlesHolder(view, seeAllArticlesClick)
        articleViewType -> ContentViewHolder(view, articleClick)
        else -> LabelViewHolder(view)
    }

    /**
     * The first matching subtype wins. For example, a SeeAllMembersElement yields
     * item_search_header_members, which createHolder turns into a SeeAllMembersHolder wired to
     * seeAllMembersClick.
     */
    override fun getViewType(position: Int): Int = when (items()[position]) {
        is ListElement.GroupElement -> groupViewType
        is ListElement.ContentElement -> articleViewType
        is ListElement.HashtagElement -> hashtagViewType
        is ListElement.FriendElement -> memberViewType
        is ListElement.ContentElement -> articleViewType
        is ListElement.SeeAllMembersElement -> membersHeaderViewType
        is ListElement.SeeAllArticlesElement -> articlesHeaderViewType
        else -> headerViewType
    }

    /**
     * Because viewType is a layout id, it is inflated directly, without attaching it to the
     * parent.
     */
    override fun inflateView(context: Context, viewType: Int, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(viewType, parent, false)
}
