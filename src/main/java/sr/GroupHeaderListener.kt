package sr

/** Hears the group header card of a wall. */
interface GroupHeaderListener {
    fun onRefresh(groupHeaderWallWidgetVM: GroupHeaderWidgetVM)
}
