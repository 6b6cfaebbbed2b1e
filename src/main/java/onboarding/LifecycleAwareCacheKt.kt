/*
 * Wraps a Cache in a LifecycleAwareCache that observes the activity lifecycle, and returns the
 * wrapper rather than the receiver.
 */
package onboarding

import androidx.media3.datasource.cache.Cache
import androidx.activity.ComponentActivity
import uk.co.valroro.feature.onboarding.ui.LifecycleAwareCache

fun Cache.attachCache(activity: ComponentActivity): Cache {
    val lifecycleAwareCache = LifecycleAwareCache(this)
    activity.lifecycle.addObserver(lifecycleAwareCache)

    return lifecycleAwareCache
}
