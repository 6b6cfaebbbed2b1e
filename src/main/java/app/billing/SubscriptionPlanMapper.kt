/*
 * Converts a subscription plan DTO into an AccountSource, using the plan name as the required
 * field and passing the title and the original icon URL through as they are.
 */
package app.billing

import app.billing.domain.AccountSource
import javax.inject.Inject

class SubscriptionPlanMapper @Inject constructor() {

    /**
     * A null, empty or whitespace-only name, such as "  ", yields null instead of an
     * AccountSource.
     */
    fun mapPlan(dto: SubscriptionPlanDto): AccountSource? =
            dto.name?.takeIf { it.isNotBlank() }?.let {
                val androidSubscriptions =
                        mutableMapOf<String, MutableSet<String>>().apply {
                            dto.androidSubscriptions.orEmpty().filterNotNull().forEach {
                                val packageName = it.packageName
                                val subscriptionId = it.subscriptionId

                                if (packageName != null && subscriptionId != null &&
                                        packageName.isNotBlank() && subscriptionId.isNotBlank()) {

                                    getOrPut(packageName) { mutableSetOf(subscriptionId) }.add(subscriptionId)
                                }
                            }
                        }

                // The title and image URL stay null when the payload omits them.
                AccountSource(
                        name = it,
                        title = dto.title,
                        imgUrl = dto.iconUrl?.original
                )
            }
}
