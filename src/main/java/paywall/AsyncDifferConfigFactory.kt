/*
 * Builds an AsyncDifferConfig from a DiffUtil item callback, with no executors set here.
 */
package paywall

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil

object AsyncDifferConfigFactory : AdapterFactory {
    override fun <T : Any> createAdapter(diffCallback: DiffUtil.ItemCallback<T>): AsyncDifferConfig<T> =
        AsyncDifferConfig.Builder(diffCallback).build()
}
