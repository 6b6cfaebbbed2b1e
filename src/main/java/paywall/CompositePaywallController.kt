/*
 * Routes each paywall entity to one of two controllers: the single-tier one for single-period
 * entities, the multi-tier one otherwise. Events from both are merged into one LiveData, so a
 * listener sees whatever either controller emits.
 */
package paywall

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class CompositePaywallController(
    private val singleTier: PaywallController,
    private val multiTier: PaywallController
) :
    PaywallController {

    private val mediatorEvents = MediatorLiveData<PaywallController.Event>()
    override val events: LiveData<PaywallController.Event>
        get() = mediatorEvents

    init {
        val updateEvents: (PaywallController.Event) -> Unit = { mediatorEvents.value = it }
        mediatorEvents.addSource(singleTier.events, updateEvents)
        mediatorEvents.addSource(multiTier.events, updateEvents)
    }

    /**
     * Starts as singleTier, so the first multi-tier entity resets singleTier before multiTier
     * receives it.
     */
    private var current: PaywallController = singleTier

    // Switches between the single- and multi-tier paywall, resetting the one shown before.
    override fun setEntity(paywallEntity: PaywallUiEntity) {
        val new = if (paywallEntity.isSinglePeriod) {
            singleTier
        } else {
            multiTier
        }
        // When the same controller is chosen again, the entity is forwarded without a reset.
        if (current == new) {
            current.setEntity(paywallEntity)
        } else {
            current.reset()
            new.setEntity(paywallEntity)
            current = new
        }
    }

    override fun reset() {
        current.reset()
    }
}
