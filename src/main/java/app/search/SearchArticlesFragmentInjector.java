/*
 * Static helpers that write dependencies directly into a SearchArticlesFragment's fields, one
 * field per method. The paywall navigator factory goes into paywallNavigatorFactory, the MediaType
 * into mediaType, the SubscriptionRepository into subscriptionRepository, and the SearchViewModel
 * provider into viewModelProvider. None of them checks for null or for a value already set.
 */
package app.search;

import app.subscription.SubscriptionRepository;

import paywall.PaywallNavigator;

import app.inject.Provider;

import uk.co.valroro.domain.search.SearchArticlesFragment;

import app.media.MediaType;

public final class SearchArticlesFragmentInjector {
  public static void injectArticlesNavigator(SearchArticlesFragment instance,
      PaywallNavigator.PaywallNavigatorFactory paywallNavigationFactory) {
    instance.paywallNavigatorFactory = paywallNavigationFactory;
  }

  public static void injectArticlesSettings(SearchArticlesFragment instance,
      MediaType postTracker) {
    instance.mediaType = postTracker;
  }

  public static void injectArticlesPresenter(SearchArticlesFragment instance,
      SubscriptionRepository accountRepository) {
    instance.subscriptionRepository = accountRepository;
  }

  public static void injectArticlesViewModelProvider(SearchArticlesFragment instance,
      Provider<SearchViewModel> viewModelProvider) {
    instance.viewModelProvider = viewModelProvider;
  }
}
