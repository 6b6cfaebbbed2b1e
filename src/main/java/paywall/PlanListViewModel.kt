package paywall

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the plan items shown in the paywall list together with their selection state.
 */
internal class PlanListViewModel(
    private val planListItemMapper: PlanListItem.Factory
): ViewModel() {

    @Suppress("PropertyName")
    val _plans = MutableLiveData<List<PlanListItem>>()


    /**
     * Plan items to present.
     *
     * The list preserves currently selected state of the plan list.
     */
    internal val plans: LiveData<List<PlanListItem>> = _plans


    /**
     * Updates plans list based on the provided paywall plans.
     *
     * This methods handles:
     * - map domain models to UI list models
     * - preserving the user's current selection when the plan list is refreshed
     * - selecting the first plan when no plans were shown before.
     *
     * @param paywallEntity paywall data containing plans to present in list.
     */
    internal fun updateFromPaywall(paywallEntity: PaywallUiEntity) {
        // The value is null before the first update; treating it as empty makes the first refresh
        // select the first plan.
        val currentPlans = plans.value.orEmpty()
        val updatedPlans = paywallEntity.plans.map { planListItemMapper.createItem(it) }.toMutableList()

        val selection = if (currentPlans.isEmpty()) {
            updatedPlans.selectDefault()
        } else {
            preserveSelection(currentPlans, updatedPlans)
        }

        _plans.value = selection
    }

    private fun preserveSelection(
        currentPlans: List<PlanListItem>,
        updatedPlans: List<PlanListItem>
    ): List<PlanListItem> {
        // Items are matched by plan equality. If two current items share a plan, associateBy keeps
        // the last one. New plans keep the state the mapper gave them.
        val currentSelection = currentPlans.associateBy { it.plan }

        return updatedPlans.map { updatedPlan ->
            currentSelection[updatedPlan.plan]?.let { currentPlan ->
                updatedPlan.copy(isChecked = currentPlan.isChecked)
            } ?: updatedPlan
        }
    }

    /**
     * Toggles selection state for plans in the current UI list.
     */
    internal fun invertSelection() {
        // A null list stays null. Every item flips independently, so one checked item out of three
        // becomes two checked.
        val plansWithToggledState = plans.value?.map {
            it.copy(isChecked = !it.isChecked)
        }
        _plans.value = plansWithToggledState
    }

    private fun MutableList<PlanListItem>.selectDefault(): MutableList<PlanListItem> = apply {
        // An empty list is left unchanged. Only index 0 is set; the other items keep the mapper's
        // state.
        firstOrNull()?.copy(isChecked = true)?.also { plan ->
            set(0, plan)
        }
    }

    /**
     * @return currently selected plan item, if any.
     */
    internal fun selectedPlan(): PlanListItem? = _plans.value.orEmpty()
        .firstOrNull { it.isChecked }

    /**
     * @return identifier of the first plan in the list, if any.
     */
    internal fun selectedPlanId(): String? = _plans.value.orEmpty().firstOrNull()?.plan?.id
}
