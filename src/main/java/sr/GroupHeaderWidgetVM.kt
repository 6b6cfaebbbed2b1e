package sr

import app.viewmodel.Identifiable

/** The group header card of a wall: how many ask to join the group, and a tap that looks again. */
class GroupHeaderWidgetVM(
    private val listener: GroupHeaderListener,
    val initialMemberCount: Int,
    override val id: String = "WALL_GROUP_HEADER"
) : Identifiable {
    fun refresh() = listener.onRefresh(this)
}
