/*
 * Holds a replaceable factory that turns a DiffUtil item callback into an AsyncDifferConfig, read
 * through the mutable companion implementation.
 */
package paywall

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil

interface AdapterFactory {

    fun <T : Any> createAdapter(
        callback: DiffUtil.ItemCallback<T>
    ): AsyncDifferConfig<T>

    companion object {

        var implementation: AdapterFactory =
            AsyncDifferConfigFactory
    }
}
