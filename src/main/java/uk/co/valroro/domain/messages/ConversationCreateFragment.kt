/*
 * Lets the user search their friends, collect chosen ones as removable chips and start a
 * conversation with them. Typing drives the view model's search or first-page load, friendResults
 * feeds the adapter, and the adapter's selection callback adds or removes chips in flowLayout. The
 * number of chips enables the next button and enforces the 50-member cap. The next button sends
 * the adapter's selected ids to the view model, and a non-null conversationResult opens that
 * conversation. The keyboard detector is set up in onCreateView and the views in onViewCreated,
 * before handleBack, addChip or updateNextButton use them.
 */
package uk.co.valroro.domain.messages

import actionbar.ActionBarConfig
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.fragment.dismissProgress
import javax.inject.Provider
import javax.inject.Inject
import keyboard.KeyboardVisibilityHelper
import app.chat.view.ConversationCreateFragmentBase
import app.chat.view.ConversationsViewModel
import messaging.FriendSelectionAdapter
import app.platform.DeepLinkHandler
import app.network.DeviceHelper.NetworkChecker
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory
import errors.CommentErrorView

/**
 * Screen for picking the members of a new conversation
 */
class ConversationCreateFragment : ConversationCreateFragmentBase() {

    companion object {
        /**
         * Counted against chips in flowLayout, so with 50 chips present a further selection is
         * deselected again instead of added.
         */
        private const val MAX_USER_SELECT_COUNT = 50
    }

    @Inject
    internal lateinit var viewModelProvider: Provider<ConversationsViewModel>

    /**
     * Lazy so the injected provider is read only on first use, after injection; ViewModelProvider
     * reuses an existing instance for this fragment and calls provider.get() only when none is
     * stored.
     */
    private val viewModel: ConversationsViewModel by lazy {
        val provider = viewModelProvider
        ViewModelProvider(this, ViewModelFactory { provider.get() })
            .get(ConversationsViewModel::class.java)
    }

    /**
     * The adapter is a fragment field, so its selection outlives a destroyed view, which is why
     * onViewCreated rebuilds the chips from selectedFriends().
     */
    private val adapter = FriendSelectionAdapter { friend, state ->
        onFriendSelectionChanged(friend, state)
    }

    private lateinit var searchBox: EditText
    private lateinit var nextButton: View
    private lateinit var searchIcon: View
    private lateinit var progressBar: View
    private lateinit var flowLayout: ViewGroup

    private lateinit var keyboardOpenCloseDetector: KeyboardVisibilityHelper

    override fun onPause() {
        super.onPause()
        // Paired with onResume, which loads friends again when the screen returns.
        viewModel.reset()
    }

    override fun onResume() {
        super.onResume()
        viewModel.loadFriends()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The next button lives in the activity's layout, not in this fragment's view.
        nextButton = activity?.findViewById<View>(R.id.next_button)!!
        searchBox = view.findViewById(R.id.fm_search_box)
        searchIcon = view.findViewById(R.id.ic_search)
        progressBar = view.findViewById(R.id.progress)

        flowLayout = view.findViewById(R.id.flow_layout)

        searchBox.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    val queryString = s.toString()
                    // One character does nothing, two or more start a search with the spinner
                    // shown, and an empty box reloads the first page; e.g. "a" leaves the list as
                    // it is, "an" searches.
                    if (queryString.length >= 2) {
                        setLoading(true)
                        viewModel.searchFriends(queryString)
                    } else if (queryString.isEmpty()) {
                        // The spinner is not shown here; the friendResults observer hides it
                        // whenever results arrive.
                        viewModel.loadFirstFriendsPage()
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            }
        )

        // set recycler view adapter
        recyclerView?.adapter = adapter

        // handle conversation
        viewModel.conversationResult.observe(viewLifecycleOwner, { conversation ->
            if (conversation != null) {
                DeepLinkHandler.from(requireActivity()).apply {
                    openConversation(conversation.id.toLong())
                }
            }
        })

