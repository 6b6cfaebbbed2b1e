/*
 * Shows paywall plans as tappable rows with a title, a subtitle and a display-only checkbox, and
 * reports a row through onItemSelected when a tap checks it. Binding sets the text and checked
 * state, scales the row toward its checked or unchecked size and restyles card roots. Diffing goes
 * through createAdapter, so the installed AdapterFactory decides the differ config.
 */
package paywall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import app.paywall.LayoutIds
import app.paywall.ViewIds
import app.ui.ThemeColor

class PlanAdapter(
    val onItemSelected: (PlanListItem) -> Unit
) : ListAdapter<PlanListItem, PlanAdapter.PlanViewHolder>(PlanItemDiffCallback().createAdapter()) {

    companion object Companion

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        return PlanViewHolder(
            view = LayoutInflater.from(parent.context).inflate(LayoutIds.item_plan, parent, false),
            onItemSelected = onItemSelected
        )
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }

    class PlanViewHolder(
        view: View,
        val onItemSelected: (PlanListItem) -> Unit
    ) :  RecyclerView.ViewHolder(view) {

        val titleView: TextView = view.findViewById(ViewIds.plan_title)
        val subtitleView: TextView = view.findViewById(ViewIds.plan_subtitle)
        val checkBox: CheckBox = view.findViewById(ViewIds.plan_checkbox)
        var boundItem: PlanListItem? = null

        init {
            // Taps land on itemView's listener; the checkbox only reflects state.
            checkBox.isClickable = false
            applyCheckTint()
            setClickListener()
        }

        private fun applyCheckTint() {
            val context = itemView.context
            val checked = ThemeColor.POST_TINT.colorInt(context)
            val unchecked = ThemeColor.POST_DETAIL.colorInt(context)
            // The first matching state wins: checked uses the checked color, and the empty state
            // set matches everything else.
            val tintStateList = android.content.res.ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(
                    checked,
                    unchecked
                )
            )
            checkBox.buttonTintList = tintStateList
        }

        fun setClickListener() {
            itemView.setOnClickListener {
                // The callback fires only when the tap leaves the row checked.
                updateChecked(!checkBox.isChecked)
                if (checkBox.isChecked) {
                    boundItem?.let(onItemSelected)
                }
            }
        }

        fun bind(item: PlanListItem) {
            // Runs before boundItem is set, so the first bind of a holder jumps to its scale with
            // zero duration and later binds animate.
            animateSelection(item)
            boundItem = item
            titleView.text = item.title
            subtitleView.text = item.subtitle
            checkBox.contentDescription = item.title
            updateChecked(item.isChecked)
            applyCardStyle(item)
        }

        private fun updateChecked(isChecked: Boolean) {
            checkBox.isChecked = isChecked
            // A checked row is disabled, and a disabled itemView ignores taps, so the user cannot
            // uncheck it until it is rebound with isChecked false.
            itemView.isEnabled = !isChecked
            checkBox.isEnabled = !isChecked
        }

        private fun animateSelection(item: PlanListItem) {
            val (startScale, endScale) =
                if (item.isChecked) 0.95f to 1f
                else 1f to 0.95f
            // Example: a later bind with isChecked false animates from 1 to 0.95 over the platform
            // short animation time. The start scale is fixed, so rebinding an unchanged item
            // replays its animation.
            val duration = if (boundItem == null) 0L else itemView.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            animateScale(itemView, startScale, endScale, duration)
        }

        private fun animateScale(
            targetView: View,
            startScale: Float,
            endScale: Float,
            duration: Long
        ) {
            // Pivots at the view's center; fillAfter keeps the end scale after the animation
            // finishes.
            val scale = ScaleAnimation(
                startScale,
                endScale,
                startScale,
                endScale,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            ).apply {
                fillAfter = true
                setDuration(duration)
            }
            // Cancels any running scale before starting the new one.
            targetView.clearAnimation()
            targetView.startAnimation(scale)
        }

        private fun applyCardStyle(item: PlanListItem) {
            // Only MaterialCardView roots get a stroke; other roots keep their look.
            val card = itemView as? MaterialCardView ?: return
            val context = card.context
            val strokeColor = ThemeColor.POST_DETAIL.colorInt(context)
            card.applyStroke(strokeColor, item.isChecked, 2)
        }
    }
}
