/*
 * Row holder for a hashtag result. It shows the tag text and a post count formatted through the
 * number_of_posts string, and reports the bound hashtag on click.
 */
package app.search

import android.view.View
import android.widget.TextView
import app.widget.ViewClickBinder
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem
import uk.co.valroro.lippert.R

class HashtagViewHolder(
    val view: View,
    val hashtagClick: (HashtagItem) -> Unit
) : BaseEndlessListViewHolder2<ListElement, Void>(view) {

    val label by lazy { view.findViewById<TextView>(R.id.label) }
    val count by lazy { view.findViewById<TextView>(R.id.count) }
    private var currentItem: ListElement.HashtagElement? = null

    init {
        // Before the first bind, currentItem is null, so a click does nothing.
        ViewClickBinder.bindClick(view) { currentItem?.let { hashtagClick(it.item) } }
    }

    override fun bindCustomView(element: ListElement, payload: Void?) {
        // Elements of any other ListElement type are ignored, leaving the previous text and click
        // target in place.
        if (element is ListElement.HashtagElement) {
            currentItem = element
            label.text = element.item.text
            count.text = count.context.getString(R.string.number_of_posts, element.item.count)
        }
    }
}
