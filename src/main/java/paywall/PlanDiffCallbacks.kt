package paywall

import androidx.recyclerview.widget.DiffUtil

/** The same plan card is the same store product; its contents change with the plan's state. */
object PlanDiffCallbacks : DiffUtil.ItemCallback<PlanCardItem>() {
    override fun areItemsTheSame(oldItem: PlanCardItem, newItem: PlanCardItem): Boolean =
        oldItem.plan.sku == newItem.plan.sku

    override fun areContentsTheSame(oldItem: PlanCardItem, newItem: PlanCardItem): Boolean =
        oldItem == newItem
}

/** The same list item is the same store product; a change of selection changes its contents. */
class PlanItemDiffCallback : DiffUtil.ItemCallback<PlanListItem>() {
    override fun areItemsTheSame(oldItem: PlanListItem, newItem: PlanListItem): Boolean =
        oldItem.plan.sku == newItem.plan.sku

    override fun areContentsTheSame(oldItem: PlanListItem, newItem: PlanListItem): Boolean =
        oldItem == newItem
}
