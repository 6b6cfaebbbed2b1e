package tr

/** Hears the group card at the top of a group's wall; it has nothing to say by default. */
interface GroupWallListener {
    fun onGroupClicked(groupWallWidgetVM: GroupWallWidgetVM) {}
}
