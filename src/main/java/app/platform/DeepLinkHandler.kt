package app.platform

import uk.co.valroro.domain.messages.ChatFragment2
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import app.ext.findNavController2
import uk.co.valroro.disciple.core.deeplink.IDeepLinkHandler
import uk.co.valroro.lippert.R

/**
 * Opens the home shell's screens in its navigation graph. Without a navigation controller (a
 * screen outside the home shell) it opens nothing.
 */
class DeepLinkHandler(private val activity: FragmentActivity, private val navController: NavController?) : IDeepLinkHandler {

    override fun openLive(isArtist: Boolean, streamId: String?) {
        navController?.navigate(R.id.action_to_viewLiveStreamFragment, bundleOf(ARG_ID to streamId, ARG_ARTIST to isArtist))
    }

    override fun openMessages(conversationId: String?) {
        navController?.navigate(R.id.navigation_messages, bundleOf(ARG_ID to conversationId))
    }

    /** A conversation, in the home shell's navigation. */
    fun openConversation(conversationId: Long) {
        navController?.navigate(R.id.action_to_chat, ChatFragment2.newInstance(conversationId, null))
    }

    /** The wall of the group with [groupKey]. */
    fun openGroup(groupKey: String?) {
        navController?.navigate(R.id.action_to_tagWall, bundleOf(NavigationHandler.ARG_GROUP_KEY to groupKey))
    }

    override fun openFriends() {
        navController?.navigate(R.id.navigation_profile)
    }

    companion object {
        private const val ARG_ID = "ARG_ID"
        private const val ARG_ARTIST = "ARG_ARTIST"

        fun create(activity: FragmentActivity, navController: NavController?) = DeepLinkHandler(activity, navController)

        fun from(activity: FragmentActivity, navController: NavController? = activity.findNavController2()) = create(activity, navController)
    }
}

/** A screen's navigator, as Hilt hands it: the screen's activity and the shell's navigation, found as the screen is made. */
@dagger.Module
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent::class)
class DeepLinkHandlerModule {
    @dagger.Provides
    fun provide(activity: FragmentActivity) = DeepLinkHandler.from(activity)
}
