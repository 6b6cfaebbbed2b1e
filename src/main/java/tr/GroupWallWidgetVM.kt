package tr

import app.viewmodel.Identifiable
import uk.co.valroro.disciple.core.kernel.model.entity.Group

/** The group card at the top of a group's wall: the group's name and how many members it has. */
class GroupWallWidgetVM(
    private val listener: GroupWallListener,
    val group: Group,
    override val id: String = "WALL_GROUP_" + group.id
) : Identifiable {
    fun onClicked() = listener.onGroupClicked(this)
}
