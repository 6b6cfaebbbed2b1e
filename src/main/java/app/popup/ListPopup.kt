/*
 * Shows a dropdown list of selectable items next to an anchor view and reports which one was
 * picked. show() has the companion ViewFactory build a RecyclerView layout whose ItemAdapter
 * creates an ItemViewHolder for each row. A row click runs the onSelect lambda from show(), which
 * dismisses the popup and then calls the current listener. The listener is read only at click
 * time, so setOnSelectListener may be called before or after show().
 */
package app.popup

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ui.ThemeColor
import resources.PopupViewIds
import resources.StringResourceIds

class ListPopup(
    private val anchor: View,
    private val items: List<PopupItem>,
) {
    /**
     * Null until show() runs; it keeps the reference after dismissal and is replaced on each later
     * show().
     */
    private var popupWindow: PopupWindow? = null
    private var onSelectListener: ((PopupItem) -> Unit)? = null

    @SuppressLint("InflateParams")
    fun show() {
        val view = createView(anchor.context, items, onSelect = { item ->
            popupWindow?.dismiss()
            onSelectListener?.invoke(item)
        })

        // Both measure specs are 0, which is UNSPECIFIED mode, so the view reports its natural
        // size; that width sets both the popup width and its horizontal offset.
        view.measure(0, 0)

        // The final true makes the popup focusable; its height wraps content while its width is
        // fixed to the measured width.
        val popup = PopupWindow(
            view,
            view.measuredWidth,

            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        // Colour 0 is fully transparent, so only the inflated layout is visible.
        popup.setBackgroundDrawable(ColorDrawable(0))
        popup.elevation = 20f

        // The negative x offset moves the popup left by its own width, so its right edge lines up
        // with the anchor's left edge; a 200 px wide popup spans from anchor.left - 200 to
        // anchor.left, below the anchor.
        popup.showAsDropDown(anchor, -view.measuredWidth, 0)

        popupWindow = popup
    }

    fun setOnSelectListener(listener: ((PopupItem) -> Unit)?) {
        onSelectListener = listener
    }

    class PopupItem(
        val id: String,
        val value: CharSequence
    ) {
        /**
         * DiffUtil treats two items as the same row when their ids match, and as unchanged only
         * when equals() also matches the value.
         */
        companion object PopupItemDiffCallback : DiffUtil.ItemCallback<PopupItem>() {
            override fun areContentsTheSame(
                oldItem: PopupItem,
                newItem: PopupItem
            ): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(
                oldItem: PopupItem,
                newItem: PopupItem
            ): Boolean {
                return oldItem.id == newItem.id
            }
        }

        /**
         * Equality compares id and value; with a CharSequence value, a String and a styled
         * sequence with the same text are not equal, because String.equals accepts only Strings.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PopupItem) return false

            if (id != other.id) return false
            if (value != other.value) return false

            return true
        }

        /**
         * Uses the same two fields as equals(), so equal items hash alike.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + value.hashCode()
            return result
        }

        override fun toString(): String {
            return "Item(id=$id, value=$value)"
        }
    }

    private companion object ViewFactory {
        fun createView(
            context: Context,
            items: List<PopupItem>,
            onSelect: (PopupItem) -> Unit,
        ): View {
            val layout = android.view.View.inflate(context, StringResourceIds.hintStringId, null)

            val list = layout.findViewById<RecyclerView>(PopupViewIds.list)
            val adapter = ItemAdapter(onSelect)
            list.adapter = adapter
            adapter.submitList(items)

            return layout
        }
    }

    private class ItemAdapter(private val onSelect: ((PopupItem) -> Unit)?) :
        ListAdapter<PopupItem, ItemViewHolder>(PopupItem.PopupItemDiffCallback) {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            val rootView = LayoutInflater.from(parent.context)
                .inflate(StringResourceIds.messageStringId, parent, false)
            return ItemViewHolder(rootView, onSelect)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(getItem(position))
        }


    }

    private class ItemViewHolder(
        view: View,
        function: ((PopupItem) -> Unit)?
    ) :
        RecyclerView.ViewHolder(view) {
        private val labelView = view.findViewById<TextView>(PopupViewIds.label)

        private var item: PopupItem? = null

        init {
            applyRippleTint()
            // Registered once per holder, this listener reads the currently bound item, so
            // recycled rows report their new item; before the first bind() the item is null and
            // clicks are ignored.
            itemView.setOnClickListener { view ->
                (item)?.let { function?.invoke(it) }
            }
        }

        fun bind(item: PopupItem) {
            this.item = item

            labelView.text = item.value
        }

        private fun applyRippleTint() {
            // Only a RippleDrawable foreground is tinted; any other foreground is left unchanged.
            val ripple = itemView.foreground as? RippleDrawable ?: return
            val context = itemView.context
            // 51 of 255 is a 20% alpha
            val tintColor = ColorUtils.setAlphaComponent(
                ThemeColor.POST_TINT.colorInt(context),
                51
            )
            ripple.setColor(ColorStateList.valueOf(tintColor))
        }

        companion object

    }

}
