/*
 * Adapts a list of PlanCardItem entries to plan cards in a RecyclerView, with list diffing handled
 * by PlanDiffCallbacks. Each PlanViewHolder receives the period formatter and two click callbacks.
 * Its init block wires the buy and manage buttons once and shapes the card, and bind() then fills
 * the views through a fixed series of bindX steps. Most views are reached with safe calls, so a
 * layout without a given id simply skips that step. The click listeners read the plan most
 * recently passed to bind(), which lets recycled holders act on their new item.
 */
package paywall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.paywall.LayoutIds
import app.paywall.ViewIds
import app.ui.ThemeColor
import com.google.android.material.card.MaterialCardView
import images.IconLoader
import paywall.Paywall
import paywall.Paywall.PaywallPlan

class PlanAdapter2(
    private val periodStringFactory: PeriodFormatter,
    private val onManageSubscriptionClick: (String) -> Unit,
    private val onBuySubscriptionClick: (Paywall.PaywallPlan) -> Unit,
) : ListAdapter<PlanCardItem, PlanAdapter2.PlanViewHolder>(
    PlanDiffCallbacks.createAdapter()
) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PlanViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.planItem, parent, false)
        return PlanViewHolder(
            view = view,
            periodStringFactory = periodStringFactory,
            onManageSubscriptionClick = onManageSubscriptionClick,
            onBuySubscriptionClick = onBuySubscriptionClick,
        )
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        // A null item leaves the holder as it was instead of binding.
        val planUIEntity = getItem(position) ?: return
        holder.bind(planUIEntity)
    }


    class PlanViewHolder(
        val view: View,
        val periodStringFactory: PeriodFormatter,
        onManageSubscriptionClick: (String) -> Unit,
        onBuySubscriptionClick: (Paywall.PaywallPlan) -> Unit,
    ) : RecyclerView.ViewHolder(view) {
        /**
         * findViewById returns null when the inflated layout lacks the id, which is why later
         * steps use safe calls.
         */
        val buyButton = view.findViewById<Button>(ViewIds.buyButton)
        val secondaryButton = view.findViewById<Button>(ViewIds.secondaryButton)
        val manageButton = view.findViewById<Button>(ViewIds.manageButton)
        val titleView = view.findViewById<TextView>(ViewIds.title)
        val subtitleView = view.findViewById<TextView>(ViewIds.subtitle)
        val priceView = view.findViewById<TextView>(ViewIds.price)
        val description = view.findViewById<WebView>(ViewIds.description)
        val planCard = view.findViewById<MaterialCardView>(ViewIds.planCard)
        val badgeView = view.findViewById<TextView>(ViewIds.badge)
        val iconView = view.findViewById<ImageView>(ViewIds.icon)
        val tintedCard = view.findViewById<MaterialCardView>(ViewIds.tintedCard)

        /**
         * Holds the card bound most recently, so the click listeners act on the current row.
         */
        private var plan: PlanCardItem? = null

        init {
            buyButton?.setOnClickListener {
                // The buy callback receives the whole PaywallPlan.
                plan?.plan?.let(onBuySubscriptionClick)
            }
            manageButton?.setOnClickListener {
                // The manage callback receives only the plan's manageUrl and does not fire when
                // that URL is null.
                plan?.plan?.manageUrl?.let(onManageSubscriptionClick)
            }
            applyCardShape()
        }


        fun bind(planUIEntity: PlanCardItem) {
            this.plan = planUIEntity
            val paywallPlan = planUIEntity.plan
            bindTitle(paywallPlan)
            bindPrice(paywallPlan)
            bindSubtitle(paywallPlan)
            bindButtons(planUIEntity)
            bindDescription(paywallPlan)
            bindIcon(paywallPlan)
            bindCardTint(paywallPlan)
            bindBadge(planUIEntity)
        }

        private fun bindCardTint(paywallPlan: PaywallPlan) {
            // Only a purchased plan gets the tinted stroke.
            tintedCard?.applyStroke(
                color = ThemeColor.POST_TINT.colorInt(view.context),
                hasStroke = paywallPlan.isPurchased,
                strokeWidth = 1
            )
        }


        /**
         * The WebView is shown only for non-blank HTML; blank but non-null HTML is still loaded
         * while the view stays hidden.
         */
        private fun bindDescription(paywallPlan: PaywallPlan) {
            val html = paywallPlan.description
            description?.isVisible = !html.isNullOrBlank()
            html?.let { description?.loadHtml(it) }
        }

        /**
         * The icon is hidden right away when either the URL or the title is blank. Otherwise it
         * keeps its previous visibility until the loader's success or failure callback sets it,
         * which matters for recycled holders.
         */
        private fun bindIcon(paywallPlan: PaywallPlan) {
            if (iconView == null) return
            val iconUrl = paywallPlan.iconUrl;
            val title = paywallPlan.title

            if (iconUrl.isNullOrBlank() || title.isNullOrBlank()) {
                iconView.isVisible = false
                return
            }

            IconLoader.load(
                url = iconUrl,
                context = iconView.context,
                tint = ThemeColor.POST_TEXT.colorInt(view.context),
                iconView = iconView,
                onSuccess = { iconView.isVisible = true },
                onFailure = { iconView.isVisible = false }
            )
        }

        private fun bindTitle(paywallPlan: PaywallPlan) {
            // A null or blank title hides the view; the subtitle below is a non-null string and is
            // hidden only when blank.
            titleView?.isVisible = !paywallPlan.title.isNullOrBlank()
            titleView?.text = paywallPlan.title
        }

        private fun bindSubtitle(paywallPlan: PaywallPlan) {
            subtitleView?.isVisible = paywallPlan.subtitle.isNotBlank()
            subtitleView?.text = paywallPlan.subtitle
        }

        private fun bindPrice(paywallPlan: PaywallPlan) {
            // The price view shows only the formatted period of the plan.
            priceView?.text = periodStringFactory.formatPeriod(paywallPlan.period)
        }

        /**
         * Purchased plans hide the buy button and show the secondary one; unpurchased plans do the
         * reverse. The buy button is disabled when the item is not available, and the manage
         * button follows isManageable() on its own.
         */
        private fun bindButtons(planUIEntity: PlanCardItem, ) {
            val paywallPlan = planUIEntity.plan
            buyButton?.isVisible = !paywallPlan.isPurchased
            buyButton?.text = paywallPlan.buttonText
            buyButton?.isEnabled = planUIEntity.isAvailable

            secondaryButton?.isVisible = paywallPlan.isPurchased
            manageButton?.isVisible = planUIEntity.isManageable()
        }

        /**
         * isIncluded has three states: null hides both views; true shows planCard and hides the
         * badge; false shows the badge and hides planCard.
         */
        private fun bindBadge(planUIEntity: PlanCardItem) {

            val isIncluded = planUIEntity.isIncluded
            if (isIncluded == null) {
                badgeView?.isGone = true
                planCard?.isGone = true
            } else {
                badgeView?.isVisible = !isIncluded
                planCard?.isVisible = isIncluded
            }
        }

        /**
         * Runs once from init, because the shape does not depend on the plan: top corners get a 5
         * dp radius and bottom corners get none.
         */
        private fun applyCardShape() {
            planCard.shapeAppearanceModel = planCard.shapeAppearanceModel
                .toBuilder()
                .setTopLeftCorner(0, 5.dpToPx())
                .setTopRightCorner(0, 5.dpToPx())
                .setBottomLeftCorner(0, 0f)
                .setBottomRightCornerSize(0f)
                .build()
        }
    }


}
