/*
 * Keeps a bottom navigation bar and one NavHostFragment per tab in step with an activity's
 * lifecycle. On ON_CREATE it themes the menu, wires the message and notification badge counts,
 * finds or creates a detached host fragment for each menu item, and binds the select and reselect
 * listeners. On ON_RESUME it asks the badge model to refresh. Selecting a tab attaches that tab's
 * host and detaches the others in one back-stack transaction, then stores the item id in a
 * SavedStateHandle-backed view model, whose LiveData selects the tab again after recreation.
 */
package uk.co.valroro.activity

import android.annotation.SuppressLint
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.ui.ThemeColor
import base.NavigationViewModel
import app.account.confirmemail.FragmentUtils
import theme.ThemeColors
import badges.BadgeUtils
import kotlin.math.roundToInt
import mentions.DensityUtils
import navigation.NavUtils
import analytics.Analytics
import analytics.Event
import uk.co.valroro.lippert.R

class BottomNavigationViewObserver(
  private val fragmentManager: FragmentManager,
  private val bottomNavigationView: BottomNavigationView,
  private val bottomNavigationViewModel: BottomNavigationViewModel,
  private val badgeViewModel: NavigationViewModel,
  private val currentTheme: ThemeColors
) : LifecycleEventObserver {

  /**
   * Set only by the select listener, so it stays null until a tab is selected through it, and
   * canNavigateBack returns false until then.
   */
  private var currentNavController: NavController? = null

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    when (event) {
      Lifecycle.Event.ON_CREATE -> setUp(source)
      Lifecycle.Event.ON_RESUME -> refreshBadges()
      else -> {
      }
    }
  }

  private fun setUp(owner: LifecycleOwner) {
    applyTheme()
    observeMessagesBadge(owner)
    observeNotificationsBadge(owner)
    val navFragments = createTabFragments()
    bindSelectListener(navFragments)
    bindReselectListener(navFragments)
    // Listeners are bound before this observer so that setting selectedItemId from a restored
    // value runs the select listener. A null value means no saved selection, so every badge except
    // the home tab's may show.
    bottomNavigationViewModel.selectedMenu.observe(owner) {
      if (it == null) {
        updateBadgeVisibility(R.id.home)
      } else {
        bottomNavigationView.selectedItemId = it
      }
    }
  }

  private fun applyTheme() {
    val context = bottomNavigationView.context
    val imageSizePx = DensityUtils.dpToPx(context, 24)
    bottomNavigationView.itemIconSize = imageSizePx.roundToInt()
    bottomNavigationView.itemIconTintList = null
    val backgroundColor = currentTheme.color("top_bar_background")
    bottomNavigationView.setBackgroundColor(backgroundColor)

    val bottomMenu = bottomNavigationView.menu
    // Fixes the icons by position, so the menu needs at least five items or getItem throws.
    bottomMenu.getItem(0).icon = currentTheme.drawable("home_button")
    bottomMenu.getItem(1).icon = currentTheme.drawable("messages_button")
    bottomMenu.getItem(2).icon = currentTheme.drawable("profile_button")
    bottomMenu.getItem(3).icon = currentTheme.drawable("notifications_button")
    bottomMenu.getItem(4).icon = currentTheme.drawable("menu_button")
    bottomMenu.getItem(1).isVisible = badgeViewModel.isMessagesEnabled
  }

  private fun showTabFragment(
    tabFragments: Map<Int, NavHostFragment>,
    selectedFragment: NavHostFragment,
    itemId: Int
  ) {
    // Works on a copy so that removing the selected fragment leaves the map's values untouched.
    val fragmentsToHide = tabFragments.values.toMutableList()
    fragmentsToHide.remove(selectedFragment)

    val transaction = fragmentManager
      .beginTransaction()
      .setCustomAnimations(
        R.anim.nav_default_enter_anim,
        R.anim.nav_default_exit_anim,
        R.anim.nav_default_pop_enter_anim,
        R.anim.nav_default_pop_exit_anim
      )
      .attach(selectedFragment)
      .setPrimaryNavigationFragment(selectedFragment)
    // Already detached hosts are skipped, so only the visible one is detached.
    for (fragmentToHide in fragmentsToHide) {
      if (fragmentToHide.isDetached) {
        continue
      }
      transaction.detach(fragmentToHide)
    }
    // The back-stack entry is named with the tab's tag, for example "bottomNavigation#" followed
    // by the item id.
    transaction
      .addToBackStack(tagForMenuItem(itemId))
      .setReorderingAllowed(true)
      .commit()
  }


  /**
   * Starts hidden; updateBadge shows it only once a positive count arrives.
   */
  private fun createBadge(@IdRes badgeId: Int): BadgeDrawable {
    val badge = BadgeUtils.createBadgeDrawable(bottomNavigationView, badgeId, R.xml.badge)

    val backgroundColor = ThemeColor.TOP_BAR_BACKGROUND.colorInt(bottomNavigationView.context)
    badge.backgroundColor = backgroundColor
    val textColor = ThemeColor.TOP_BAR_TINT.colorInt(bottomNavigationView.context)
    badge.badgeTextColor = textColor
    badge.isVisible = false
    return badge
  }


  private fun observeMessagesBadge(lifecycleOwner: LifecycleOwner) {
    val badge = createBadge(R.id.messages)
    badgeViewModel.messagesCount().observe(lifecycleOwner) { count ->
      updateBadge(badge, count)
    }
  }


  @SuppressLint("RestrictedApi")
  private fun createNavHostFragment(selectedNavMenuItem: MenuItem): NavHostFragment {
    // commitNow adds and detaches the host synchronously under the tab's tag, which is needed
    // before its navController is read to inflate the graph below.
    val navHostFragment = NavHostFragment.create(R.navigation.app_graph)
    fragmentManager
      .beginTransaction()
      .add(R.id.nav_host_fragment, navHostFragment, tagForMenuItem(selectedNavMenuItem.itemId))
      .detach(navHostFragment)
      .commitNow()

    val navInflater = navHostFragment.navController.navInflater
    val graph = navInflater.inflate(R.navigation.app_graph)
    // A menu id missing from navigationIdByMenuId keeps the graph's own start destination.
    val navId = navigationIdByMenuId[selectedNavMenuItem.itemId]
    if (navId != null) {
      graph.setStartDestination(navId)
    }
    navHostFragment.navController.setGraph(graph, null)

    when {
      graph.startDestinationId == R.id.navigation_menu -> {
        graph.setStartDestination(R.id.navigation_menu)
        navHostFragment.navController.setGraph(graph, null)
      }
      // The home tab starts at the last destination the badge model recorded, with its arguments.
      graph.startDestinationId == R.id.navigation_home -> {
        val (destinationId, argumentProvider) = badgeViewModel.lastNavigation()
        graph.setStartDestination(destinationId)
        navHostFragment.navController.setGraph(graph, argumentProvider)
      }
    }
    return navHostFragment
  }

  private fun observeNotificationsBadge(lifecycleOwner: LifecycleOwner) {
    val badge = createBadge(R.id.notifications)
    badgeViewModel.notificationsCount().observe(lifecycleOwner) { count ->
      updateBadge(badge, count)
    }
  }

  /**
   * Looks the host up by tag first, so fragments the fragment manager restored after recreation
   * are reused rather than added twice.
   */
  private fun createTabFragments(): Map<Int, NavHostFragment> {
    val createdTabFragments = mutableMapOf<Int, NavHostFragment>()
    val bottomMenu = bottomNavigationView.menu
    for (i in 0 until bottomMenu.size()) {
      val menuItem = bottomMenu.getItem(i)
      val itemId = menuItem.itemId
      val navHostFragment = findTabFragment(menuItem) ?: createNavHostFragment(menuItem)
      createdTabFragments[itemId] = navHostFragment
    }
    // On a first launch with no saved selection, the default selected item is shown directly;
    // otherwise the selectedMenu observer restores the tab.
    if (!bottomNavigationViewModel.hasSelectedMenu()) {
      createdTabFragments[bottomNavigationView.selectedItemId]?.let {
        showTabFragment(createdTabFragments, it, bottomNavigationView.selectedItemId)
      }
    }
    return createdTabFragments
  }

  /**
   * A count of zero or less hides the badge; a count of 3 shows "3".
   */
  private fun updateBadge(badge: BadgeDrawable, count: Int) {
    badge.number = count
    badge.isVisible = count > 0
  }

  fun setBadgeCount(count: Int) {
    badgeViewModel.setBadgeCount(count)
  }

  /**
   * The item id in the tag keeps each tab's host fragment and back-stack entry distinct.
   */
  private fun tagForMenuItem(@IdRes menuItemId: Int): String {
    return "${TAG}#${menuItemId}"
  }

  fun canNavigateBack(): Boolean {
    // navigateUp returns true when it popped a destination; without a current controller the
    // answer is false.
    return currentNavController?.navigateUp() ?: false
  }

  private fun refreshBadges() {
    badgeViewModel.refresh()
  }

  private fun findTabFragment(menuItem: MenuItem): NavHostFragment? {
    return fragmentManager.findFragmentByTag(tagForMenuItem(menuItem.itemId)) as? NavHostFragment
  }

  private fun bindReselectListener(navFragments: Map<Int, NavHostFragment>) {
    bottomNavigationView.setOnItemReselectedListener { menuItem ->
      if (fragmentManager.isStateSaved) return@setOnItemReselectedListener
      val selectedFragment = navFragments[menuItem.itemId] ?: return@setOnItemReselectedListener
      val navController = selectedFragment.navController
      // Reselecting the current tab pops its stack back to the root destination.
      NavUtils.popToRoot(navController)
      Analytics.track(Event.TAB_RESELECTED)
    }
  }

  private fun bindSelectListener(navFragments: Map<Int, NavHostFragment>) {
    bottomNavigationView.setOnItemSelectedListener { menuItem ->
      if (fragmentManager.isStateSaved) return@setOnItemSelectedListener false
      val itemId = menuItem.itemId
      // Selecting the messages tab requires a confirmed email; returning false leaves the current
      // selection unchanged.
      if (itemId == R.id.messages &&
        !FragmentUtils.ensureEmailConfirmed(bottomNavigationView.context, fragmentManager)
      ) {
        return@setOnItemSelectedListener false
      }
      val selectedFragment = navFragments[itemId] ?: return@setOnItemSelectedListener false
      // Hides the badge of the tab being opened while others keep theirs.
      updateBadgeVisibility(itemId)
      showTabFragment(navFragments, selectedFragment, itemId)

      currentNavController = selectedFragment.navController
      // Saving the id lets the tab be restored after the activity is recreated.
      bottomNavigationViewModel.selectMenu(itemId)
      true
    }
  }

  private fun updateBadgeVisibility(selectedItemId: Int) {
    val bottomMenu = bottomNavigationView.menu
    for (index in 0 until bottomMenu.size()) {
      val menuItem = bottomMenu.getItem(index)
      bottomNavigationView.getBadge(menuItem.itemId)?.let {
        // For example, with notifications selected and a messages badge of 2, the messages badge
        // shows and the notifications badge hides.
        it.isVisible = menuItem.itemId != selectedItemId && it.number > 0
      }
    }
  }

  /**
   * Holds the selected menu item id in saved state, so it survives configuration changes and
   * process recreation.
   */
  class BottomNavigationViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {
    private val mutableSelectedMenu = savedStateHandle.getLiveData<Int>(SELECTED_MENU)
    val selectedMenu: LiveData<Int>
      get() = mutableSelectedMenu

    fun selectMenu(menuItemId: Int) {
      // Skips equal values, so restoring the selection does not emit again and loop through the
      // listener.
      if (mutableSelectedMenu.value != menuItemId) {
        mutableSelectedMenu.value = menuItemId
      }
    }

    /**
     * True once any id has been stored, including one restored from saved state.
     */
    fun hasSelectedMenu() = savedStateHandle.contains(SELECTED_MENU)

    companion object {
      private const val SELECTED_MENU = "SELECTED_MENU"
    }
  }

  companion object {
    private const val TAG = "bottomNavigation"

    @Suppress("DEPRECATION")
    fun create(
      fragmentActivity: FragmentActivity,
      badgeViewModel: NavigationViewModel
    ): BottomNavigationViewObserver {
      val bottomNavigationView = fragmentActivity.findViewById<BottomNavigationView>(
        R.id.bottom_nav_view
      )
      // Scoped to the activity, so the same instance is shared across configuration changes.
      val bottomNavigationViewModel by fragmentActivity.viewModels<BottomNavigationViewModel>()
      val currentTheme = ThemeColors.forActivity(fragmentActivity)

      // Registering the observer makes the lifecycle dispatch ON_CREATE to it, which runs setUp.
      return BottomNavigationViewObserver(
        fragmentActivity.supportFragmentManager,
        bottomNavigationView,
        bottomNavigationViewModel,
        badgeViewModel,
        currentTheme
      ).apply { fragmentActivity.lifecycle.addObserver(this) }
    }

    /**
     * Maps each bottom menu item id to the navigation graph destination that starts its tab.
     */
    private val navigationIdByMenuId = mapOf(
      R.id.home to R.id.navigation_home,
      R.id.messages to R.id.navigation_messages,
      R.id.profile to R.id.navigation_profile,
      R.id.notifications to R.id.navigation_notifications,
      R.id.menu to R.id.navigation_menu
    )
  }
}
