/*
 * Base fragment for an account wall screen that turns the wall view model's event streams into UI
 * updates, dialogs and navigation. On every resume it asks the view model to refresh the account,
 * and in onViewCreated it subscribes a handler to each subject for the view's scope. The view
 * model is cast to AccountWallViewModel throughout, so a subclass whose view model is of any other
 * type fails with ClassCastException. An avatar change runs from accountSubject to the media
 * picker, then to uploadAvatar; uploadProgressSubject, avatarUploadedSubject and errorSubject then
 * drive the progress bar.
 */
package uk.co.valroro.domain.wall.account

import account.wall.AccountWallViewModel
import account.wall.FriendProfileViewModel
import account.wall.createBadgeDialog
import android.content.DialogInterface
import dagger.hilt.android.AndroidEntryPoint
import friendrequests.EventTracker
import javax.inject.Inject
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.navigation.fragment.findNavController
import profile.badges.BadgeViewItem
import app.dialogs.DialogHelper
import app.fragment.createProgressHelper
import io.sentry.Sentry
import kotlinx.android.synthetic.main.wall_account_fragment_v2.*
import app.permission.MediaCaptureFactory
import app.mvvm.ScopeStage
import app.mvvm.subscribe
import app.mvvm.subscribeCall
import app.platform.NavigationHandler
import theme.ThemeColors
import app.widget.click
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.domain.friendsandfollowers.FriendsListType
import uk.co.valroro.domain.wall.WallFragmentV2
import uk.co.valroro.feature.webview.WebViewFragment
import uk.co.valroro.lippert.R
import app.groupmembers2.WallType

abstract class AccountWallFragmentV2 : WallFragmentV2() {

    /**
     * If the arguments bundle or the key is missing, this is false; it is read once, on first
     * access in onViewCreated.
     */
    private val requestFriendshipOnStart by lazy { arguments?.getBoolean(ARG_REQUEST_FRIENDSHIP_ON_START) ?: false }
    private val mediaPicker = MediaCaptureFactory.create(this)

    @Inject
    lateinit var dataSource: EventTracker
    /**
     * Falls back to ACCOUNT when no name was passed; valueOf throws IllegalArgumentException for a
     * name that WallType does not define.
     */
    private val wallType2 by lazy {
        WallType.valueOf(arguments?.getString(ARG_WALL_TYPE) ?: WallType.ACCOUNT.name)
    }

    @AndroidEntryPoint(AccountWallFragmentV2::class)
    class EntryPoint : Hilt_AccountWallFragmentV2_EntryPoint()

    override fun layoutResId() = R.layout.wall_account_fragment_v2

    override fun isTopLevel(): Boolean {
        return false
    }


    /**
     * Runs each time the fragment comes back to the foreground, not only on first display, so
     * account data is reloaded after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        (wallViewModel as AccountWallViewModel).refreshAccount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = wallViewModel as AccountWallViewModel
        val messagePipe = wallViewModel.messagePipeHandler

        // subscribeCall hands the emitted value to the handler; the subscribe calls below use
        // lambdas that ignore the value and only react to the emission.
        subscribeCall(ScopeStage.VIEW, viewModel.bannerSubject, ::showSnackbar, messagePipe = messagePipe)
        subscribeCall(ScopeStage.VIEW, viewModel.followersSubject, ::openFollowers, messagePipe = messagePipe)
        // Any emission opens the media picker, whatever value it carries.
        subscribe(ScopeStage.VIEW, viewModel.accountSubject, { pickMedia() }, messagePipe)
        subscribeCall(ScopeStage.VIEW, viewModel.followingSubject, ::openFollowing, messagePipe = messagePipe)
        subscribeCall(ScopeStage.VIEW, viewModel.uploadProgressSubject, ::updateProgress, messagePipe = messagePipe)
        subscribe(ScopeStage.VIEW, viewModel.avatarUploadedSubject, { hideProgress() }, messagePipe)
        subscribe(ScopeStage.VIEW, viewModel.errorSubject, { showRequestError() }, messagePipe)
        subscribeCall(ScopeStage.VIEW, viewModel.conversationSubject, this::openConversation, messagePipe = messagePipe)
        subscribeCall(ScopeStage.VIEW, viewModel.enableNotificationsSubject, this::showEnableNotificationsDialog, messagePipe = messagePipe)
        subscribeCall(ScopeStage.VIEW, viewModel.customFieldValueSubject, this::openPostLink, messagePipe = messagePipe)
        subscribeCall(ScopeStage.VIEW, viewModel.sendMessageSubject, this::requestFriendship, messagePipe = messagePipe)
        subscribe(ScopeStage.VIEW, viewModel.retrySubject, { openFriends() }, messagePipe)
        subscribeCall(
                ScopeStage.VIEW,
                viewModel.badgeSelectedSubject,
                this::showBadgeDialog,
                messagePipe = messagePipe
        )

        // The buttons are looked up in the host activity, not in this fragment's layout; if either
        // is absent, no listener is set.
        activity?.findViewById<View>(R.id.settings_button)?.click { openSettings() }
        activity?.findViewById<View>(R.id.edit_profile_button)?.click {
            // The custom fields and values are read when the button is clicked, so the latest
            // lists from the view model are passed on.
            openEditProfile(
                    viewModel.customUserFields,
                    viewModel.customValues
            )
        }


        // onViewCreated runs on each view creation, so this check runs again whenever the view is
        // rebuilt, not once per fragment.
        if (requestFriendshipOnStart && viewModel is FriendProfileViewModel) {
            viewModel.sendFriendRequest()
        }
    }

    /**
     * The chosen file is uploaded with the application context, which lives longer than the
     * activity.
     */
    private fun pickMedia() {
        mediaPicker.pickSingle { documentFile ->
            (wallViewModel as AccountWallViewModel).uploadAvatar(
                    documentFile,
                    requireActivity().applicationContext
            )
        }
    }

