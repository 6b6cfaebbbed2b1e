/*
 * MembersCardAdapter shows the members passed to submitMembers, one TextView per member. Each
 * submission replaces the list and redraws every row. Each bound row builds the member's avatar
 * with the adapter's own AvatarListener, which forwards to listener. A tap on the name calls that
 * avatar's onAvatarClicked.
 */
package memberscard

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import avatar.AvatarListener
import avatars.AvatarViewModel
import newmembers.MemberItem
import uk.co.valroro.lippert.R

/** The members of a members card, side by side; a tap on one goes to [listener] as their avatar. */
class MembersCardAdapter(private val listener: MembersCardListener) : RecyclerView.Adapter<MembersCardAdapter.MemberHolder>() {
    private var members: List<MemberItem> = emptyList()
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Null keeps the layout's own text colour. The value is read only in onBindViewHolder, so rows
     * already on screen keep their colour until they are bound again.
     */
    private var usernameColor: Int? = null

    private val avatarListener = object : AvatarListener {
        override fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) = listener.onAvatarClicked(avatarWidgetVm)
    }

    class MemberHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    fun setLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
    }

    /**
     * No diff is made between the old and new lists, so every row is redrawn.
     */
    fun submitMembers(members: List<MemberItem>) {
        this.members = members
        notifyDataSetChanged()
    }

    fun setUsernameColor(color: Int) {
        usernameColor = color
    }

    override fun getItemCount() = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemberHolder(LayoutInflater.from(parent.context).inflate(R.layout.wall_item_members_card_member, parent, false) as TextView)

    override fun onBindViewHolder(holder: MemberHolder, position: Int) {
        val member = members[position]
        holder.name.text = member.friend.displayName
        usernameColor?.let(holder.name::setTextColor)
        val avatar = member.avatar(avatarListener)
        // The click listener is set again on each bind, so a recycled row acts on the member it
        // now shows.
        holder.name.setOnClickListener { avatar.onAvatarClicked() }
    }
}
