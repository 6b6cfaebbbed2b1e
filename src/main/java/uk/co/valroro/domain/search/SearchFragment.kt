/*
 * Drives the main search screen, where one query searches articles, members, groups and hashtags,
 * above a horizontal strip of followed hashtags. onViewCreated attaches both adapters and the
 * view-model observers, then starts from the argument query or the stored one. Empty text loads
 * the initial results, and other text calls searchAll. The strip's visibility is recomputed
 * through updateEmptyState whenever the query or the followed hashtags change. Clicks record a
 * tracking event with eventsSessionId and then navigate through NavigationHandler.
 */
package uk.co.valroro.domain.search

import app.account.AccountRepository
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.ArchiveItem
import app.archive.ArchiveItem.PremiumStatus
import app.content.ArchiveBuyDialog
import resource.Resource.Success
import javax.inject.Provider
import javax.inject.Inject
import app.platform.NavigationHandler
import paywall.PaywallNavigator
import paywall.PaywallNavigator.PaywallNavigatorFactory
import paywall.PaywallNavigator.PurchaseResult
import dagger.hilt.android.AndroidEntryPoint
import app.fragment.SearchBarFragment
import app.search.HashtagFollowingAdapter
import app.search.SearchAdapter
import app.search.SearchViewModel
import app.billing.domain.AccountSource
import tracking.MediaType
import app.ui.setVisible as setVisibleOrGone
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory

@AndroidEntryPoint(SearchBarFragment::class)
class SearchFragment : Hilt_SearchFragment() {

    @Inject
    lateinit var viewModelProvider: Provider<SearchViewModel>
    @Inject
    lateinit var postTracker: MediaType
    @Inject
    lateinit var accountRepository: AccountRepository
    @Inject
    lateinit var paywallNavigationFactory: PaywallNavigatorFactory

