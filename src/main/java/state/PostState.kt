package state

/** A new post asked for: on the group [groupKey], or first on a group that the member picks ([selectGroup]). */
data class PostState(val groupKey: String?, val selectGroup: Boolean)
