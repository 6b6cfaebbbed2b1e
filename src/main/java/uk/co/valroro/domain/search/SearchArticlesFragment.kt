/*
 * Runs an archive-only search screen. Its starting query comes from fragment arguments, each query
 * goes to SearchViewModel.searchArchive, and the results show through ArticleSearchAdapter with
 * paged loading. A tapped item is routed by its premium status: free items open as an image,
 * in-app items open a buy dialog, and subscription items open a paywall. paywallNavigation is set
 * in onCreate and navigationHandler in onViewCreated, so both exist before any click can reach
 * them.
 */
package uk.co.valroro.domain.search

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.lifecycle.ViewModelProvider
import app.archive.ArchiveItem
import app.archive.ArchiveItem.PremiumStatus
import app.content.ArchiveBuyDialog
import resource.Resource.Loading
import resource.Resource.Success
import javax.inject.Provider
import javax.inject.Inject
import app.platform.NavigationHandler
import paywall.PaywallNavigator
import paywall.PaywallNavigator.PaywallNavigatorFactory
import paywall.PaywallNavigator.PurchaseResult
import app.search.ArticleSearchAdapter
import dagger.hilt.android.AndroidEntryPoint
import app.fragment.SearchBarFragment
import app.search.SearchViewModel
import app.billing.domain.AccountSource
import tracking.MediaType
import uk.co.valroro.lippert.R
import app.account.AccountStoreProxy as AccountStore
import app.ext.ViewModelFactory

@AndroidEntryPoint(SearchBarFragment::class)
class SearchArticlesFragment : Hilt_SearchArticlesFragment() {

    @Inject
    lateinit var viewModelProvider: Provider<SearchViewModel>
    @Inject
    lateinit var postTracker: MediaType
    @Inject
    lateinit var accountRepository: AccountStore
    @Inject
    lateinit var paywallNavigationFactory: PaywallNavigatorFactory

    /**
     * Created with the fragment rather than the view, so the same adapter and its items outlive
     * view recreation.
     */
    private val resultsAdapter = ArticleSearchAdapter(::onPostClick)
    /**
     * Lazy so the injected provider exists before first use. ViewModelProvider scoped to this
     * fragment returns the existing instance when there is one and only calls the factory
     * otherwise.
     */
    private val viewModel: SearchViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(SearchViewModel::class.java)
    }

    private lateinit var paywallNavigation: PaywallNavigator
    private lateinit var navigationHandler: NavigationHandler
    /**
     * Last known search text: seeded from arguments, updated by both query callbacks and written
     * back into the search view when the menu is rebuilt.
     */
    private var query: String = ""
    private var sessionId: String = ""

    override fun getSearchQueryHintStringId() = R.string.search_articles_hint

    override fun getLayoutResId() = R.layout.fragment_search_members

    override fun isSearchIconInline() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paywallNavigation = paywallNavigationFactory.forFragment(this)
        // A missing argument becomes an empty string, so the first search in onViewCreated then
        // runs with "".
        query = arguments?.getString(ARG_QUERY).orEmpty()
        sessionId = arguments?.getString(ARG_SESSION_ID).orEmpty()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        searchView?.let {
            // Remove results threshold
            (findSearchAutoComplete(it) as? AppCompatAutoCompleteTextView)?.threshold = 0
            // Passing false restores the text without submitting it.
            it.setQuery(query, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navigationHandler = NavigationHandler.forActivity(requireActivity())
        recyclerView?.adapter = resultsAdapter
        // Every emission is submitted as Success, which takes the place of the Loading state that
        // onLoadMore submits.
        viewModel.searchResults.observe(viewLifecycleOwner) {
            resultsAdapter.submit(Success(it))
        }
        // Runs the first search with the argument query once the observer is attached.
        onQueryChanged(query)
    }

    override fun onQueryChanged(query: String?) {
        query?.let {
            this.query = it
            viewModel.searchArchive(it)
        }
    }

    override fun onQuerySubmitted(query: String?): Boolean {
        query?.let {
            this.query = it
            viewModel.searchArchive(it)
        }
        return true
    }

    override fun onLoadMore() {
        // Three guards prevent duplicate page requests: no request while a load is in flight,
        // after the adapter reports done, or when the view model has no next page. Loading carries
        // the current items so the list stays visible.
        if (!resultsAdapter.isLoading && !resultsAdapter.isDone && viewModel.hasNextPage()) {
            resultsAdapter.submit(Loading(resultsAdapter.currentItems()))
            viewModel.loadNextPage()
        }
    }

    private fun onPostClick(item: ArchiveItem) {
        postTracker.trackPostClick(eventsSessionId, item.id, viewModel.searchQuery.value ?: "null")
        when (val premiumStatus = item.getPremiumStatus()) {
            PremiumStatus.Free -> openPostImage(item)
            is PremiumStatus.InAppPurchase -> {
                showPurchaseDialog(premiumStatus.productName)
            }
            is PremiumStatus.Subscription -> {
                // Required plans are ordered by the AccountSource.defaultFilter comparator and
                // reduced to source ids. Only PurchaseSuccess reloads and opens the item; any
                // other result does nothing.
                paywallNavigation.showPaywall(
                    premiumStatus.requiredPlans
                        .sortedWith(AccountSource.defaultFilter())
                        .map { it.sourceId }
                        .toList()
                ) { result ->
                    if (result is PurchaseResult.PurchaseSuccess) {
                        viewModel.invokeNextPageLoader()
                        openPostImage(item)
                    }
                }
            }
        }
    }

    /**
     * A completed purchase only reloads through invokeNextPageLoader and does not open the item.
     */
    private fun showPurchaseDialog(productName: String) {
        ArchiveBuyDialog.newInstance(productName).also {
            it.show(requireActivity().supportFragmentManager, "PURCHASE_DIALOG")
            it.setPurchaseListener {
                viewModel.invokeNextPageLoader()
            }
        }
    }

    private fun openPostImage(item: ArchiveItem) {
        // Items without a file are ignored.
        item.getFile()?.run {
            navigationHandler.openImage(id, true, item.getName(), displayUrl)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val ARG_QUERY = "ARG_QUERY"
        private const val ARG_SESSION_ID = "ARG_SESSION_ID"

        /**
         * Returns an arguments Bundle, not a fragment. A null query is stored as-is and read back
         * as "" in onCreate.
         */
        fun newInstance(query: String?, sessionId: String): Bundle {
            return Bundle().apply {
                putString(ARG_QUERY, query)
                putString(ARG_SESSION_ID, sessionId)
            }
        }
    }
}
