package app.events

import android.view.View
import app.event.model.EventListItem
import qh.BaseEndlessAdapter
import uk.co.valroro.adapter.BaseEndlessListViewHolder

/** The events list's rows: an event as a card (the first holder), a heading as a subtitle (the second). */
object EventsAdapterDefaults : BaseEndlessAdapter.Defaults<EventListItem> {
    override fun itemId(item: EventListItem) = item.id.hashCode()

    override fun viewType(item: EventListItem) = if (item is EventListItem.Element) 0 else 1
}

/** The row that says that there are no events. */
class EmptyEventsViewHolder(root: View, onClick: (EventListItem, Int) -> Unit) : BaseEndlessListViewHolder<EventListItem>(root, onClick)
