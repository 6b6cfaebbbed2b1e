/*
 * Shows a group's details screen (description, membership type, one membership action button and
 * three member cards) and lets the user join, request to join, cancel a request or leave.
 * onCreateView reads the group from the arguments, binds the views and subscribes to the
 * GroupMembersViewModel streams. onResume asks the view model to load the group. Each result
 * handler updates the local group copy and calls refreshGroupInfo to redraw. Click handlers show a
 * loading state and call the view model, and the outcome comes back through the observed streams,
 * while Rx fetch subscriptions are held in disposables until the view is destroyed.
 */
package uk.co.valroro.domain.groupInfo

import app.account.AccountRepository
import actionbar.ActionBarConfig
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.AppConnectivityError
import dagger.hilt.android.AndroidEntryPoint
import common.resources.showDialogFragment
import errors.logError
import filters.FiltersDataSource
import app.fragment.BaseFragment
import app.groupmembers.GroupMembersViewModel
import io.sentry.Sentry
import java.io.IOException
import javax.inject.Inject
import javax.inject.Provider
import events.observeEvent
import uk.co.valroro.widgets.wall.members.OpenMembersData as MemberData
import memberscard.MembersCardViewModel
import app.network.DeviceHelper.NetworkChecker
import app.platform.NavigationHandler
import theme.themeColors
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.MembershipType
import uk.co.valroro.disciple.core.kernel.model.value.UserMembership
import uk.co.valroro.disciple.core.kernel.model.value.localizedValue
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.domain.members.list.MembersFragment
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.wall.members.MembersCardWidget
import app.ext.ViewModelFactory

abstract class GroupInfoFragment : BaseFragment() {

    companion object {
        private const val ARG_GROUP = "ARG_GROUP"
        private const val ARG_GROUP_KEY = "ARG_GROUP_KEY"
        private const val ARG_USE_CLOSE_BUTTON = "ARG_USE_CLOSE_BUTTON"

        /**
         * Stores the group as a Parcelable and isSceneReset as the close-button flag that
         * onCreateView reads back; only these two keys are written here.
         */
        fun createArguments(group: Group, isSceneReset: Boolean): Bundle {
            val arguments = Bundle()
            arguments.putParcelable(ARG_GROUP, group)
            arguments.putBoolean(ARG_USE_CLOSE_BUTTON, isSceneReset)
            return arguments
        }
    }