    private lateinit var paywallNavigation: PaywallNavigator
    private lateinit var followingRecyclerView: RecyclerView
    /**
     * Unfollowing only asks the view model; the item is removed once unfollowedHashtag emits.
     * Tapping a hashtag opens a new search for its text.
     */
    private val followingAdapter = HashtagFollowingAdapter(
        unfollowClick = { viewModel.unfollowHashtag(it.text) },
        itemClicked = {
            NavigationHandler.forActivity(requireActivity()).openSearch(it.text)
        }
    )
    /**
     * Each section callback is bound to one handler below, and most of those track first and then
     * navigate.
     */
    private val searchAdapter = SearchAdapter(
        articleClick = ::onPostClick,
        seeAllMembersClick = ::onShowMembers,
        seeAllArticlesClick = ::onShowGroups,
        memberClick = ::onFriendClick,
        hashtagClick = ::onHashtagClick,
        groupClick = ::onGroupClick
    )
    private val viewModel: SearchViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(SearchViewModel::class.java)
    }

    override fun getSearchQueryHintStringId() = R.string.search_members_hashtags_hint

    override fun getLayoutResId() = R.layout.activity_search_main

    override fun isSearchIconInline() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate so the paywall is ready before any click. trackOpen fires once for
        // each fragment creation, not on each resume.
        paywallNavigation = paywallNavigationFactory.forFragment(this)
        postTracker.trackOpen(eventsSessionId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        searchView?.let {
            // Remove results threshold
            (findSearchAutoComplete(it) as? AppCompatAutoCompleteTextView)?.threshold = 0
            // Only a non-empty stored query is restored, so an empty search view keeps its hint.
            if (!viewModel.searchQuery.value.isNullOrEmpty()) {
                it.setQuery(viewModel.searchQuery.value, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView?.adapter = searchAdapter
        // The strip is looked up in the activity's view hierarchy, not in this fragment's view.
        followingRecyclerView = requireActivity().findViewById(R.id.followingRecycler)
        followingRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        followingRecyclerView.adapter = followingAdapter
        viewModel.searchResults.observe(viewLifecycleOwner) {
            searchAdapter.submit(Success(it))
        }
        viewModel.selectedHashtag.observe(viewLifecycleOwner) { }
        viewModel.unfollowedHashtag.observe(viewLifecycleOwner) {
            followingAdapter.removeItem(it)
        }
        // The strip is recomputed from both sources it depends on: query changes here, and the
        // followed-hashtag list below.
        viewModel.searchQuery.observe(viewLifecycleOwner) {
            updateEmptyState()
        }
        viewModel.followedHashtags.observe(viewLifecycleOwner) {
            followingAdapter.replaceItems(it)
            updateEmptyState()
        }
        // The argument takes priority over the stored query. With ARG_QUERY "cats",
        // searchAll("cats") runs and the view shows "cats". With neither, the view is cleared and
        // onResume loads the initial results.
        var query = arguments?.getString("ARG_QUERY") ?: viewModel.searchQuery.value.orEmpty()
        if (query.isNotEmpty()) {
            viewModel.searchAll(query)
            searchView?.setQuery(query, false)
        } else {
            searchView?.setQuery("", false)
        }
    }

    private fun updateEmptyState() {
        // The strip shows only when there is no query and at least one followed hashtag. With an
        // empty query and 3 tags it is visible; with query "a", or with 0 tags, it is gone.
        followingRecyclerView.setVisibleOrGone(!(viewModel.hasSearchQuery() || (followingAdapter.itemCount == 0)))
    }

    override fun onResume() {
        super.onResume()
        // Initial results load only when there is no query, so coming back keeps the current
        // search results. Followed hashtags reload on every resume.
        if (viewModel.searchQuery.value.isNullOrEmpty()) {
            viewModel.loadInitialResults()
        }
        viewModel.loadFollowedHashtags()
        updateEmptyState()
    }

    override fun onQueryChanged(query: String?) {
        query?.let {
            // Clearing the text brings back the strip check and the initial results.
            if (it.isEmpty()) {
                updateEmptyState()
                viewModel.loadInitialResults()
            } else {
                viewModel.searchAll(it)
            }
        }
    }

    override fun onQuerySubmitted(query: String?): Boolean {
        query?.let {
            if (it.isEmpty()) {
                // An empty submit sets the strip visible directly, without the hashtag-count check
                // in updateEmptyState.
                followingRecyclerView.visibility = View.VISIBLE
                viewModel.loadInitialResults()
            } else {
                viewModel.searchAll(it)
            }
        }
        return true
    }

    private fun onPostClick(item: ArchiveItem) {
        postTracker.trackPostClick(eventsSessionId, item.id, viewModel.searchQuery.value ?: "null")
        when (val premiumStatus = item.getPremiumStatus()) {
            PremiumStatus.Free -> openPostImage(item)
            is PremiumStatus.InAppPurchase -> {
                showPurchaseDialog(premiumStatus.productName)
            }
            is PremiumStatus.Subscription -> {
                paywallNavigation.showPaywall(
                    premiumStatus.requiredPlans
                        .sortedWith(AccountSource.defaultFilter())
                        .map { it.sourceId }
                        .toList()
                ) { result ->
                    if (result is PurchaseResult.PurchaseSuccess) {
                        // After a successful paywall purchase the results reload and the item
                        // opens.
                        viewModel.invokeNextPageLoader()
                        openPostImage(item)
                    }
                }
            }
        }
    }

    private fun openPostImage(item: ArchiveItem) {
        NavigationHandler.forActivity(requireActivity()).run {
            // Requires item.getFile() to be non-null; the !! throws otherwise.
            item.getFile()!!.run {
                openImage(id, true, item.getName(), displayUrl)
            }
        }
    }

    private fun onHashtagClick(item: HashtagItem) {
        postTracker.trackHashtagClick(eventsSessionId, viewModel.searchQuery.value ?: "null", item.text)
        NavigationHandler.forActivity(requireActivity()).openSearch(item.text)
    }

    private fun onFriendClick(friend: Friend) {
        postTracker.trackFriendClick(eventsSessionId, friend.id, viewModel.searchQuery.value ?: "null")
        // Both ids are converted to Long. With no current account, null is passed as the second
        // id.
        NavigationHandler.forActivity(requireActivity()).openFriendProfile(friend.id.toLong(), accountRepository.getCurrentAccount()?.id?.toLong())
    }

    fun onGroupClick(item: Group) {
        // Groups are not tracked; tapping one opens a search for the group's name.
        NavigationHandler.forActivity(requireActivity()).openSearch(item.name)
    }

    private fun onShowMembers() {
        postTracker.trackShowMembers(eventsSessionId, viewModel.searchQuery.value ?: "null", "0")
        // The current query (possibly null) and eventsSessionId are passed on to the members
        // screen.
        NavigationHandler.forActivity(requireActivity()).openMembers(viewModel.searchQuery.value, eventsSessionId)
    }

    private fun onShowGroups() {
        postTracker.trackShowGroups(eventsSessionId, viewModel.searchQuery.value ?: "null", "0")
        // Passes the current query and eventsSessionId on to the groups screen.
        NavigationHandler.forActivity(requireActivity()).openGroups(viewModel.searchQuery.value, eventsSessionId)
    }

    private fun showPurchaseDialog(productName: String) {
        ArchiveBuyDialog.newInstance(productName).also {
            it.show(requireActivity().supportFragmentManager, "PURCHASE_DIALOG")
            it.setPurchaseListener {
                // A completed in-app purchase reloads through invokeNextPageLoader without opening
                // the item.
                viewModel.invokeNextPageLoader()
            }
        }
    }

    override fun onDestroyView() {
        // The adapter lives as long as the fragment, but the view does not. Detaching it before
        // super lets the destroyed RecyclerView be released.
        followingRecyclerView.adapter = null
        super.onDestroyView()
    }

    companion object {}
}
