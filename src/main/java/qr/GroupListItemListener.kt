package qr

import rr.ListItemHolder

/** Hears the entries of a group list card. */
interface GroupListItemListener {
    fun onItemSelected(list: GroupListWidgetVM, item: ListItemHolder)
}
