package uk.co.valroro.disciple.core.repository.groups.model.entity

import uk.co.valroro.disciple.core.kernel.model.entity.Group

/** An entry of a list of groups: a group, or the footer that leads to all of them. */
sealed class GroupListEntry {
    data class GroupItem(val group: Group) : GroupListEntry()

    object GroupFooter : GroupListEntry()
}
