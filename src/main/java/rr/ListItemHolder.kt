package rr

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry

/** One entry of a group list card, as its row shows it. */
class ListItemHolder(entry: GroupListEntry) {
    val value: LiveData<GroupListEntry> = MutableLiveData(entry)
}
