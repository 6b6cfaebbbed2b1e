package qr

import app.viewmodel.Identifiable
import rr.ListItemHolder
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry

/** A wall's card of the community's groups, and the footer that leads to all of them. */
class GroupListWidgetVM(
    groupList: List<GroupListEntry>,
    private val listener: GroupListItemListener,
    override val id: String = "WALL_GROUP_LIST"
) : Identifiable {
    val items = groupList.map(::ListItemHolder)

    fun onItemSelected(item: ListItemHolder) = listener.onItemSelected(this, item)
}
