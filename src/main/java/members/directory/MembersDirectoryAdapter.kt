/*
 * Shows a members directory in a RecyclerView where the first row is a header and every later row
 * is a member. Each member row forwards profile and message taps to the two callbacks passed in.
 * ListAdapter diffs submitted lists with DirectoryItem.DiffCallback. getItemViewType picks the
 * holder kind from the position alone, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the item to that holder's bind.
 */
package members.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import avatar.AvatarListener
import avatars.AvatarViewModel
import extensions.debounceClicks
import app.ui.setVisible as setVisibleOrGone
import images.ImageLoader
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.avatar.AvatarWidget

class MembersDirectoryAdapter(
    private val owner: LifecycleOwner,
    private val onProfileClicked: (DirectoryItem) -> Unit,
    private val onMessageClicked: (DirectoryItem) -> Unit
) : ListAdapter<DirectoryItem, RecyclerView.ViewHolder>(DirectoryItem.DiffCallback) {

    /**
     * Binding uses safe casts, so an item whose kind does not match the holder chosen by position
     * is left unbound instead of throwing. For example, a Member at position 0 gets a
     * HeaderViewHolder and is not bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (item) {
            is DirectoryItem.Member -> (holder as? MemberViewHolder)?.bind(item)
            is DirectoryItem.Header -> (holder as? HeaderViewHolder)?.bind(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = layoutInflater.inflate(R.layout.item_member_directory_header, parent, false)
                HeaderViewHolder(view)
            }
            VIEW_TYPE_MEMBER -> {
                val view = layoutInflater.inflate(R.layout.item_member_directory, parent, false)
                MemberViewHolder(view, owner, onProfileClicked, onMessageClicked)
            }
            else -> {
                // Only the two constants returned by getItemViewType are expected here.
                throw IllegalStateException("Not supported view type")
            }
        }
    }

    /**
     * The view type is decided by position, not by the item: position 0 gives VIEW_TYPE_HEADER,
     * and positions 1 and up give VIEW_TYPE_MEMBER.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_MEMBER

    companion object {
        internal const val VIEW_TYPE_HEADER = 0
        internal const val VIEW_TYPE_MEMBER = 1
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val label: TextView by lazy { itemView.findViewById<TextView>(R.id.label) }

        fun bind(item: DirectoryItem.Header) {
            label.text = item.title
        }
    }

    /**
     * The holder keeps the lifecycle owner and both callbacks for its whole life, and each view is
     * looked up once on first access and reused across rebinds.
     */
    class MemberViewHolder(
        private val root: View,
        private val owner: LifecycleOwner,
        private val onProfileClicked: (DirectoryItem) -> Unit,
        private val onMessageClicked: (DirectoryItem) -> Unit
    ) : RecyclerView.ViewHolder(root) {
        internal val memberName: TextView by lazy { root.findViewById<TextView>(R.id.member_name) }
        internal val memberTitle: TextView by lazy { root.findViewById<TextView>(R.id.member_title) }
        internal val avatarWidget: AvatarWidget by lazy { root.findViewById<AvatarWidget>(R.id.member_avatar) }
        internal val messageButton: View by lazy { root.findViewById<View>(R.id.btnMessage) }

        /**
         * This runs on every rebind of a recycled holder, so it builds a fresh AvatarViewModel and
         * re-registers both click handlers to capture the current item rather than the previous
         * one.
         */
        fun bind(item: DirectoryItem.Member) {
            // Only the first badge is shown, and with no badges its name and svg url reach setUser
            // as null.
            val entityBadge = item.user.badges.getOrNull(0)

            val avatarViewModel = AvatarViewModel(object : AvatarListener {
                override fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) {
                    onProfileClicked(item)
                }
            })

            avatarWidget.bind(owner, avatarViewModel)
            avatarWidget.badgeImageSize = 16
            avatarWidget.badgePadding = 4
            avatarWidget.verifiedMarkSize = 28

            avatarViewModel.setUser(
                item.user.id,
                item.user.avatar,
                entityBadge?.name,
                entityBadge?.svgUrl,
                item.user.verified,
                ImageLoader.ContentKind.POST
            )

            memberName.text = item.name
            memberTitle.text = item.title

            // The button's visibility depends on whether the relationship is anything other than
            // FRIEND.
            messageButton.setVisibleOrGone(item.user.relationship != Relationship.FRIEND)
            messageButton.debounceClicks {
                onMessageClicked(item)
            }
            root.debounceClicks {
                onProfileClicked(item)
            }
        }
    }
}