    override val wallType: WallType
        get() = wallType2

    /**
     * The base handling runs first; navigation happens only for a non-null, non-empty type.
     */
    override fun onSortTypeChanged(type: String?) {
        super.onSortTypeChanged(type)
        if (!type.isNullOrEmpty()) {
            navigationHandler.openSortType(type)
        }
    }

    private fun openPostLink(url: String) {
        NavigationHandler.from(requireActivity()).openWebViews(
                WebViewFragment.Args(url, externalLinkInBrowser = true)
        )
    }

    /**
     * Resets the progress UI exactly as hideProgress does, then shows a fixed toast.
     */
    private fun showRequestError() {
        progressContainer.visibility = View.GONE
        progressBar.setProgress(0)
        Toast.makeText(context, "Please try again", Toast.LENGTH_LONG).show()
    }

    private fun hideProgress() {
        progressContainer.visibility = View.GONE
        progressBar.setProgress(0)
    }

    /**
     * For example, 0 hides the container and leaves the bar at 0, while 45 shows it with the bar
     * at 45.
     */
    private fun updateProgress(progress: Int) {
        progressContainer.visibility = if (progress > 0) View.VISIBLE else View.GONE
        progressBar.setProgress(progress)
    }

    /**
     * The list is scrolled back to the top before the dialog appears.
     */
    private fun showBadgeDialog(badges: BadgeViewItem) {
        recycler.scrollToPosition(0)
        createBadgeDialog(
                badges
        ).show()
    }

    private fun openFriends() {
        NavigationHandler.from(requireActivity()).openFriendsScreen()
    }

    private fun openConversation(conversation: Conversation) {
        NavigationHandler.from(requireActivity()).openConversationById(conversation.id.toLong())
    }

    private fun openEditProfile(
            customFields: ArrayList<CustomUserField>,
            customValues: ArrayList<CustomValue>
    ) {
        NavigationHandler.from(requireActivity()).openEditProfile(
                customValues = customValues,
                customFields = customFields
        )
    }

    /**
     * String.toLong throws NumberFormatException if the first value is not numeric; the second
     * value is passed through unchanged.
     */
    private fun openFollowers(pair: Pair<String, String>) {

        NavigationHandler.from(requireActivity()).openFriendsList(
                pair.first.toLong(),
                pair.second,
                FriendsListType.FOLLOWERS
        )
    }

    private fun openFollowing(pair: Pair<String, String>) {

        NavigationHandler.from(requireActivity()).openFriendsList(
                pair.first.toLong(),
                pair.second,
                FriendsListType.FOLLOWING
        )
    }

    private fun openSettings() {
        NavigationHandler.from(requireActivity()).openSettings()
    }

    /**
     * The disposable is kept in trash; on success the messages screen opens, and on failure the
     * error goes only to Sentry, with no message shown to the user.
     */
    private fun requestFriendship(pair: Pair<String, String>) {
        trash.add(
                dataSource.sendFriendRequest(pair.first.toLong())
                        .subscribe({ NavigationHandler.from(requireActivity()).openMessages() }) {
                            Sentry.captureException(it)
                        }
        )
    }

    /**
     * A null message becomes an empty string, the colors come from the theme keys, and nothing is
     * shown if createProgressHelper returns null.
     */
    private fun showSnackbar(message: String?) {
        createProgressHelper()?.showSnackbar(
                requireView(),
                message.orEmpty(),
                ThemeColors.from(requireActivity()).color("post_tint"),
                ThemeColors.from(requireActivity()).color("post_background")

        )
    }

    /**
     * The display name is inserted into the dialog text; only the positive button has a listener
     * here, and it navigates to the notification settings destination.
     */
    private fun showEnableNotificationsDialog(displayName: String?) {
        DialogHelper.showConfirmDialog(
                requireActivity(),
                getString(R.string.fm_enable_notifications_dialog_title),
                getString(R.string.fm_enable_notifications_dialog, displayName),
                getString(R.string.enable),
                getString(R.string.cancel_button),
                positiveClickListener = DialogInterface.OnClickListener { _, _ ->
                    findNavController().navigate(R.id.action_to_notification_settings)
                }
        )
    }

    /**
     * Keys for the arguments bundle, read by the lazy properties requestFriendshipOnStart and
     * wallType2.
     */
    companion object {

        const val ARG_REQUEST_FRIENDSHIP_ON_START = "REQUEST_FRIENDSHIP_ON_START"
        const val ARG_WALL_TYPE = "WALL_TYPE"
    }
}
