/*
 * Static helpers that write dependencies directly into a SearchFragment's fields, one field per
 * method. The AccountRepository goes into accountRepository, the paywall navigator factory into
 * paywallNavigatorFactory, the MediaType into mediaType, and the SearchViewModel provider into
 * viewModelProvider. Each one overwrites any earlier value without checks.
 */
package app.search;

import app.account.AccountRepository;

import paywall.PaywallNavigator;

import app.inject.Provider;

import uk.co.valroro.domain.search.SearchFragment;

import app.media.MediaType;

public final class SearchFragmentInjector {
  public static void injectSearchNavigator(SearchFragment instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectSearchListener(SearchFragment instance,
      PaywallNavigator.PaywallNavigatorFactory paywallNavigationFactory) {
    instance.paywallNavigatorFactory = paywallNavigationFactory;
  }

  public static void injectSearchSettings(SearchFragment instance, MediaType postTracker) {
    instance.mediaType = postTracker;
  }

  public static void injectSearchViewModelProvider(SearchFragment instance,
      Provider<SearchViewModel> viewModelProvider) {
    instance.viewModelProvider = viewModelProvider;
  }
}