        viewModel.errorResult.observe(viewLifecycleOwner) {
            // Errors only clear the progress dialog when there is no network connection.
            if (!NetworkChecker.isConnected(requireActivity())) {
                dismissProgress()
            }
        }

        viewModel.friendResults.observe(viewLifecycleOwner) { action ->
            setLoading(false)
            adapter.update(action)
        }

        nextButton.setOnClickListener {
            viewModel.loadConversationsByIds(adapter.selectedIds())
        }
        // Sets the initial enabled state; addChip and removeChip update it again on every change.
        updateNextButton()

        viewModel.loadFirstFriendsPage()

        // clear all views
        flowLayout.removeAllViews()

        // restore the chips of friends already selected in the adapter
        adapter.selectedFriends().forEach(::addChip)
    }

    private fun addChip(friend: Friend) {
        if (flowLayout.childCount >= MAX_USER_SELECT_COUNT) {
            // Undoes the adapter's selection so the list and the chips stay in step when the cap
            // is hit.
            adapter.deselect(friend)
            CommentErrorView(requireView()).showMessage("You can select a maximum of $MAX_USER_SELECT_COUNT members")
            return
        }

        val inflater = LayoutInflater.from(flowLayout.context)
        val layout =
            inflater.inflate(R.layout.view_multiselect_dropdown_chip, flowLayout, false) as View
        val label = layout.findViewById<TextView>(R.id.label)
        // The friend id as tag is how removeChip finds this chip again.
        layout.tag = friend.id
        label.text = friend.displayName
        // Tapping a chip clears the selection in the list as well as removing the chip.
        layout.setOnClickListener {
            adapter.deselect(friend)
            removeChip(friend)
        }
        flowLayout.addView(layout)
        updateNextButton()
    }

    override fun handleBack(): Boolean {
        // The first back press only hides the keyboard and consumes the event; the next one
        // reaches the base class.
        if (keyboardOpenCloseDetector.isKeyboardVisible()) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchBox.windowToken, 0)
            return true
        }
        return super.handleBack()
    }

    // state reported by the adapter: 2 adds the friend's chip, 3 removes it
    private fun onFriendSelectionChanged(friend: Friend, state: Int) {
        when (state) {
            2 -> addChip(friend)
            3 -> removeChip(friend)
        }
    }

    private fun removeChip(friend: Friend) {
        // Removes every chip whose tag equals this friend's id; the safe call skips a null child.
        for (i in 0..flowLayout.childCount) {
            val childView = flowLayout.getChildAt(i)
            if (friend.id == childView?.tag) {
                flowLayout.removeView(childView)
            }
        }
        updateNextButton()
    }

    /**
     * The search icon and the progress bar swap places, so only one is visible.
     */
    private fun setLoading(loading: Boolean) {
        searchIcon.visibility = if (loading) View.GONE else View.VISIBLE
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun onLoadMore() {
        // Paging is skipped while a search is active, so search results are not mixed with further
        // pages.
        if (adapter.isSearchActive())
        // dont pull more data when search is active
            return

        viewModel.loadConversationList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val retValue = super.onCreateView(inflater, container, savedInstanceState)

        val activityRoot = requireActivity().findViewById<View>(android.R.id.content)
        // Watches the activity's content root; created here so it exists before handleBack can
        // query it.
        keyboardOpenCloseDetector = KeyboardVisibilityHelper(activityRoot)
        keyboardOpenCloseDetector.start()

        return retValue
    }

    override fun onShowEnd() {
        // Posting defers focus and the forced keyboard until the queued layout work has run.
        searchBox.post {
            searchBox.requestFocus()
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchBox, InputMethodManager.SHOW_FORCED)
        }
    }

    override fun reloadContent() {}

    override fun getSpanCount() = 8
    override fun getLayoutResId() = R.layout.fragment_fm_new_conversation
    override fun createScreenConfig(): ActionBarConfig {
        val context = requireContext()
        return ActionBarConfig.create(context)
    }

    private fun updateNextButton() {
        // Enabled only while at least one chip is shown.
        nextButton.isEnabled = flowLayout.childCount > 0
    }
}
