/*
 * Shows mailing list entries as checkbox rows and stores the user's toggles in the MailingItem
 * objects themselves. submitItems swaps in the caller's list and redraws every row. Each bind
 * first restores the checkbox from optOut and then binds a change handler that writes toggles
 * back, so getOptedOutIds reads the current choices. The checkbox tint and the text colour come
 * from ThemeColors on every bind.
 */
package app.mailing

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import theme.ThemeColors
import app.ui.applyTextColor
import app.ui.bindCheckedChange
import kotlinx.android.synthetic.main.mailing_list_element.view.element
import uk.co.valroro.disciple.core.repository.account.model.entity.MailingItem
import uk.co.valroro.lippert.R

class MailingListAdapter : RecyclerView.Adapter<MailingListAdapter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until submitItems runs. It then holds the caller's own
     * list, whose optOut flags the rows change in place.
     */
    private var items = emptyList<MailingItem>()

    /**
     * Collects, in list order, the ids of items whose box is checked, turned into strings. For
     * example, with ids 3 and 7 where only 7 is checked, the result is ["7"].
     */
    fun getOptedOutIds() : ArrayList<String> {
        val array = arrayListOf<String>()

        items.forEach {
            if (it.optOut)
                array.add(it.id.toString())
        }

        return array
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled row still holds the listener of the position that it showed before: it is
        // dropped before the checked state is restored, so restoring it is not reported.
        holder.itemView.element?.apply {
            setOnCheckedChangeListener(null)
            isChecked = items[position].optOut
        }

        holder.itemView.element?.text = items[position].name
        holder.setOptedOut(items[position].optOut)
        // The lambda captures this bind's position and writes the toggled state into that item.
        holder.itemView.element?.bindCheckedChange { _, isChecked->
            items[position].optOut = isChecked
        }

        // A negative attribute means "not checked", so unchecked rows get post_detail at 0.2 alpha
        // and checked rows get post_tint. The first matching spec wins.
        val colorsCheckbox = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)
            ), intArrayOf(

                ThemeColors.withAlpha(ThemeColors.of(holder.itemView.context).color(from = "post_detail"),
                    0.2f), ThemeColors.of(holder.itemView.context)
                    .color("post_tint")
            )
        )

        holder.itemView.element.buttonTintList = colorsCheckbox

        holder.itemView.element.applyTextColor(ThemeColors.of(holder.itemView.context)
            .color(from = "post_text"))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself, and parent only
        // supplies layout params.
        return ViewHolder(inflater.inflate(R.layout.mailing_list_element, parent, false))
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("NotifyDataSetChanged")
    fun submitItems(itemList: List<MailingItem>) {
        items = itemList
        // Redraws the whole list with no diffing, so every visible row rebinds.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // A position outside the list returns 0 instead of throwing. For example, with a size of
        // 2, position 5 gives 0.
        return if (items.isNotEmpty() && items.size > position) {
            items[position].id
        } else 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var optedOut = false

        fun setOptedOut(value : Boolean) {
            this.optedOut = value
        }
    }
}
