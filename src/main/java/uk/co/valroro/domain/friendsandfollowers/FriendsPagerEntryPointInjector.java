/*
 * Declares the single method that injects dependencies into a FriendsPagerFragment.EntryPoint.
 */
package uk.co.valroro.domain.friendsandfollowers;

public interface FriendsPagerEntryPointInjector {
    void inject(FriendsPagerFragment.EntryPoint entry);
}
