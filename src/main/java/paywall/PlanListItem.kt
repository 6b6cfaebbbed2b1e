/*
 * Turns a plan into an unchecked list item whose title and subtitle are styled spannables. Both
 * pick their wording by whether the plan period has at least one year. The subtitle puts the price
 * first, bold, large and in the text color, then a smaller detail-colored label.
 */
package paywall

import android.app.Application
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import paywall.Paywall.PaywallPlan
import app.paywall.StringIds
import app.ui.ThemeColor

data class PlanListItem(
    val title: CharSequence,
    val subtitle: CharSequence,
    val isChecked: Boolean,
    val plan: PaywallPlan
) {
    /**
     * Needs the Application for string resources and theme colors.
     */
    class Factory(private val application: Application) {

        /**
         * Every item starts unchecked.
         */
        fun createItem(plan: PaywallPlan): PlanListItem =
            PlanListItem(
                title = buildTitle(plan),
                subtitle = buildSubtitle(plan),
                isChecked = false,
                plan = plan
            )

        private fun buildTitle(plan: PaywallPlan): CharSequence {
            // Example: a period whose years count is 1 or more picks the yearly wording; a years
            // count of 0 picks the default.
            val mainTextRes = when {
                (plan.period().getYears() >= 1) -> StringIds.plan_title_yearly
                else -> StringIds.plan_title_default
            }

            return SpannableStringBuilder().apply {
                val boldSpan = StyleSpan(android.graphics.Typeface.BOLD)
                // Starts at 0 in a fresh builder, so the spans cover exactly the appended label.
                val primaryTextStart = length
                // AbsoluteSizeSpan's one-argument constructor takes pixels, hence the sp
                // conversion.
                val sizeSpan = AbsoluteSizeSpan(16.spToPx().toInt())
                append(application.resources.getString(mainTextRes))
                setSpan(
                    sizeSpan,
                    primaryTextStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // Both spans share one range, so the whole title is 16sp and bold.
                setSpan(
                    boldSpan,
                    primaryTextStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }

        private fun buildSubtitle(plan: PaywallPlan): CharSequence {

            val mainTextRes = when {
                (plan.period().getYears() >= 1) -> StringIds.plan_subtitle_yearly
                else -> StringIds.plan_subtitle_default
            }

            return SpannableStringBuilder().apply {
                val boldSpan = StyleSpan(android.graphics.Typeface.BOLD)
                val primaryTextStart = length
                val primarySizeSpan = AbsoluteSizeSpan(18.spToPx().toInt())
                val colorInt = ThemeColor.POST_TEXT.colorInt(application)
                val primaryColorSpan = ForegroundColorSpan(colorInt)
                append(plan.formattedPrice())
                setSpan(
                    primaryColorSpan,
                    primaryTextStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    primarySizeSpan,
                    primaryTextStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    boldSpan,
                    primaryTextStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The primary spans end at the price with an exclusive end, so the space and label
                // appended after it do not pick up the bold, size or color.
                append(" ")
                val secondaryTextStart = length
                // Secondary label: 14sp, detail color, not bold.
                val secondarySizeSpan = AbsoluteSizeSpan(14.spToPx().toInt())
                val secondaryColorInt = ThemeColor.POST_DETAIL.colorInt(application)
                val secondaryColorSpan = ForegroundColorSpan(secondaryColorInt)
                append(application.resources.getString(mainTextRes))
                setSpan(
                    secondaryColorSpan,
                    secondaryTextStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    secondarySizeSpan,
                    secondaryTextStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
}
