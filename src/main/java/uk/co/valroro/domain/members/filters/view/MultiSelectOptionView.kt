/*
 * A ConstraintLayout that shows the selected option labels as a preview list and, when tapped,
 * opens a popup list of every option label to pick from. Options and selection are kept as two
 * FieldOption lists matched by label, while the preview adapter holds only label strings and is
 * kept in step by explicit submitList calls. In multi-select mode the preview shows removable
 * chips and each pick appends one. In single-select mode the preview shows one chip that reopens
 * the popup, and a pick replaces the selection. Picks and chip removals are reported through
 * onOptionSelectionChanged, but clearSelection and setSelectedOptions are not.
 */
package uk.co.valroro.domain.members.filters.view

import com.xiaofeng.flowlayoutmanager.Alignment
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager
import app.ui.ThemeColor
import theme.ThemeColors
import common.DimenUtils
import app.util.ViewUtils
import uk.co.valroro.disciple.core.service.members.dto.FieldOption
import uk.co.valroro.lippert.R

class MultiSelectOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val previewView: RecyclerView
    /**
     * Every option the popup can offer, in display order; selections are looked up here by label,
     * and the first match wins if labels repeat.
     */
    private val options = mutableListOf<FieldOption>()
    /**
     * The current picks, in the order they were made; this same list object is what gets passed to
     * onOptionSelectionChanged.
     */
    private val selectedOptions = mutableListOf<FieldOption>()

    private var multiselectable = true

    /**
     * Holds label strings, not FieldOption objects, and is replaced whenever setMultiselectable
     * runs.
     */
    private var adapter: ListAdapter<String, *>

    /**
     * Receives the live selectedOptions list rather than a copy, so later edits to the selection
     * show through any reference the listener keeps.
     */
    var onOptionSelectionChanged: (options: List<FieldOption>) -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.view_multiselect_dropdown, this, true)
        minHeight = DimenUtils.dpToPx(context, 40)
        // The tint is the POST_DETAIL colour at 20% alpha.
        backgroundTintList =
            ColorStateList.valueOf(
                ThemeColors.withAlpha(
                    ThemeColor.POST_DETAIL.colorInt(context),
                    0.2f
                )
            )
        background = ContextCompat.getDrawable(context, R.drawable.input_field_background)

        previewView = findViewById(R.id.dropDownPreview)

        // Lays out the preview chips left-aligned, wrapping onto new lines when a row is full.
        FlowLayoutManager()
            .apply {
                setAutoMeasureEnabled(true)
                setAlignment(Alignment.LEFT)
            }
            .also {
                previewView.layoutManager = it
            }

        // multiselectable is still true here, so a new view starts with the chip adapter.
        adapter = createAdapter(multiselectable)
        previewView.adapter = adapter

        isClickable = true
        isFocusable = true

        setOnClickListener {
            showDropdown()
        }
    }

    /**
     * Empties both the selection and the preview without calling onOptionSelectionChanged.
     */
    fun clearSelection() {
        selectedOptions.clear()
        adapter.submitList(emptyList())
    }

    private fun createAdapter(multiselectable: Boolean): ListAdapter<String, *> {
        return if (multiselectable) {
            // ChipAdapter has already dropped the label from its own list, so this callback only
            // has to remove the matching option and report the change.
            ChipAdapter { option ->
                options.find { it.label == option }?.let {
                    selectedOptions.remove(it)
                    onOptionSelectionChanged(selectedOptions)
                }
            }
        } else {
            // In single-select mode, tapping the one preview chip reopens the popup instead of
            // removing the chip.
            DropdownAdapter(R.layout.view_single_select_dropdown_chip) {
                showDropdown()
            }
        }
    }

    /**
     * Builds a new RecyclerView and PopupWindow on every call and does nothing while no options
     * are set.
     */
    private fun showDropdown() {
        if (options.isEmpty())
            return

        ViewUtils.hideKeyboard(this)

        val recyclerView = RecyclerView(context)

        val window =
            PopupWindow(context).apply {
                setBackgroundDrawable(ThemeColors.get(context).drawable("filters_dropdown_background"))
                isOutsideTouchable = true
                isFocusable = true
                // The popup is as wide as this view is at that moment and is a fixed 200dp tall.
                width = this@MultiSelectOptionView.width
                height = DimenUtils.dpToPx(context, 200)
                contentView = recyclerView
            }

        recyclerView.layoutManager = LinearLayoutManager(context)
        // Example: in single-select mode with "A" selected, picking "B" finds no match, clears the
        // selection, adds B, shows [B] and closes the popup. Picking "A" again matches, so nothing
        // changes and the popup stays open.
        recyclerView.adapter =
            DropdownAdapter(R.layout.item_filter_dropdown) {
                // Labels that are already selected are ignored
                selectedOptions.find { option -> option.label == it }
                    ?: run {
                        if (!isMultiselectable()) {
                            selectedOptions.clear()
                        }
                        options.find { option -> option.label == it }?.let { option ->
                            selectedOptions.add(option)
                            onOptionSelectionChanged(selectedOptions)
                        }
                        if (isMultiselectable()) {
                            appendLabel(adapter, it)
                        } else {
                            adapter.submitList(listOf(it))
                        }
                        window.dismiss()
                    }
            }.apply {
                // The popup lists every label, including those already selected.
                submitList(options.map { it.label })
            }

        window.showAsDropDown(this)
    }

    /**
     * The new adapter starts empty, so the preview shows nothing until a pick or
     * setSelectedOptions refills it, even though selectedOptions is kept.
     */
    fun setMultiselectable(multiselectable: Boolean) {
        this.multiselectable = multiselectable
        adapter = createAdapter(multiselectable)
        previewView.adapter = adapter
    }

    /**
     * Copies the given elements into this view but leaves the selection and the preview unchanged.
     */
    fun setOptions(options: List<FieldOption>) {
        this.options.clear()
        this.options.addAll(options)
    }

    /**
     * The preview is rebuilt from the new labels, with no callback fired.
     */
    fun setSelectedOptions(options: List<FieldOption>) {
        selectedOptions.clear()
        selectedOptions.addAll(options)
        adapter.submitList(selectedOptions.map { option -> option.label })
    }

    /**
     * Works on a copy of currentList, since a ListAdapter ignores a resubmitted list that is the
     * same instance it already holds.
     */
    private fun appendLabel(
        adapter: ListAdapter<String, *>,
        label: String
    ) {
        adapter
            .currentList
            .toMutableList()
            .let {
                it.add(label)
                adapter.submitList(it)
            }
    }

    fun isMultiselectable(): Boolean {
        return multiselectable
    }

    class ChipAdapter(private val onItemClick: (String) -> Unit) :
        ListAdapter<String, ChipAdapter.ChipViewHolder>(DiffCallback.DIFF_CALLBACK) {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ChipViewHolder {
            val view =
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.view_multiselect_dropdown_chip, parent, false)

            // Removes the tapped label and calls onItemClick only after the new list has been
            // committed, so the owner sees the chip already gone.
            return ChipViewHolder(view) { position ->
                val option = getItem(position)
                currentList.toMutableList()
                    .let {
                        it.removeAt(position)
                        submitList(it) {
                            onItemClick(option)
                        }
                    }
            }
        }

        override fun onBindViewHolder(
            holder: ChipViewHolder,
            position: Int
        ) {
            holder.bind(getItem(position))
        }

        class ChipViewHolder(itemView: View, onItemClick: (bindingAdapterPosition: Int) -> Unit) :
            RecyclerView.ViewHolder(itemView) {

            private val labelView: TextView

            init {
                labelView = itemView.findViewById(R.id.label)
                itemView.setOnClickListener {
                    onItemClick(bindingAdapterPosition)
                }
            }

            fun bind(label: String) {
                labelView.text = label
            }
        }
    }

    /**
     * The layout is passed in so that both popup rows and the single-select chip can use this
     * adapter. A null onItemClick leaves the rows without a click listener.
     */
    class DropdownAdapter(
        private val layoutResId: Int,
        private val onItemClick: ((String) -> Unit)?
    ) : ListAdapter<String, DropdownAdapter.DropdownViewHolder>(DiffCallback.DIFF_CALLBACK) {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DropdownViewHolder {
            val view =
                LayoutInflater
                    .from(parent.context)
                    .inflate(layoutResId, parent, false)

            return DropdownViewHolder(view, onItemClick)
        }

        override fun onBindViewHolder(
            holder: DropdownViewHolder,
            position: Int
        ) {
            holder.bind(getItem(position))
        }

        class DropdownViewHolder(view: View, onItemClick: ((String) -> Unit)?) :
            RecyclerView.ViewHolder(view) {

            private val labelView: TextView
            /**
             * The label last bound to this holder, so a click reports whichever row the holder
             * shows now.
             */
            private var text: String? = null

            init {
                labelView = view.findViewById(R.id.label)
                if (onItemClick == null) {
                    view.setOnClickListener(null)
                } else {
                    view.setOnClickListener {
                        text?.let {
                            onItemClick.invoke(it)
                        }
                    }
                }
            }

            fun bind(text: String) {
                this.text = text
                labelView.text = text
            }
        }
    }

    /**
     * Labels count as the same item when they are equal strings, so two equal labels are treated
     * as one item when lists are diffed.
     */
    class DiffCallback : DiffUtil.ItemCallback<String>() {

        override fun areItemsTheSame(
            oldItem: String,
            newItem: String
        ): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: String,
            newItem: String
        ): Boolean {
            return oldItem == newItem
        }

        companion object {
            /**
             * One shared instance used by both adapters.
             */
            val DIFF_CALLBACK = DiffCallback()
        }
    }
}
