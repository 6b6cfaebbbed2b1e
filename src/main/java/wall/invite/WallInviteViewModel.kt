/*
 * Reports invite clicks to an optional listener, passing this model along.
 */
package wall.invite

import app.viewmodel.Identifiable

class WallInviteViewModel(override val id: String = "WALL_INVITE", private val listener: WallInviteListener? = null) : Identifiable {
    fun notifyInvite() {
        // With no listener, the click has no effect.
        listener?.onInviteClicked(viewModel = this)
    }
}
