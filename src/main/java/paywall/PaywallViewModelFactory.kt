/*
 * Adapts a Provider into a ViewModelProvider.Factory that ignores the requested class and returns
 * the provider's instance, cast unchecked.
 */
package paywall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

fun <VM : ViewModel> Provider<VM>.factory(): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return this@factory.get() as T
        }
    }
}
