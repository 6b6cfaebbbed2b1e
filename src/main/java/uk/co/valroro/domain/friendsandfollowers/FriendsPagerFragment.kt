/*
 * Shows one member's followers and followings as two swipeable tabs. onCreate points the shared
 * FriendProfileViewModel at the member from the arguments and starts loading. onViewCreated builds
 * one page per FriendsListType, labels each tab and opens the tab that LIST_TYPE names. The action
 * bar title comes from the view model's friend name.
 */
package uk.co.valroro.domain.friendsandfollowers

import actionbar.ActionBarConfig
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.ext.ViewModelFactory
import app.fragment.BaseFragment
import app.friend.FriendProfileViewModel
import app.friend.FriendsListFragment
import app.platform.NavigationHandler
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import javax.inject.Provider
import uk.co.valroro.lippert.R

/**
 * A member's lists, a tab each: who follows them, and whom they follow (the profile's counts open it
 * on one of them). Its pages share its view model, which it sets up for the member.
 */
abstract class FriendsPagerFragment : BaseFragment() {

    @Inject lateinit var viewModelProvider: Provider<FriendProfileViewModel>

    /**
     * Built on first use from the injected provider and scoped to this fragment, so it outlives
     * configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(FriendProfileViewModel::class.java)
    }

    /**
     * An absent LIST_TYPE gives FOLLOWERS; a string that names no constant makes valueOf throw.
     */
    private val listType: FriendsListType
        get() = requireArguments().getString("LIST_TYPE")?.let(FriendsListType::valueOf) ?: FriendsListType.FOLLOWERS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // no member given: the signed-in member's own lists
        val userId = requireArguments().getLong(NavigationHandler.ARG_USER_ID, -1L).takeIf { it != -1L }
        // setupFriendInfo runs first, so the observing and reloading that follow work on this
        // member.
        viewModel.setupFriendInfo(userId, requireArguments().getString(NavigationHandler.ARG_DISPLAY_NAME))
        viewModel.observeFriendsAndFollowings()
        viewModel.reload()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_friends_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.friends_pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            // One page per FriendsListType constant, in declaration order, so a page's position
            // equals the type's ordinal: 0 is followers and 1 is following.
            override fun getItemCount() = FriendsListType.values().size

            override fun createFragment(position: Int): Fragment = FriendsListFragment.newInstance(FriendsListType.values()[position])
        }
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.friends_tabs), pager) { tab, position ->
            tab.text = getString(if (FriendsListType.values()[position] == FriendsListType.FOLLOWERS) R.string.followers else R.string.following)
        }.attach()
        // Runs only on first creation; after recreation the pager keeps the page the member left
        // it on. Passing false jumps there without animating.
        if (savedInstanceState == null) pager.setCurrentItem(listType.ordinal, false)
    }

    /**
     * Reads the name set up in onCreate.
     */
    override fun createScreenConfig(): ActionBarConfig = ActionBarConfig.withTitle(viewModel.requireFriendName())

    @AndroidEntryPoint(FriendsPagerFragment::class)
    class EntryPoint : Hilt_FriendsPagerFragment_EntryPoint()
}
