/*
 * Edit-account screen that exposes a LiveData event stream, built per container by Factory.
 */
package onboarding

import androidx.lifecycle.LiveData
import events.Event

interface EditAccountView {
    val state: LiveData<Event<Unit>>

    interface Factory {
        fun create(containerId: Int): EditAccountView
    }
}
