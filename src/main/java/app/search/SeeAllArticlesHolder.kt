/*
 * Header row for the article section. It shows the element's text and shows the see-all button
 * unless the element is marked hidden. Tapping the button calls the callback with no argument.
 */
package app.search

import android.view.View
import android.widget.TextView
import app.ui.setVisible
import app.widget.ViewClickBinder
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.lippert.R

class SeeAllArticlesHolder(val view: View, val seeAllClick: () -> Unit) :
    BaseEndlessListViewHolder2<ListElement, Void>(view) {

    val label by lazy { view.findViewById<TextView>(R.id.label) }
    val seeAll by lazy { view.findViewById<View>(R.id.btnSeeAll) }

    init {
        // Only the see-all button is bound here, not the whole row.
        ViewClickBinder.bindClick(seeAll) {
            seeAllClick()
        }
    }

    override fun bindCustomView(element: ListElement, payload: Void?) {
        if (element is ListElement.SeeAllArticlesElement) {
            label.text = element.text
            // A hidden element hides the button, so no see-all tap can reach the callback.
            seeAll.setVisible(!element.isHidden)
        }
    }
}
