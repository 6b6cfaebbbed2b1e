/*
 * Shows member search results under a search bar. A query and a session id arrive in the bundle
 * built by createArgs and are read in onCreate. onViewCreated attaches the adapter, observes the
 * view model's results and replays the stored query. Each query change or submit stores the text
 * and calls searchPeople, and the results reach the adapter wrapped as a Success resource. Tapping
 * a result records the click with the session id and opens that friend's profile.
 */
package uk.co.valroro.domain.search

import app.account.AccountRepository
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import app.platform.NavigationHandler
import javax.inject.Provider
import resource.Resource
import dagger.hilt.android.AndroidEntryPoint
import app.fragment.SearchBarFragment
import app.search.MemberSearchAdapter
import app.search.SearchViewModel
import tracking.PostTracker
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory

@AndroidEntryPoint(SearchBarFragment::class)
class SearchMembersFragment : Hilt_SearchMembersFragment() {

    @Inject
    lateinit var viewModelProvider: Provider<SearchViewModel>

    @Inject
    lateinit var postTracker: PostTracker

    @Inject
    lateinit var accountRepository: AccountRepository


    /**
     * Lazy, so the provider is first asked on first access. ViewModelProvider reuses an existing
     * instance for this fragment and calls the factory only when none exists.
     */
    val viewModel: SearchViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory { viewModelProvider.get() })
            .get(SearchViewModel::class.java)
    }

    private val adapter = MemberSearchAdapter { friend -> openFriend(friend) }

    /**
     * Kept up to date by both query callbacks, so a recreated view or menu can restore the last
     * text. It is empty when the argument is absent.
     */
    private var query: String = ""
    private var sessionId: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView!!.adapter = adapter
        viewModel.searchResults.observe(viewLifecycleOwner) { results ->
            adapter.submitResource(Resource.Success(results))
        }
        // Replays the stored query so results show without typing; an empty query is still passed
        // to searchPeople.
        onQueryChanged(query)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        query = arguments?.getString("ARG_QUERY") ?: ""
        sessionId = arguments?.getString("ARG_SESSION_ID") ?: ""
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val view = searchView
        if (view != null) {
            // The cast is a safe call, so a search field of another type leaves its threshold
            // unchanged.
            findSearchAutoComplete(view)
                ?.let { it as? AppCompatAutoCompleteTextView }
                ?.threshold = 0
            // Passing false fills the field without triggering onQuerySubmitted.
            view.setQuery(query, false)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_search_members
    }

    override fun isSearchIconInline(): Boolean {
        return false
    }

    override fun getSearchQueryHintStringId(): Int {
        return R.string.search_members_hint
    }

    override fun onQueryChanged(newQuery: String?) {
        newQuery?.let {
            query = it
            viewModel.searchPeople(newQuery)
        }
    }

    override fun onQuerySubmitted(query: String?): Boolean {
        query?.let {
            this.query = it
            viewModel.searchPeople(query)
        }
        // Returning true marks the submit as handled.
        return true
    }

    fun openFriend(friend: Friend) {
        // If searchQuery holds no value, the literal text "null" is recorded.
        postTracker.trackMemberSearchResultClicked(sessionId, friend.id, viewModel.searchQuery.value ?: "null")

        // The viewer id is null when there is no current account.
        NavigationHandler.create(requireActivity())
            .openFriendProfile(
                friend.id.toLong(),
                accountRepository.getCurrentAccount()?.id?.toLong()
            )
    }

    companion object {
        /**
         * A null query is stored as null, and onCreate then falls back to an empty string.
         */
        fun createArgs(query: String?, sessionId: String): Bundle {
            return Bundle().apply {
                putString("ARG_QUERY", query)
                putString("ARG_SESSION_ID", sessionId)
            }
        }
    }
}
