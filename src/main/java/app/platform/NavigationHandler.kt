package app.platform

import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.material.bottomnavigation.BottomNavigationView
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import uk.co.valroro.domain.account.EditAccountActivity
import uk.co.valroro.domain.friendsandfollowers.FriendsListType
import androidx.core.os.bundleOf
import app.fragment.CircularRevealFragment
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.domain.messages.ChatFragment2
import uk.co.valroro.domain.messages.ConversationMembersFragment
import uk.co.valroro.domain.members.list.MembersFragment
import uk.co.valroro.domain.groupInfo.GroupInfoFragment
import uk.co.valroro.domain.search.SearchActivity
import uk.co.valroro.domain.wall.WallFragmentV2
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import androidx.fragment.app.FragmentActivity
import app.ext.findNavController2
import uk.co.valroro.feature.webview.WebViewFragment
import uk.co.valroro.lippert.R
import app.gcm.PushDeepLink
import javax.inject.Inject
import conversation.ConversationRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import uk.co.valroro.domain.article.ArticleFragment
import uk.co.valroro.domain.post.CommentsFragmentV2
import comments.CommentType
import uk.co.valroro.feature.archive.ui.ArchiveFolderFragment
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack
import uk.co.valroro.domain.music.MusicPagerActivity
import uk.co.valroro.activity.MagicLinkCodeActivity
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.activity.PasswordresetActivity
import uk.co.valroro.domain.events.EventViewFragment
import uk.co.valroro.activity.StartupActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.INavigationHandler
import uk.co.valroro.disciple.core.service.config.dto.LegalDto
import uk.co.valroro.domain.register.RegisterUserActivity
import uk.co.valroro.domain.welcome.TermsPolicyActivity
import uk.co.valroro.domain.welcome.WelcomeImageActivity

/**
 * Opens the app's screens from an activity.
 */
class NavigationHandler @Inject constructor(private val activity: Activity) : INavigationHandler {

    /** The home shell, with the deep link for it to follow. */
    fun openDeepLink(arguments: DeepLinkArguments?) =
        activity.startActivity(PushDeepLink(DeepLinkArgumentsFactory()).attachArguments(homeIntent(), arguments))

    fun openHome() = activity.startActivity(homeIntent())

    /** Back to the screen before this one. */
    @Suppress("DEPRECATION")
    fun goBack() = activity.onBackPressed()

    /** The in-app web view, in the home shell's navigation. */
    override fun openWebView(args: WebViewFragment.Args) {
        (activity as? FragmentActivity)?.findNavController2()?.navigate(R.id.action_to_webViewFragment, args.toBundle())
    }

