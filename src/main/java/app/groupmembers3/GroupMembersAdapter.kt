/*
 * Supplies the group member list to a base endless adapter, passing it a shimmer loading row,
 * three layout and view holder pairs, a stable item id function and the click callback. Member
 * rows learn whether they may be managed when their holders are created.
 */
package app.groupmembers3

import qh.BaseEndlessAdapter
import qh.ShimmerViewHolder

import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.lippert.R

class GroupMembersAdapter(
    private val canManage: Boolean,
    private val onClick: (item: GroupMemberItem, position: Int) -> Unit
) :
    BaseEndlessAdapter<GroupMemberItem>(
        endlessLoaderItem = R.layout.shimmer_item_member to ShimmerViewHolder::class,
        viewHolders = listOf(
            R.layout.group_item_member_divider to DividerViewHolder::class,
            R.layout.group_info_member_item_extended to ExtendedMemberViewHolder::class,
            R.layout.group_info_member_item_extended to ExtendedInfoViewHolder::class
        ),
        itemIdProvider = {
            if (it is GroupMemberItem.Divider) {
                // Dividers get their id from the hash of their data and every other item from the
                // hash of its id, so two dividers with equal data share an id.
                it.data.hashCode()
            } else {
                it.id.hashCode()
            }
        },
        onItemClick = onClick
    ) {
    companion object {}

    override fun onNewViewHolder(
        newViewHolder: BaseEndlessListViewHolder<GroupMemberItem>
    ): BaseEndlessListViewHolder<GroupMemberItem> {
        // Only member rows take the flag; every holder then goes to the base class as it came.
        if (newViewHolder is ExtendedMemberViewHolder) {
            newViewHolder.setCanManage(canManage)
        }
        return super.onNewViewHolder(newViewHolder)
    }
}
