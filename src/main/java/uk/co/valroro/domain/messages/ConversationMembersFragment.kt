/*
 * Shows a fixed list of conversation members passed in as fragment arguments, and opens a member's
 * account when tapped. createArguments packs the friends under the "MEMBERS" key, and onCreateView
 * reads that same key, fills the adapter once and attaches it.
 */
package uk.co.valroro.domain.messages

import actionbar.ActionBarConfig
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.fragment.RecyclerFragment
import messaging.MembersAdapter
import app.platform.NavigationHandler
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R

class ConversationMembersFragment : RecyclerFragment() {

    companion object {
        fun createArguments(members: List<Friend>) = Bundle().apply {
            // The key must match the one read in onCreateView.
            putParcelableArray("MEMBERS", members.toTypedArray())
        }
    }

    /**
     * The adapter's second callback argument is ignored; every tap opens the account.
     */
    private val adapter: MembersAdapter = MembersAdapter { friend, _ ->
        openFriendAccount(friend)
    }

    private fun openFriendAccount(friend: Friend) {
        val navigator = NavigationHandler.create(requireActivity())
        navigator.startFriendAccountActivity(friend.id.toLong(), false, friend.displayName)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val retValue = super.onCreateView(inflater, container, savedInstanceState)

        // Arguments must have been built with createArguments; without "MEMBERS" the non-null
        // assertion below throws.
        val members = requireArguments().getParcelableArray("MEMBERS")

        // a restored bundle hands back a Parcelable[], so cast each element
        adapter.update(Resource.Success(members!!.map { it as Friend }))

        // set recycler view adapter
        recyclerView?.adapter = adapter

        return retValue
    }

    override fun getSpanCount() = 8
    override fun getLayoutResId() = R.layout.fragment_chat_members
    /**
     * The title is fixed and does not depend on the member list.
     */
    override fun createScreenConfig() = ActionBarConfig.titled("Members")
}
