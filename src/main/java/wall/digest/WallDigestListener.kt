/*
 * Receives the user actions that WallDigestViewModel forwards, each with that view model as its
 * argument.
 */
package wall.digest

interface WallDigestListener {
    fun onOptOut(viewModel: WallDigestViewModel)
    fun onIgnore(viewModel: WallDigestViewModel)
    fun onDisable(viewModel: WallDigestViewModel)
}
