/*
 * Callback that receives the invite model whose button was clicked.
 */
package wall.invite

interface WallInviteListener {

    fun onInviteClicked(viewModel: WallInviteViewModel)
}
