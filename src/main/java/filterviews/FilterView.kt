package filterviews

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import memberfilters.FilterOption
import uk.co.valroro.domain.members.filters.view.MultiSelectOptionView
import uk.co.valroro.lippert.R

/** A filter whose selection can be cleared from outside. */
interface ClearableFilter {
    fun clear()
}

/** One filter of the filters screen: the field's title over its options. */
class FilterView(context: Context) : LinearLayout(context), ClearableFilter {
    private val title: TextView
    private val options: MultiSelectOptionView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_filter, this, true)
        title = findViewById(R.id.filter_title)
        options = findViewById(R.id.filter_options)
    }

    /** Shows [filter]; a change of its selection is kept in it, then [onChanged] runs. */
    fun bind(filter: FilterOption, onChanged: () -> Unit) {
        title.text = filter.title
        options.setOptions(filter.options)
        options.setMultiselectable(filter.multiselect)
        options.setSelectedOptions(filter.selected)
        options.onOptionSelectionChanged = { selected ->
            filter.selected = selected.toList()
            onChanged()
        }
    }

    /** The first filter has no space above it. */
    fun markFirst() = setPadding(paddingLeft, 0, paddingRight, paddingBottom)

    override fun clear() = options.clearSelection()
}
