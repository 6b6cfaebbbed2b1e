/*
 * Static setters that give an EventListFragment its dependencies by writing each argument straight
 * into one of the fragment's fields. Nothing is checked or returned, so a null argument is stored
 * as null. Each method touches a single field, so the calls can run in any order, but the fragment
 * sees a dependency only after its setter has run.
 */
package app.events;

import javax.inject.Provider;
import app.platform.NavigationHandler;

import app.account.AccountRepository;

import uk.co.valroro.disciple.core.deeplink.ButtonNavigation;
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor;
import uk.co.valroro.domain.events.EventListFragment;

public final class EventListFragmentInjector {
  public static void injectEventRepository(EventListFragment instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectButtonNavigation(EventListFragment instance,
      ButtonNavigation buttonNavigation) {
    instance.buttonNavigation = buttonNavigation;
  }

  @DeepLinkExecutor.FragmentScoped
  public static void injectDeepLinkExecutor(EventListFragment instance,
      DeepLinkExecutor deepLinkExecutor) {
    instance.deepLinkExecutor = deepLinkExecutor;
  }

  /**
   * The ImageCallbacks argument is kept in the fragment's eventTimeFactory field.
   */
  public static void injectEventRouter(EventListFragment instance, ImageCallbacks eventTimeFactory
      ) {
    instance.eventTimeFactory = eventTimeFactory;
  }

  public static void injectEventFilter(EventListFragment instance,
      NavigationHandler navigationHandler) {
    instance.navigationHandler = navigationHandler;
  }

  /**
   * The Provider is stored rather than a view model, so the fragment can ask it for
   * EventsPagerViewModel instances later.
   */
  public static void injectProvider(EventListFragment instance,
      Provider<EventsPagerViewModel> viewModelProvider) {
    instance.viewModelProvider = viewModelProvider;
  }
}
