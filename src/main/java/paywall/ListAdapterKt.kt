/*
 * Builds a differ config through whatever AdapterFactory is installed when it is called.
 */
package paywall

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil

fun <T : Any> DiffUtil.ItemCallback<T>.createAdapter(): AsyncDifferConfig<T> =
    AdapterFactory.implementation.createAdapter(this)
