package uk.co.valroro.feature.onboarding.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.datasource.cache.Cache

/**
 * A cache that is released when its owner stops, so that the next start can open the same
 * folder again (one cache per folder at a time).
 */
class LifecycleAwareCache(private val cache: Cache) : Cache by cache, LifecycleEventObserver {
    private var released = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
            source.lifecycle.removeObserver(this)
            release()
        }
    }

    override fun release() {
        if (!released) {
            released = true
            cache.release()
        }
    }
}
