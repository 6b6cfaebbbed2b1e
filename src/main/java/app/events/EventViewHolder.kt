/*
 * Binds an event list row: the Upcoming and Past header items set the subtitle from string
 * resources, and Element items leave the view untouched.
 */
package app.events

import android.view.View
import android.widget.TextView
import app.event.model.EventListItem
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.lippert.R

class EventViewHolder(private val root: View, onClick: (EventListItem, Int) -> Unit) : BaseEndlessListViewHolder<EventListItem>(root, onClick) {

    /**
     * Looked up once on first access, then reused by every later bind.
     */
    private val eventSubtitle: TextView by lazy { root.findViewById<TextView>(R.id.event_subtitle) }

    override fun bind(element: EventListItem) {
        when (element) {
            is EventListItem.Upcoming -> eventSubtitle.setText(R.string.upcoming_events)
            is EventListItem.Past -> eventSubtitle.setText(R.string.past_events)
            is EventListItem.Element -> { }
        }
    }
}
