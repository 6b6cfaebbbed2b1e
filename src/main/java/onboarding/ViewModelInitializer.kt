/*
 * Creation function for the InMemoryViewModel factory. It ignores the extras and returns an empty
 * view model.
 */
package onboarding

import androidx.lifecycle.viewmodel.CreationExtras

object ViewModelInitializer : (CreationExtras) -> InMemoryViewModel<Any?> {
    override fun invoke(initializer: CreationExtras): InMemoryViewModel<Any?> {
        return InMemoryViewModel()
    }
}
