package onboarding

import androidx.activity.ComponentActivity
import uk.co.valroro.feature.onboarding.ui.LifecycleAwareCache

fun n1.a_2.attachCache(activity: ComponentActivity): n1.a_2 {
    val lifecycleAwareCache = LifecycleAwareCache(this)
    // The returned wrapper, not the receiver, is tied to the activity's lifecycle.
    activity.lifecycle.addObserver(lifecycleAwareCache)

    return lifecycleAwareCache
}
