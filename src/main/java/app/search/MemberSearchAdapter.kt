/*
 * Endless list adapter for member search results. Friend elements get the member layout and every
 * other element gets the header layout, with the layout resource id doubling as the view type.
 */
package app.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.adapters.EndlessListAdapter
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R

class MemberSearchAdapter(val memberClick: (Friend) -> Unit) : EndlessListAdapter<ListElement, Void>(
    headerLayoutResId = R.layout.item_search_header,
    loadingLayoutResId = R.layout.shimmer_item_friends_and_followings,
    rowLayoutResId = R.layout.item_search_member
) {

    private val memberViewType = R.layout.item_search_member
    private val headerViewType = R.layout.item_search_header

    /**
     * Any view type other than the member one, the header included, gets a LabelViewHolder.
     */
    override fun createHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<ListElement, Void> =
        if (viewType == memberViewType) FriendViewHolder(view, memberClick) else LabelViewHolder(
            view
        )

    override fun getViewType(position: Int): Int =
        if (items()[position] is ListElement.FriendElement) memberViewType else headerViewType

    /**
     * viewType is itself a layout id, so it is inflated as is, without attaching it to the parent,
     * which is left to the RecyclerView.
     */
    override fun inflateView(context: Context, viewType: Int, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(viewType, parent, false)
}
