package paywall

import androidx.lifecycle.ViewModel

class PaywallViewModel : ViewModel() {

    private var pendingResult: Int? = null

    /**
     * Returns the pending index at most once. Later calls return null until setPendingResult runs
     * again.
     */
    fun consumePendingResult(): Int? =
        pendingResult.also { pendingResult = null }

    fun setPendingResult(paywallUIEntity: PaywallUiEntity) {
        pendingResult = paywallUIEntity.selectedPlanIndex()
    }
}
