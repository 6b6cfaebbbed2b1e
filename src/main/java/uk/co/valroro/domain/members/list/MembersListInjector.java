/*
 * Contract that HiltMembersListFragment casts its generated component to for injection.
 */
package uk.co.valroro.domain.members.list;

public interface MembersListInjector {
  void inject(MembersFragment.EntryPoint entrypoint);
}
