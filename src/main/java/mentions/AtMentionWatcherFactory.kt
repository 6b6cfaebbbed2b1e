package mentions

import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import mentions.MentionsRepository
import app.network.DeviceHelper
import app.widget.MentionEditText
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.domain.mentions.AtMentionWatcherImpl

/**
 * Builds watchers that follow the lifecycle of the view tree they sit in, so callers never
 * register them as observers themselves.
 */
class AtMentionWatcherFactory(
        private val mentionsRepository: MentionsRepository,
        private val appRepository: AppRepository,
        private val network: DeviceHelper
) {

    /**
     * Factory method used to retrieve a configured [AtMentionWatcher] instance,
     * observing the lifecycle of the view tree that [rootView] belongs to
     */
    /** The comment composer's name for [createWatcher]. */
    fun create(rootView: View, editText: MentionEditText, currentUserId: Long) = createWatcher(rootView, editText, currentUserId)

    fun createWatcher(
            rootView: View,
            editText: MentionEditText,
            currentUserId: Long
    ): AtMentionWatcher {
        // Throws IllegalArgumentException when no lifecycle owner is set on rootView or its
        // ancestors. Otherwise the new watcher is added as an observer of that owner's lifecycle.
        return requireNotNull(rootView.findViewTreeLifecycleOwner()).let { owner ->
            AtMentionWatcherImpl(rootView, editText, mentionsRepository, appRepository, network, currentUserId)
                    .also { owner.lifecycle.addObserver(it) }
        }
    }
}
