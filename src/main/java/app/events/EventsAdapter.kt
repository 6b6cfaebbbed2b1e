/*
 * Configures the endless list adapter for events with an empty-state layout, a shimmer placeholder
 * layout and two event row layouts, then turns shimmer off at construction.
 */
package app.events

import qh.BaseEndlessAdapter
import qh.ShimmerViewHolder
import app.event.model.EventListItem
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.lippert.R

class EventsAdapter(
    val eventTimeFactory: EventTimeFactory,
    onClick: (EventListItem, Int) -> Unit)
    : BaseEndlessAdapter<EventListItem>(
        Pair(R.layout.empty_list_events, EmptyEventsViewHolder::class),
        null,
        Pair(R.layout.shimmer_item_gigsevent, ShimmerViewHolder::class),
        listOf(
                Pair(R.layout.item_gigsevent_future, GigEventViewHolder::class),
                Pair(R.layout.item_gigsevent_subtitle, EventViewHolder::class)
        ),
        EventsAdapterDefaults,
        onClick
) {

    init {
        showShimmer = false
    }

    /**
     * Only GigEventViewHolder instances receive the shared EventTimeFactory, so that row type
     * alone formats times with it; any other holder is returned untouched.
     */
    override fun onNewViewHolder(newViewHolder: BaseEndlessListViewHolder<EventListItem>): BaseEndlessListViewHolder<EventListItem> {
        val gigHolder: GigEventViewHolder? = newViewHolder as? GigEventViewHolder
        gigHolder?.setBinder(eventTimeFactory)
        return newViewHolder
    }

}
