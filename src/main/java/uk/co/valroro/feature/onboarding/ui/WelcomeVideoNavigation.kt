package uk.co.valroro.feature.onboarding.ui

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Plays the welcome video and moves on when the member taps continue. The launcher is registered
 * at construction, before the owner is started.
 */
class WelcomeVideoNavigation(
    registerLauncher: (onResult: ActivityResultCallback<Boolean>) -> ActivityResultLauncher<String>
) : LifecycleEventObserver {

    private var onContinue: (() -> Unit)? = null

    private var launcher: ActivityResultLauncher<String>? = registerLauncher { continued ->
        // Leaving the video any other way than by continue stays on the current screen.
        if (continued) onContinue?.invoke()
    }

    fun show(videoUri: String, onNext: () -> Unit) {
        onContinue = onNext
        launcher?.launch(videoUri)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            launcher = null
            onContinue = null
        }
    }
}
