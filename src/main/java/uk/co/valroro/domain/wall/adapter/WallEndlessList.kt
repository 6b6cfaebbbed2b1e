/*
 * Turns a list of wall rows into views. getItemViewType maps each row subclass to an int constant,
 * and createItemViewHolder builds the matching widget for that constant inside a WidgetViewHolder,
 * wrapped in a WrapperViewHolder. The differ passed to the base list decides which rows stayed,
 * moved or changed.
 */
package uk.co.valroro.domain.wall.adapter

import android.view.ViewGroup
import app.comment.WidgetViewHolder
import app.comment.view.WallWidget
import app.host.CommentHost
import app.recycler.ItemDiffer
import app.recycler.ViewWrapper
import app.recycler.WrapperViewHolder
import invites.InviteTracker
import profile.badges.AuthorWidgetView
import profile.badges.CustomFieldsWidgetView
import profile.badges.ProfileBadgesView
import sr.GroupHeaderWidget
import tr.GroupWallWidget
import qr.GroupListWidget
import uk.co.valroro.widgets.list.BasicEndlessVMWrapList
import uk.co.valroro.widgets.wall.members.MembersCardWidget
import wall.digest.WallDigestWidget
import wall.invite.WallInviteView
import tn.WallWidget as WallRow

/**
 * The rows of a wall: its posts, and its cards (the group, the e-mail digest, the invitation, the
 * new members, the groups, the requests to join), and a profile's parts (header, badges, fields). A row is the same as long as its model's id is, and is redrawn when its
 * post changed, or when a new model stands for it.
 */
class WallEndlessList(private val inviteTracker: InviteTracker) : BasicEndlessVMWrapList<ViewWrapper, WallRow>(differ = object : ItemDiffer<WallRow> {
    /**
     * Two rows match only when they are the same subclass and their items share an id, so a post
     * and a card with equal ids are never taken for one another.
     */
    override fun areItemsTheSame(oldItemPosition: Int, oldItem: WallRow, newItemPosition: Int, newItem: WallRow) =
        oldItem::class == newItem::class && oldItem.getItem().id == newItem.getItem().id

    /**
     * A post row counts as unchanged when its post equals the old one, so a new wrapper around an
     * equal post is not redrawn. Any other row counts as unchanged only when it holds the very
     * same item instance, so even an equal copy is rebound. The cast relies on this being asked
     * only for pairs that areItemsTheSame accepted, which requires equal classes.
     */
    override fun areContentsTheSame(oldItemPosition: Int, oldItem: WallRow, newItemPosition: Int, newItem: WallRow) =
        if (oldItem is WallRow.Post) oldItem.post.getPost() == (newItem as WallRow.Post).post.getPost() else oldItem.getItem() === newItem.getItem()
}) {
    private var messagePipeHandler: CommentHost? = null

    /** Where the rows' failures show. */
    fun setMessagePipeHandler(messagePipeHandler: CommentHost) {
        this.messagePipeHandler = messagePipeHandler
    }

    // The else branch builds the group header, so GROUP_HEADER, and any type not listed here, both
    // end up there.
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): WrapperViewHolder = WrapperViewHolder(
        when (viewType) {
            POST -> WidgetViewHolder(WallWidget(parent.context))
            DIGEST -> WidgetViewHolder(WallDigestWidget(parent.context))
            INVITE -> WidgetViewHolder(WallInviteView(parent.context))
            NEW_MEMBERS -> WidgetViewHolder(MembersCardWidget(parent.context))
            GROUP_WALL -> WidgetViewHolder(GroupWallWidget(parent.context))
            GROUP_LIST -> WidgetViewHolder(GroupListWidget(parent.context))
            AUTHOR -> WidgetViewHolder(AuthorWidgetView(parent.context))
            BADGES -> WidgetViewHolder(ProfileBadgesView(parent.context))
            CUSTOM_FIELDS -> WidgetViewHolder(CustomFieldsWidgetView(parent.context))
            else -> WidgetViewHolder(GroupHeaderWidget(parent.context))
        }
    )

    // This when has no else, so it must cover every row subclass. A new subclass therefore needs a
    // type constant here and a widget in createItemViewHolder.
    override fun getItemViewType(position: Int) = when (items[position]) {
        is WallRow.Post -> POST
        is WallRow.EmailDigest -> DIGEST
        is WallRow.InviteWall -> INVITE
        is WallRow.NewMembers -> NEW_MEMBERS
        is WallRow.GroupHeader -> GROUP_HEADER
        is WallRow.GroupWall -> GROUP_WALL
        is WallRow.GroupList -> GROUP_LIST
        is WallRow.AuthorItem -> AUTHOR
        is WallRow.BadgesItem -> BADGES
        is WallRow.CustomFieldsItem -> CUSTOM_FIELDS
    }

    // Each constant must be distinct. GROUP_HEADER has no branch of its own in
    // createItemViewHolder and relies on the else branch.
    private companion object {
        const val POST = 1
        const val DIGEST = 2
        const val INVITE = 3
        const val NEW_MEMBERS = 4
        const val GROUP_HEADER = 5
        const val GROUP_WALL = 6
        const val GROUP_LIST = 7
        const val AUTHOR = 8
        const val BADGES = 9
        const val CUSTOM_FIELDS = 10
    }
}
