/*
 * Declares the single call that hands a FriendsListPage its injected dependencies.
 */
package app.friend;

public interface FragmentInjector {
  void injectFragment(FriendsListFragment.FriendsListPage friendsListFragment);
}