    /**
     * Lazy, so the injected provider is already set on first use; ViewModelFactory delegates
     * creation to viewModelProvider::get, and ViewModelProvider keeps one instance scoped to this
     * fragment.
     */
    private val viewModel: GroupMembersViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(GroupMembersViewModel::class.java)
    }

    @Inject lateinit var viewModelProvider: Provider<GroupMembersViewModel>
    @Inject lateinit var accountRepository: AccountRepository
    @Inject lateinit var appRepository: AppRepository
    @Inject lateinit var appConnectivityError: AppConnectivityError
    @Inject lateinit var navigationHandler: NavigationHandler

    private lateinit var progressBar: View
    private lateinit var contentContainer: View
    private lateinit var groupInfoButtonLoading: View
    private lateinit var groupInfoButtonLeave: View
    private lateinit var groupInfoButtonCancel: View
    private lateinit var groupInfoButtonJoin: View
    private lateinit var groupInfoButtonRequestJoin: View
    private lateinit var groupAdmins: MembersCardWidget
    private lateinit var groupNewMembers: MembersCardWidget
    private lateinit var groupMembers: MembersCardWidget
    private lateinit var extraInfoView: TextView
    private var group: Group? = null
    private var groupKey: String? = null
    /**
     * Set after a leave succeeds for a non-secret group; handleBack reads it to take two back
     * steps.
     */
    private var leaving = false
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Defaults to true, which is kept when the arguments bundle is missing.
     */
    private var useCloseButton = true

    /**
     * The title is an empty string until a group is known; refreshGroupInfo calls
     * applyScreenConfig so the name appears after loading.
     */
    override fun createScreenConfig(): ActionBarConfig =
        ActionBarConfig.create(group?.name ?: "", useCloseButton)
    private lateinit var descriptionView: TextView


    override fun getSpanCount() = 8
    @Inject lateinit var filtersDataSource: FiltersDataSource

    override fun onResume() {
        super.onResume()

        // Prefers the loaded group's key over the key from the arguments; if both are null nothing
        // is requested.
        val groupToLoadKey = group?.key ?: groupKey
        groupToLoadKey?.let { viewModel.loadGroup(it) }
    }

    /**
     * Runs on the view model's memberClickEvent: it fetches the group and asks the navigation
     * handler to reload on success, while errors only go to Sentry. Nothing happens while group is
     * null.
     */
    private fun loadGroupInfo() {
        val groupKey = group?.key
        groupKey?.let { key ->
            disposables.add(
                filtersDataSource.fetchGroup(key).subscribe(
                    {
                        navigationHandler.reload()
                    }, { Sentry.captureException(it) }
                )
            )
        }
    }

    private fun loadMembers(memberData: MemberData) {
        group?.key?.let { key ->
            val operation = when (memberData.type) {
                MembersFragment.MemberType.GROUP_NEW -> filtersDataSource.fetchNewMembers(key)
                else -> filtersDataSource.fetchMembers(key)
            }

            disposables.add(
                operation.subscribe(
                    {
                        navigationHandler.reload()
                    },
                    { Sentry.captureException(it) }
                )
            )
        }
    }

    override fun handleBack(): Boolean {
        // onLeaveResult has already set membership to NOT_MEMBER, so two back steps are taken and
        // returning true consumes the back press.
        if (leaving && group?.membership == UserMembership.NOT_MEMBER) {
            navigationHandler.navigateBack()
            navigationHandler.navigateBack()
            return true
        }

        return super.handleBack()
    }

    private fun showMembershipType(type: MembershipType) {
        // Inserts the localized membership type into the membership_type_group string and makes
        // the label visible.
        extraInfoView.text = getString(R.string.membership_type_group, getString(type.localizedValue()))
        extraInfoView.visibility = View.VISIBLE
    }

    /**
     * Each show...Button method calls hideAllButtons first, so at most one action view is visible
     * at a time.
     */
    private fun showCancelButton() {
        hideAllButtons()
        groupInfoButtonCancel.visibility = View.VISIBLE
    }

    private fun showJoinButton() {
        hideAllButtons()
        groupInfoButtonJoin.visibility = View.VISIBLE
    }

    private fun showLeaveButton() {
        hideAllButtons()
        groupInfoButtonLeave.visibility = View.VISIBLE
    }

    private fun showLeaveGroupWarning() {
        val key = group?.key
        // Logs and returns without opening the dialog when no key is known.
        if (key == null) {
            GroupInfoFragment::class.logError(IllegalStateException("Trying to leave a group, but group key was null."))
            return
        }
        showDialogFragment("GroupInfoFragment#showLeaveGroupWarning") { builder ->
            builder.title(getString(R.string.leave_group_dialog_warning))
            builder.positive(getString(R.string.ok_button))
            builder.negative(getString(R.string.cancel_button))
            // Only confirming starts the leave; the loading view replaces the buttons until the
            // view model reports back.
            builder.onPositive { dialog, which ->
                showLoading()
                viewModel.leaveGroup(key)
            }
        }.show()
    }

    private fun showLoading() {
        // With no network the current buttons stay visible, and the view model call that follows
        // is still made.
        if (NetworkChecker.isAvailable(requireActivity())) {
            hideAllButtons()
            groupInfoButtonLoading.visibility = View.VISIBLE
        }
    }

    private fun showRequestJoinButton() {
        hideAllButtons()
        groupInfoButtonRequestJoin.visibility = View.VISIBLE
    }

    /**
     * Also hides the loading view, so any show...Button call ends a loading state.
     */
    private fun hideAllButtons() {
        groupInfoButtonLeave.visibility = View.GONE
        groupInfoButtonCancel.visibility = View.GONE
        groupInfoButtonRequestJoin.visibility = View.GONE
        groupInfoButtonJoin.visibility = View.GONE
        groupInfoButtonLoading.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_group_info, container, false)

        // Arguments are read before the observers are registered below, so the handlers and
        // refreshGroupInfo see the group that was passed in.
        group = arguments?.getParcelable(ARG_GROUP)
        groupKey = arguments?.getString(ARG_GROUP_KEY)
        // When a bundle exists but lacks the key, getBoolean returns false; the ?: true only
        // applies when there is no bundle at all.
        useCloseButton = arguments?.getBoolean(ARG_USE_CLOSE_BUTTON) ?: true
        groupInfoButtonJoin = view.findViewById(R.id.group_info_button_join)
        groupInfoButtonRequestJoin = view.findViewById(R.id.group_info_button_request_to_join)
        groupInfoButtonCancel = view.findViewById(R.id.group_info_button_cancel)
        groupInfoButtonLeave = view.findViewById(R.id.group_info_button_leave)
        groupInfoButtonLoading = view.findViewById(R.id.group_info_button_loading)
        progressBar = view.findViewById(R.id.info_progress_bar)
        contentContainer = view.findViewById(R.id.info_content_container)
        extraInfoView = view.findViewById(R.id.group_info_extra_info)
        descriptionView = view.findViewById(R.id.group_description)
        groupAdmins = view.findViewById(R.id.groupAdmins)
        groupNewMembers = view.findViewById(R.id.groupNewMembers)
        groupMembers = view.findViewById(R.id.groupMembers)

        groupInfoButtonCancel.setOnClickListener(::onCancelClick)
        groupInfoButtonRequestJoin.setOnClickListener(::onRequestJoinClick)
        groupInfoButtonJoin.setOnClickListener(::onJoinClick)
        groupInfoButtonLeave.setOnClickListener(::onLeaveClick)

        // All three cards get the same named theme colors for title, see-all link and usernames.
        with(groupAdmins) {
            setTitleTextColor(themeColors().color("post_text"))
            setSeeAllTextColor(themeColors().color("post_tint"))
            setUsernameColor(themeColors().color("post_detail"))
        }

        with(groupNewMembers) {
            setTitleTextColor(themeColors().color("post_text"))
            setSeeAllTextColor(themeColors().color("post_tint"))
            setUsernameColor(themeColors().color("post_detail"))
        }

        with(groupMembers) {
            setTitleTextColor(themeColors().color("post_text"))
            setSeeAllTextColor(themeColors().color("post_tint"))
            setUsernameColor(themeColors().color("post_detail"))
        }

        // Observers are tied to viewLifecycleOwner, so they stop with the view; the group result
        // handlers end in refreshGroupInfo.
        viewModel.groupInfo.observe(viewLifecycleOwner, this::onGroupLoaded)
        viewModel.leftGroupKey.observe(viewLifecycleOwner, this::onLeaveResult)
        viewModel.joinedGroup.observe(viewLifecycleOwner, this::onGroupUpdated)
        viewModel.cancelledGroupKey.observe(viewLifecycleOwner, this::onJoinRejected)
        viewModel.closeRequest.observe(viewLifecycleOwner, this::onRequestError)
        viewModel.adminsState.observe(viewLifecycleOwner, this::showGroupAdmins)
        viewModel.newMembersState.observe(viewLifecycleOwner, this::showNewMembers)
        viewModel.membersState.observe(viewLifecycleOwner, this::showMembers)
        viewModel.memberClickEvent.observeEvent(viewLifecycleOwner) { loadGroupInfo() }
        viewModel.memberPreviewEvent.observeEvent(viewLifecycleOwner) { memberData -> loadMembers(memberData) }
        viewModel.avatarClickEvent.observeEvent(viewLifecycleOwner) {
            // Opens the clicked member together with the current account id, and the account is
            // asserted to be non-null.
            navigationHandler.openGroupMember(it.toLong(), accountRepository.getCurrentAccount()!!.id.toLong())
        }

        // With a group from the arguments the screen draws at once; otherwise it waits for
        // onGroupLoaded.
        if (group != null) {
            refreshGroupInfo()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() cancels pending fetches but leaves the same CompositeDisposable able to take new
        // subscriptions when the view is recreated.
        disposables.clear()
    }

    /**
     * Button choice: MEMBER shows Leave unless the type is MANDATORY, which shows no new button.
     * NOT_MEMBER shows Join only for PUBLIC and Request to join for any other type, including
     * null, while REQUESTED shows Cancel and other values change nothing. A missing type is
     * labelled as PUBLIC.
     */
    private fun refreshGroupInfo() {
        group?.also { elt ->
            showDescription(elt.description)
            showMembershipType(elt.type ?: MembershipType.PUBLIC)

            when (elt.membership) {
                UserMembership.MEMBER -> if (elt.type != MembershipType.MANDATORY) {
                    showLeaveButton()
                }
                UserMembership.NOT_MEMBER -> if (elt.type == MembershipType.PUBLIC) {
                    showJoinButton()
                } else {
                    showRequestJoinButton()
                }
                UserMembership.REQUESTED -> showCancelButton()
                else -> {}
            }
        }

        // Reapplies the action-bar config so the title picks up the group name, then swaps the
        // progress bar for the content.
        applyScreenConfig()
        progressBar.visibility = View.GONE
        contentContainer.visibility = View.VISIBLE
    }

    private fun onCancelClick(view: View) {
        showLoading()
        // The key is asserted to be non-null; the result arrives through cancelledGroupKey in
        // onJoinRejected.
        viewModel.cancelMembership(group?.key!!)
    }

    private fun onRequestJoinClick(view: View) {
        showLoading()
        // Both join buttons call joinGroup, and onGroupUpdated decides from the group type whether
        // the result is a request or a membership.
        viewModel.joinGroup(group?.key!!)
    }

    private fun onJoinClick(view: View) {
        showLoading()
        viewModel.joinGroup(group?.key!!)
    }

    private fun onLeaveClick(view: View) {
        showLeaveGroupWarning()
    }

    private fun onGroupLoaded(g: Group?) {
        // Null results are ignored, keeping the previous group.
        g?.also {
            this.group = it
            refreshGroupInfo()
        }
    }

    private fun onLeaveResult(g: String?) {
        // Secret groups hand off to the navigation handler instead of redrawing. Other types mark
        // the local copy NOT_MEMBER, redraw to show Join or Request to join, and set leaving for
        // handleBack.
        if (group?.type == MembershipType.SECRET) {
            navigationHandler.showSecretGroupLeave()
        } else {
            group?.membership = UserMembership.NOT_MEMBER
            refreshGroupInfo()
            leaving = true
        }
    }

    private fun onGroupUpdated(g: Group?) {
        g?.also {
            this.group = it

            // For PRIVATE groups a join becomes a pending request and Cancel is shown. Other types
            // become a membership, and this screen is replaced by the group itself through a back
            // step followed by openGroup.
            if (it.type == MembershipType.PRIVATE) {
                it.membership = UserMembership.REQUESTED
                refreshGroupInfo()
            } else {
                it.membership = UserMembership.MEMBER
                refreshGroupInfo()
                navigationHandler.navigateBack()
                navigationHandler.openGroup(it.key)
            }
        }
    }

    private fun onJoinRejected(g: String?) {
        // The returned key is not checked; the local membership is reset to NOT_MEMBER and the
        // screen redrawn.
        group?.membership = UserMembership.NOT_MEMBER
        refreshGroupInfo()
    }

    private fun onRequestError(closeRequest: Boolean?) {
        // Any close request is reported as a connectivity error with a new IOException, then the
        // screen is redrawn from the unchanged membership.
        appConnectivityError.report(IOException())
        refreshGroupInfo()
    }

    /**
     * Each card becomes visible only when the view model emits its state, and is then bound to the
     * view lifecycle.
     */
    private fun showGroupAdmins(f: MembersCardViewModel) = with(groupAdmins) {
        visibility = View.VISIBLE
        bind(viewLifecycleOwner, f)
    }
    private fun showNewMembers(f: MembersCardViewModel) = with(groupNewMembers) {
        visibility = View.VISIBLE
        bind(viewLifecycleOwner, f)
    }
    private fun showMembers(f: MembersCardViewModel) = with(groupMembers) {
        visibility = View.VISIBLE
        bind(viewLifecycleOwner, f)
    }

    fun showDescription(description: String?) {
        // A null description clears the text.
        descriptionView.text = description
    }

    @AndroidEntryPoint(GroupInfoFragment::class)
    class EntryPoint : Hilt_GroupInfoFragment_EntryPoint()
}
