/*
 * Converts an event button DTO into an EventButton, returning null when the DTO has no id. A
 * missing title or url becomes empty, a missing secret becomes false, and required subscriptions
 * are filtered against the paywall.
 */
package app.event

import app.billing.SubscriptionPlanMapper2
import app.event.model.EventButton
import paywall.Paywall
import uk.co.valroro.disciple.core.service.events.dto.EventButtonDto

class EventButtonMapper(private val getRequiredSubscription: SubscriptionPlanMapper2) {

    fun map(dto: EventButtonDto, paywall: Paywall): EventButton? {

        return EventButton(
            id = dto.id?.toString() ?: return null,
            name = dto.title.orEmpty(),
            url = dto.url.orEmpty(),
            secret = dto.secret ?: false,
            requiredSubscriptions = getRequiredSubscription.filterSubscriptionPlans(paywall, dto)
        )
    }
}
