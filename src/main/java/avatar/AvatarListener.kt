/*
 * Receives taps on an avatar, together with that avatar's view model.
 */
package avatar

import avatars.AvatarViewModel

interface AvatarListener {
    fun onAvatarClicked(avatarWidgetVm: AvatarViewModel)
}
