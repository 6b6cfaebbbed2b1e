package uk.co.valroro.domain.groupselect

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.lippert.R

/**
 * Handles navigation and result processing for the group selection screen.
 * This class encapsulates the [ActivityResultLauncher] and the logic for
 * starting the [SelectGroupActivity] and handling its result.
 */
class SelectGroupNavigation(
    activityResultLauncher: ((Result<Group>) -> Unit) -> ActivityResultLauncher<Group?>
) : LifecycleEventObserver {

    private var activity: ComponentActivity? = null
    private var onGroupSelected: ((Group) -> Unit)? = null

    /**
     * Built once when this object is constructed, with a handler that forwards results to the
     * current callback.
     */
    private val launcher: ActivityResultLauncher<Group?> =
        activityResultLauncher { result ->
            result.exceptionOrNull()?.let {
                // Any failure, including cancellation, is only logged and the callback is not
                // called.
                Log.w("SelectGroupNavigation", "Group selection was cancelled", it)
            } ?: result.getOrNull()?.let {
                onGroupSelected?.invoke(it)
            }
        }

    /**
     * Launches the group selection screen.
     * @param currentGroup The group that is currently selected.
     * @param onGroup A callback that will be invoked with the selected group.
     */
    fun launchSelection(currentGroup: Group? = null, onGroup: (Group) -> Unit) {
        // Only the latest callback is kept; a second launch before a result replaces the first.
        onGroupSelected = onGroup
        launcher.launch(currentGroup)
        // Nothing runs here unless the observed owner was a Fragment that reached ON_CREATE.
        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.blank)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                if (source is Fragment) {
                    activity = source.requireActivity()
                }
            }

            // References are dropped here, so a result arriving after destroy reaches no callback.
            Lifecycle.Event.ON_DESTROY -> {
                activity = null
                onGroupSelected = null
            }

            else -> {}
        }
    }
}
