/*
 * Static setters that write collaborators straight into fields of a WallFragmentV2 instance, one
 * field per method. Each method only assigns its argument: nothing is checked or ordered, so
 * callers may call them in any order, and whatever is passed, null included, ends up in the field.
 */
package app.groupmembers2;

import app.platform.NavigationHandler;

import app.account.AccountRepository;

import postscache.PostsV2Cache;

import filters.FiltersDataSource;

import posting.PostOnWallNavigation;

import invites.InviteTracker;

import uk.co.valroro.analytics.AnalyticsEventsFacade;
import uk.co.valroro.disciple.core.deeplink.ButtonNavigation;
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor;
import uk.co.valroro.domain.wall.WallFragmentV2;

/**
 * Each setter matches its field by parameter type, not by method name. For example,
 * setWallPresenter fills accountRepository, setWallRouter fills filtersDataSource, setWallState
 * fills postsV2Cache and setWallHost fills wallVmFactory.
 */
public final class WallFieldInjector {

  public static void setWallPresenter(WallFragmentV2 instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void setAnalyticsFacade(WallFragmentV2 instance,
      AnalyticsEventsFacade analyticsEventsFacade) {
    instance.analyticsEventsFacade = analyticsEventsFacade;
  }

  public static void setButtonNavigation(WallFragmentV2 instance,
      ButtonNavigation buttonNavigation) {
    instance.buttonNavigation = buttonNavigation;
  }

  /**
   * This is the only setter that carries the FragmentScoped annotation. The assignment itself
   * works the same way as in the other setters.
   */
  @DeepLinkExecutor.FragmentScoped
  public static void setDeepLinkExecutor(WallFragmentV2 instance,
      DeepLinkExecutor deepLinkExecutor) {
    instance.deepLinkExecutor = deepLinkExecutor;
  }

  public static void setWallRouter(WallFragmentV2 instance,
      FiltersDataSource filtersDataSource) {
    instance.filtersDataSource = filtersDataSource;
  }

  public static void setWallAdapter(WallFragmentV2 instance, InviteTracker inviteTracker) {
    instance.inviteTracker = inviteTracker;
  }

  public static void setWallLoader(WallFragmentV2 instance,
      NavigationHandler navigationHandler) {
    instance.navigationHandler = navigationHandler;
  }

  public static void setWallObserver(WallFragmentV2 instance,
      PostOnWallNavigation postOnWallNavigation) {
    instance.postOnWallNavigation = postOnWallNavigation;
  }

  public static void setWallState(WallFragmentV2 instance, PostsV2Cache postsV2Cache) {
    instance.postsV2Cache = postsV2Cache;
  }

  public static void setWallHost(WallFragmentV2 instance, WallFactory wallVmFactory) {
    instance.wallVmFactory = wallVmFactory;
  }
}
