/*
 * Adapter for a group picker list that remembers one selected group and passes it to every
 * GroupViewHolder, both when the holder is created and before each bind, so the tick matches the
 * current selection.
 */
package app.groupselect

import android.view.View
import endlesslist.BaseEndlessListAdapter
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.lippert.R

class GroupSelectAdapter(private val onClick: (Group?, Int) -> Unit):
    BaseEndlessListAdapter(
        emptyStateLayoutId = R.layout.empty_list_generic,
        loadingStateLayoutId = R.layout.shimmer_item_friends_and_followings,
        itemLayoutId = R.layout.item_select_group) {

    private var selectedGroup: Group? = null

    override fun createViewHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<*, *>? {
        return GroupViewHolder(view, onClick).apply {
            setSelectedGroup(selectedGroup)
        }
    }


    override fun onBindViewHolder(holder: BaseEndlessListViewHolder2<*, *>, position: Int) {
        if (holder is GroupViewHolder) {
            // Set before calling super, so the holder already has the current selection when the
            // base binding runs.
            holder.setSelectedGroup(selectedGroup)
        }
        super.onBindViewHolder(holder, position)
    }


    /**
     * Only stores the value. Rows pick it up on their next create or bind.
     */
    fun setSelectedGroup(group: Group?) {
        this.selectedGroup = group
    }
}