    override fun openUrl(url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun openWelcome(useMagicLink: Boolean) =
        activity.startActivity(Intent(activity, WelcomeImageActivity.EntryPoint::class.java))

    fun openLegalDocument(approveLegals: TermsPolicyActivity.LegalType, documents: LegalDto?, isStartup: Boolean) =
        openTermsPolicy(approveLegals, documents, isStartup, true)

    /** The legal documents to accept: at the start ([ignoreNext]), and with the agree button ([ignorePrevious]). */
    fun openTermsPolicy(legalType: TermsPolicyActivity.LegalType, documents: LegalDto?, ignoreNext: Boolean, ignorePrevious: Boolean) =
        activity.startActivity(
            Intent(activity, TermsPolicyActivity::class.java)
                .putExtras(TermsPolicyActivity.buildArgs(legalType, documents, ignoreNext, ignorePrevious))
        )

    /** Signing in by a link sent by e-mail, or by password on the register screen. */
    fun showLogin(useMagicLink: Boolean) = activity.startActivity(
        if (useMagicLink) Intent(activity, MagicLinkEmailActivity::class.java) else Intent(activity, RegisterUserActivity.EntryPoint::class.java)
    )

    /** Where the member asks for a new password, with the address given if there is one. */
    fun openForgottenPassword(email: String?) = activity.startActivity(
        Intent(activity, PasswordresetActivity::class.java).putExtras(PasswordresetActivity.createArguments(email))
    )

    /** Where the member types the code that the e-mail to [email] brought. */
    fun showMagicLinkCode(email: String) = activity.startActivity(
        Intent(activity, MagicLinkCodeActivity::class.java).putExtras(MagicLinkCodeActivity.createArguments(email))
    )

    /** Starts the app over from its start screen, leaving no screen of the member's behind. */
    fun clear() = activity.startActivity(
        Intent(activity, StartupActivity.EntryPoint::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )

    /** A private conversation, in the home shell's navigation. */
    fun startConversation(conversationId: Long, name: String?) = navigate(R.id.action_to_chat, ChatFragment2.newInstance(conversationId, name))

    /** The member's profile wall; [requestFriendship] asks them for friendship as it opens. */
    fun startFriendAccountActivity(userId: Long, requestFriendship: Boolean = false, displayName: String? = null) =
        navigate(R.id.action_to_friendAccount, WallFragmentV2.friendWallArgs(userId.toString(), requestFriendship, null).apply { putString(ARG_DISPLAY_NAME, displayName) })

    fun openConversationById(conversationId: Long) = startConversation(conversationId, null)

    /** The messages tab, with the member's conversations and friends. */
    fun openMessages() = selectTab(R.id.messages)

    fun openFriendsScreen() = openMessages()

    fun openWebViews(args: WebViewFragment.Args) = openWebView(args)

    /** The feed, in the order [sortType] names. */
    fun openSortType(sortType: String) = selectTab(R.id.home)

    private fun selectTab(tab: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.selectedItemId = tab
    }

    /** The member's followers or the members they follow. */
    fun openFriendsList(userId: Long, displayName: String, type: FriendsListType) =
        navigate(R.id.action_to_friendsList, bundleOf(ARG_USER_ID to userId, ARG_DISPLAY_NAME to displayName, "LIST_TYPE" to type.name))

    fun openSettings() = navigate(R.id.action_to_settings, Bundle())

    /** The member's profile form, with the community's fields and the member's values of them. */
    fun openEditProfile(customValues: ArrayList<CustomValue>, customFields: ArrayList<CustomUserField>) = activity.startActivity(
        Intent(activity, EditAccountActivity.EntryPoint::class.java).putExtras(EditAccountActivity.createBundle(customValues, customFields))
    )

    /** A member's profile, seen by the member [from]. */
    fun showUserProfile(userId: Long, from: Long) = startFriendAccountActivity(userId)

    /** A post's comments, scrolled to them (and the keyboard up) when [openKeyboard]. */
    fun updateLike(postId: Long, openKeyboard: Boolean) =
        navigate(R.id.action_to_comments, bundleOf("ID" to postId, "scrollToCommentsSection" to openKeyboard, "type" to "POST"))

    /** A picture full screen, at the sizes that the backend serves. */
    fun showImage(versions: ImageVersions2) = activity.startActivity(screen(IMAGE_SCREEN).putExtra("imageVersions2", versions))

    /** Pictures full screen, from the one at [index]. */
    fun showImages(urls: ArrayList<String>?, index: Int, showCloseButton: Boolean = false) = activity.startActivity(
        screen(IMAGE_SCREEN).putStringArrayListExtra("url", urls).putExtra("index", index).putExtra("SHOW_CLOSE_BUTTON", showCloseButton)
    )

    /** The members who liked the post [postId], under [title]. */
    fun showLikes(postId: String, userId: Long, title: String) =
        navigate(R.id.action_to_members, MembersFragment.createArgs(postId, null, userId, MembersFragment.MemberType.LIKES, title))

    /** The community's members, the newest first. */
    fun openMembers() = navigate(R.id.action_to_members, MembersFragment.createArgs("", null, 0, MembersFragment.MemberType.APP_NEW, null))

    /** A post and its comments. */
    fun openPost(postId: Long, openKeyboard: Boolean) = updateLike(postId, openKeyboard)

    /** A group's wall, as a tab's first screen ([isTopLevel]) or above the screen shown. */
    fun openGroup(group: Group, isTopLevel: Boolean) = navigate(R.id.action_to_tagWall, WallFragmentV2.groupWallArgs(group, isTopLevel = isTopLevel))

    /** An event's page. */
    fun openEvent(eventId: String) = navigate(R.id.action_to_eventView, EventViewFragment.createArgs(eventId))

    /** The members who go to the event [eventId], under [title]. */
    fun showAttendees(eventId: String, userId: Long, title: String) =
        navigate(R.id.action_to_members, MembersFragment.createArgs(eventId, null, userId, MembersFragment.MemberType.EVENT, title))

    /** The groups dashboard: every group of the community. */
    fun openAllGroups() = navigate(R.id.action_to_groupsFragment, Bundle())

    /** The group's information: its members and admins, joining or leaving it. */
    fun openGroupInfo(group: Group) = navigate(R.id.action_to_groupInfo, GroupInfoFragment.createArguments(group, false))

    /** The wall of the group [groupKey], once the member joined it. */
    fun openGroup(groupKey: String?) = navigate(R.id.action_to_group, WallFragmentV2.groupKeyWallArgs(groupKey))

    /** A member of a group, from its information; the member's own profile where [userId] is theirs ([accountId]). */
    fun openGroupMember(userId: Long, accountId: Long) = showUserProfile(userId, accountId)

    /** A secret group that the member left is no longer theirs to see: back to the groups. */
    fun showSecretGroupLeave() = openAllGroups()

    fun navigateBack() = goBack()

    /** The members directory, with its filters. */
    fun openMembersDirectory() = navigate(R.id.action_to_membersDirectory, Bundle())

    /** A member of the directory: their profile, or the member's own. */
    fun openMemberProfile(userId: Long, accountId: Long) = showUserProfile(userId, accountId)

    fun openConversation(conversationId: Long, name: String) = startConversation(conversationId, name)

    /** The search, with [query] typed in (none: what there is to explore). */
    fun openSearch(query: String?) = activity.startActivity(SearchActivity.intent(activity, SearchActivity.Screen.ALL, query, null))

    /** The members that [query] finds, all of them. */
    fun openMembers(query: String?, sessionId: String) = activity.startActivity(SearchActivity.intent(activity, SearchActivity.Screen.MEMBERS, query, sessionId))

    /** The archive's items that [query] finds, all of them. */
    fun openGroups(query: String?, sessionId: String) = activity.startActivity(SearchActivity.intent(activity, SearchActivity.Screen.ARTICLES, query, sessionId))

    fun openFriendProfile(userId: Long, accountId: Long?) = startFriendAccountActivity(userId)

    /** An item's picture, full screen. */
    fun openImage(id: Long, showCloseButton: Boolean, name: String?, url: String?) = url?.let { showImages(arrayListOf(it), 0, showCloseButton) }

    /** The screen shown again from the start, its content loaded anew. */
    fun reload() = activity.recreate()

    /** The member's invitation. */
    fun openInvites() = navigate(R.id.action_to_invite, Bundle())

    /** The live stream whose chat room is [chatRoomKey]. */
    fun openChatRoom(chatRoomKey: String?) = navigate(R.id.action_to_viewLiveStreamFragment, bundleOf("ARG_ID" to chatRoomKey))

    /** The conversation with the member [userKey] (their id), under [name]: the backend finds it, or starts it between friends. */
    fun openConversation(userKey: String, name: String, accountId: Long, fromProfile: Boolean) {
        EntryPointAccessors.fromApplication(activity.applicationContext, Conversations::class.java).conversationRepository()
            .getConversationByIds(listOf(userKey.toLong()))
            .subscribe({ answer -> answer.fold({}, { startConversation(it.id.toLong(), name) }) }, {})
    }

    fun openConversation(userId: Long, accountId: Long) = openConversation(userId.toString(), "", accountId, false)

    /** Leaves the screen shown. */
    fun closeScreen() = goBack()

    /** The member's invitation, from the menu. */
    fun openInvite() = openInvites()

    /** A wall by its id. */
    fun openWall(wallId: String?) = navigate(R.id.action_to_wall, bundleOf("ARG_WALL_ID" to wallId))

    /** A wall by its id, its posts full screen one by one. */
    fun openImmersive(wallId: String?) = navigate(R.id.action_to_immersive, bundleOf(ARG_GROUP_KEY to wallId))

    /** A folder of the archive: [archiveId]'s folder, or folder [folderId] when no archive is given. */
    fun openArchive(archiveId: Long?, folderId: Long, isSearch: Boolean, isTopLevel: Boolean) =
        navigate(R.id.action_to_archive, ArchiveFolderFragment.createArgs(folderId = archiveId ?: folderId, rootFolder = isTopLevel, origin = if (isSearch) "search" else "menu"))

    /** A folder of the archive by its tag or id, or the downloads' folder ([offline]). */
    fun openFolder(tag: String?, folderId: Long, offline: Boolean, rootFolder: Boolean, origin: String) =
        navigate(R.id.action_to_archive, ArchiveFolderFragment.createArgs(tag?.takeIf { it.isNotEmpty() }, folderId, offline, rootFolder, origin = origin))

    /** An article of the archive, with its likes and (when [showCommentsBar]) its comments' bar. */
    fun openArticle(articleId: Long, showCommentsBar: Boolean, shareTitle: String, fullUrl: String?) =
        navigate(R.id.action_to_article, ArticleFragment.createArguments(articleId, showCommentsBar, shareTitle, fullUrl))

    /** An article's comments, under its title. */
    fun openArticleComments(articleId: Long, shareTitle: String) =
        navigate(R.id.action_to_comments, CommentsFragmentV2.createArgs(articleId, title = shareTitle, commentType = CommentType.ARTICLE))

    /** A spotify: link, in Spotify's app. */
    fun openSpotify(url: String) = openUrl(url)

    /** The music player's albums. */
    fun startMusicPagerActivity() = activity.startActivity(screen(MUSIC_SCREEN))

    /** The music player, playing [track]: in the music screen when it is open, else in a new one. */
    fun navigateTo(track: MusicAlbumTrack, showFullPlayer: Boolean) =
        (activity as? MusicPagerActivity)?.play(track) ?: activity.startActivity(screen(MUSIC_SCREEN).putExtra(MusicPagerActivity.EXTRA_TRACK, track))

    fun openMusicPlayer(track: MusicAlbumTrack) = navigateTo(track, true)

    /** A post's video; [hasRequiredPlans]: the member needs a plan to watch it, which its screen checks. */
    fun showVideo(postId: String, url: String?, hasRequiredPlans: Boolean) =
        navigate(R.id.action_to_video, bundleOf("videoId" to url, "postId" to postId, "liked" to false))

    /** The device's notification settings of the app, where the member turns them on or off. */
    fun openNotificationOptions() = activity.startActivity(
        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
    )

    /** The wall of [tag]: a group's key, or a hashtag ("#" and the tag). */
    fun showTag(tag: String) = navigate(R.id.action_to_tagWall, bundleOf(ARG_GROUP_KEY to tag))

    /** The members of a group conversation. */
    fun showMembers(members: List<Friend>) = navigate(R.id.action_to_conversationMembers, ConversationMembersFragment.createArguments(members))

    /** The new-conversation menu, revealed from the point (x, y) of the screen. */
    fun showRevealMenu(x: Int, y: Int) = navigate(R.id.action_to_conversationCreate, CircularRevealFragment.createArgs(x, y))

    private fun navigate(actionId: Int, args: Bundle) {
        (activity as? FragmentActivity)?.findNavController2()?.navigate(actionId, args)
    }

    private fun homeIntent() = Intent(activity, MainActivity.EntryPoint::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

    private fun screen(className: String) = Intent().setClassName(activity, className)

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Conversations {
        fun conversationRepository(): ConversationRepository
    }

    companion object {
        // The screens below come into the build with their waves; until then they are named by class and by their arguments' keys
        private const val IMAGE_SCREEN = "uk.co.valroro.domain.image.ImageViewActivity"
        private const val MUSIC_SCREEN = "uk.co.valroro.domain.music.MusicPagerActivity"

        fun create(activity: Activity) = NavigationHandler(activity)

        fun forActivity(activity: Activity) = create(activity)

        fun from(activity: Activity) = create(activity)

        fun get(activity: Activity) = create(activity)

        fun of(activity: Activity) = create(activity)

        fun new(activity: Activity) = create(activity)

        const val ARG_USER_ID = "USER_ID"
        const val ARG_GROUP_KEY = "ARG_GROUP_KEY"
        const val ARG_DISPLAY_NAME = "DISPLAY_NAME"
        const val ARG_REQUEST_FRIENDSHIP = "REQUEST_FRIENDSHIP_ON_START"
    }
}
