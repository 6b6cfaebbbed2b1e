/*
 * Binds one group element of a search list into a label and a membership-type line. A click passes
 * the last bound Group to viewClick, and elements of other kinds are ignored.
 */
package app.search

import android.view.View
import android.widget.TextView
import views.bindClick
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.localizedValue
import uk.co.valroro.lippert.R

class GroupViewHolder(
    private val root: View,
    private val viewClick: (group: Group) -> Unit
) : BaseEndlessListViewHolder2<ListElement, Void>(root) {

    private val labelView: TextView by lazy { root.findViewById<TextView>(R.id.label) }
    private val typeView: TextView by lazy { root.findViewById<TextView>(R.id.type) }

    private var boundGroup: ListElement.GroupElement? = null

    init {
        root.bindClick {
            boundGroup?.let { viewClick(it.group) }
        }
    }

    private fun bindGroup(data: ListElement?, list: Void?) {
        if (data !is ListElement.GroupElement) {
            return
        }

        boundGroup = data

        labelView.text = data.group.name
        // If membershipType or its localized value is null, the text is set to null, which clears
        // text left from an earlier bind. Otherwise the resource id is resolved through the view's
        // context.
        typeView.text = data.group.membershipType?.localizedValue()?.let { typeView.context.getString(it) }
    }

    override fun bindCustomView(element: ListElement, list: Void?) {
        bindGroup(element, list)
    }
}
