/*
 * Binds one label element of a search list into a title and an optional subtitle. Other element
 * kinds are ignored, and this holder has no click handling.
 */
package app.search

import android.view.View
import android.widget.TextView
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.lippert.R
import views.hideIf as setGone

class LabelViewHolder(
    private val root: View
) : BaseEndlessListViewHolder2<ListElement, Void>(root) {

    private val labelView: TextView by lazy { root.findViewById<TextView>(R.id.label) }
    private val labelSubtitleView: TextView by lazy { root.findViewById<TextView>(R.id.label_subtitle) }

    private fun bindLabel(data: ListElement?, list: Void?) {
        if (data !is ListElement.LabelElement) {
            return
        }

        // setGone is given true when the subtitle is null, so a recycled row does not keep showing
        // an earlier subtitle.
        labelSubtitleView.setGone(data.subtitle == null)

        labelView.text = data.label
        labelSubtitleView.text = data.subtitle
    }

    override fun bindCustomView(element: ListElement, list: Void?) {
        bindLabel(element, list)
    }
}
