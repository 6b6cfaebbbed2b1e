/*
 * Shows a members directory as a two-column grid, filling the adapter from the view model's item
 * list and reacting to its conversation and friend-account events by navigating away.
 * onViewCreated wires the adapter, observers and message pipe, then asks for a fresh load only if
 * no items have been submitted yet. Pull-to-refresh goes through reloadContent and paging through
 * onLoadMore, and both route back to the view model. The filters screen is opened through
 * filtersNavigation, and its completion reloads the list. Before each navigation to a profile,
 * conversation or friend account, the view model is told to store the current filters.
 */
package uk.co.valroro.domain.members.directory

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountRepository
import actionbar.ActionBarConfig
import events.Event
import views.hideIf as goneIf
import app.fragment.RecyclerFragment
import javax.inject.Inject
import memberfilters.FiltersDataSource
import memberfilters.createFiltersNavigation
import members.directory.DirectoryItem
import members.directory.MembersDirectoryAdapter
import members.directory.MembersDirectoryVM as MembersDirectoryViewModel
import ui.messages.attachMessagePipeObserver
import app.platform.NavigationHandler
import javax.inject.Provider as InstanceProvider
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.kernel.messages.MessagePipeHandlerObserver
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.layout.DRelativeLayout
import uk.co.valroro.theme.widget.text.DTextView
import app.ext.ViewModelFactory
import app.paywall.ViewIds
import dagger.hilt.android.AndroidEntryPoint

abstract class MembersDirectoryFragment() : RecyclerFragment() {
    @Inject
    lateinit var viewModelProvider: InstanceProvider<MembersDirectoryViewModel>
    @Inject
    lateinit var navigationHandler: NavigationHandler
    private var pipeObserver: MessagePipeHandlerObserver? = null
    private var filtersCountView: TextView? = null

    /**
     * Created on first access and scoped to this fragment by ViewModelProvider; the factory calls
     * the injected provider, so injection must be done before anything reads this property.
     */
    private val viewModel: MembersDirectoryViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(viewModelProvider::get)
        )
            .get(MembersDirectoryViewModel::class.java)
    }
    @Inject
    lateinit var accountRepository: AccountRepository
    @Inject
    lateinit var filtersDataSource: FiltersDataSource

    private val filtersNavigation = createFiltersNavigation(this)

    private lateinit var adapter: MembersDirectoryAdapter
    override fun onResume() {
        super.onResume()
        // The count is re-read on every resume so that a change made on the filters screen shows
        // up on return: for example 3 selected shows "3", while 0 hides the badge.
        filtersCountView?.visibility = if (filtersDataSource.selectedCount() > 0) View.VISIBLE else View.GONE
        filtersCountView?.text = filtersDataSource.selectedCount().toString()
    }

    override fun getLayoutResId(): Int =
        R.layout.activity_members_directory

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        filtersCountView = requireView().findViewById(R.id.filtersCount)

        adapter = MembersDirectoryAdapter(
            this.viewLifecycleOwner,
            { onClickItem(it) },
            { onOpenMember(it) }
        )

        recyclerView?.adapter = adapter

        viewModel.items.observe(viewLifecycleOwner) {
            updateMembers(
                view,
                it
            )
        }
        viewModel.conversation.observe(viewLifecycleOwner) { onConversationOpened(it) }
        viewModel.messageUpdates.observe(viewLifecycleOwner) { onFriendAccountOpened(it) }

        pipeObserver =
            attachMessagePipeObserver(
                container = view.findViewById<DRelativeLayout>(ViewIds.messageContainer),
                fallbackView = activity?.findViewById(R.id.error_snackbar)
            )
        pipeObserver?.observeWith(viewLifecycleOwner, viewModel)

        // The adapter was just created above, so this checks whether any items have been
        // submitted; if none, cached items are cleared before the reload is requested.
        if (adapter.itemCount == 0) {
            viewModel.clearCachedItems()
            viewModel.reload()
        }

        setupFiltersButton()
    }

    private fun setupFiltersButton() {
        requireView().findViewById<
                View>(R.id.search_filters)?.setOnClickListener {
            onFiltersClicked(it)
        }
    }

    /**
     * Receives every emission of the view model's item list; the no-results text is hidden
     * whenever the list has at least one item.
     */
    private fun updateMembers(view: View, items: List<DirectoryItem>) {
        adapter.submitList(items)

        refreshLayout?.isRefreshing = false
        view.findViewById<DTextView>(ViewIds.noResults).goneIf(items.isNotEmpty())
        // Also hides the progress bar and loading text through the override below.
        setRefreshing(false)
    }

    override fun createScreenConfig(): ActionBarConfig = ActionBarConfig.Primary(requireContext())

    override fun reloadContent() {
        setRefreshing(true)
        viewModel.reload()
    }

    /**
     * Uses two columns scrolling vertically, with per-item span sizes supplied by
     * MembersDirectorySpanLookup.
     */
    override fun createLayoutManager(): LinearLayoutManager = GridLayoutManager(requireContext(), 2)
        .apply {
            orientation = RecyclerView.VERTICAL
            spanSizeLookup = MembersDirectorySpanLookup()
        }

    override fun getSpanCount(): Int =
        8

    override fun onLoadMore() {
        // Sets the inherited interceptTouch flag before asking the view model for the next page.
        interceptTouch = true
        viewModel.loadNextPage()
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        // The spinner and loading text show only while refreshing with an empty adapter:
        // refreshing with 0 items shows them, and refreshing with 5 items hides them.
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.goneIf((adapter.itemCount > 0 || !refreshing))
        view?.findViewById<DTextView>(ViewIds.loadingText)?.goneIf(adapter.itemCount > 0 || !refreshing)
    }

    private fun onClickItem(item: DirectoryItem) {
        // Without a current account, the click does nothing; with one, the filters are stored and
        // both ids are converted with toLong.
        val account = accountRepository.getCurrentAccount()
        if (account != null) {
            viewModel.storeFilters()
            navigationHandler.openMemberProfile(
                item.id.toLong(),
                account.id.toLong()
            )
        }
    }

    private fun onOpenMember(item: DirectoryItem) {
        // Passes the tapped item's id to the view model instead of navigating.
        viewModel.loadMembers(item.id)
    }

    private fun onFiltersClicked(view: View) {
        viewModel.onFiltersOpened()
        filtersNavigation.open {
            viewModel.reload()
        }
    }

    private fun onConversationOpened(event: Event<Conversation>) {
        // Navigation runs only when getContentIfNotHandled yields content; the conversation's id
        // and the other user's display name are handed on.
        event.getContentIfNotHandled()?.let {
            viewModel.storeFilters()
            navigationHandler.openConversation(it.id.toLong(), it.other.user.displayName)
        }
    }

    private fun onFriendAccountOpened(event: Event<String>) {
        // The event's string payload is converted with toLong to give the friend account id, and
        // it is passed with the flag true.
        event.getContentIfNotHandled()?.let {
            viewModel.storeFilters()
            navigationHandler.startFriendAccountActivity(
                it.toLong(),
                true
            )
        }
    }

    @AndroidEntryPoint(MembersDirectoryFragment::class)
    class EntryPoint : Hilt_MembersDirectoryFragment_EntryPoint()
}
