/*
 * Static setters that store each given dependency in one field of a WallPagerImmersiveFragment,
 * one field per method. None checks its argument, so null is stored as given.
 */
package app.wall;

import app.wall.immersive.ImmersiveItemsBuilder;
import app.wall.immersive.ImmersiveViewModelFactory;

import paywall.PaywallNavigator;

import providers.Provider;

import uk.co.valroro.analytics.AnalyticsEventsFacade;
import uk.co.valroro.domain.wall.immersive.WallPagerImmersiveFragment;

/**
 * Holds no state; every member is static, and each method touches a different field, so call order
 * does not matter.
 */
public final class WallPagerImmersiveInjector {
  public static void setAnalyticsEventsFacade(WallPagerImmersiveFragment view,
      AnalyticsEventsFacade analyticsEventsFacade) {
    view.analyticsEventsFacade = analyticsEventsFacade;
  }

  public static void setViewModelFactory(WallPagerImmersiveFragment view,
      ImmersiveViewModelFactory viewModelFactory) {
    view.viewModelFactory = viewModelFactory;
  }

  public static void setComponentBuilder(WallPagerImmersiveFragment view,
      PaywallNavigator.Factory paywallNavigatorFactory) {
    view.paywallNavigatorFactory = paywallNavigatorFactory;
  }

  public static void setNavigator(WallPagerImmersiveFragment view,
      ImmersiveItemsBuilder immersiveItemsBuilder) {
    view.immersiveItemsBuilder = immersiveItemsBuilder;
  }

  /**
   * Stores the provider object itself, not a view model instance.
   */
  public static void setDispatchingAndroidInjector(WallPagerImmersiveFragment view,
      Provider<WallPagerImmersiveViewModel> viewModelProvider) {
    view.viewModelProvider = viewModelProvider;
  }
}
