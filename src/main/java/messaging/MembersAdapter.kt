/*
 * MembersAdapter shows the members from the latest update. Each update replaces the list and
 * redraws every row. Rows are FriendViewHolders that receive onClick when they are created, so the
 * holder decides when to call it and which Int to pass.
 */
package messaging

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.view.FriendViewHolder
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R

/** The members of a conversation; a tap gives the member with the holder's code. */
class MembersAdapter(private val onClick: (Friend, Int) -> Unit) : RecyclerView.Adapter<FriendViewHolder>() {
    private var members: List<Friend> = emptyList()

    fun update(resource: Resource<Friend>) {
        members = resource.data
        notifyDataSetChanged()
    }

    override fun getItemCount() = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FriendViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_member, parent, false), onClick)

    override fun onBindViewHolder(holder: FriendViewHolder, position: Int) = holder.bindCustomView(members[position], null)
}
