/*
 * Holds static setters that each write one dependency straight into a field of a given
 * CommentsFragmentV2, with no checks and no state of their own. The setters do not depend on one
 * another, so they can be called in any order, and calling one again simply replaces the value it
 * stored before.
 */
package app.comments;

import app.account.AccountRepository;
import app.posts.PostRepository;

import commentsdata.CommentsRepositoryV2;

import eventbus.DiscipleEventBus;

import haptics.HapticFeedback;

import paywall.PaywallNavigator;

import postnavigation.PostOnWallNavigation;

import postscache.PostsCache;

import subscription.SubscriptionViewModel;

import uk.co.valroro.analytics.AnalyticsEventsFacade;
import uk.co.valroro.disciple.core.deeplink.ButtonNavigation;
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor;
import uk.co.valroro.disciple.core.repository.app.AppRepository;
import uk.co.valroro.domain.post.CommentsFragmentV2;

public final class CommentsFragmentInjector {

  /**
   * Stores the AccountRepository, passed in as commentsPresenter, in accountRepository.
   */
  public static void setCommentsPresenter(CommentsFragmentV2 instance,
                                          AccountRepository commentsPresenter) {
    instance.accountRepository = commentsPresenter;
  }

  public static void setAnalyticsFacade(CommentsFragmentV2 instance,
                                        AnalyticsEventsFacade analyticsFacade) {
    instance.analyticsFacade = analyticsFacade;
  }


  /**
   * Stores the AppRepository in appRepository.
   */
  public static void setAppRepository(CommentsFragmentV2 instance, AppRepository appRepository) {
    instance.appRepository = appRepository;
  }

  public static void setButtonNavigation(CommentsFragmentV2 instance,
                                         ButtonNavigation buttonNavigation) {
    instance.buttonNavigation = buttonNavigation;
  }

  /**
   * Stores the CommentsRepositoryV2 in commentsRepository; nothing media-specific happens here.
   */
  public static void setMediaLoader(CommentsFragmentV2 instance,
                                    CommentsRepositoryV2 commentsRepositoryV2) {
    instance.commentsRepository = commentsRepositoryV2;
  }


  /**
   * Carries the DeepLinkExecutor.FragmentScoped annotation, but the body only assigns
   * deepLinkExecutor like the other setters.
   */
  @DeepLinkExecutor.FragmentScoped
  public static void setDeepLinkExecutor(CommentsFragmentV2 instance,
                                         DeepLinkExecutor deepLinkExecutor) {
    instance.deepLinkExecutor = deepLinkExecutor;
  }

  /**
   * Stores the DiscipleEventBus in discipleEventBus.
   */
  public static void setCommentsCallback(CommentsFragmentV2 instance,
                                         DiscipleEventBus commentsCallback) {
    instance.discipleEventBus = commentsCallback;
  }



  /**
   * Stores the HapticFeedback in the field heptic.
   */
  public static void setDelegateProvider(CommentsFragmentV2 instance,
                                         HapticFeedback delegateProvider) {
    instance.heptic = delegateProvider;
  }

  /**
   * Keeps the PaywallNavigatorFactory itself in paywallNavigationFactory; no navigator is built
   * here.
   */
  public static void setPostNavigatorFactory(CommentsFragmentV2 instance,
                                             PaywallNavigator.PaywallNavigatorFactory postNavigatorFactory) {
    instance.paywallNavigationFactory = postNavigatorFactory;
  }

  /**
   * Stores the PostOnWallNavigation in postOnWallNavigation.
   */
  public static void setNavigationResolver(CommentsFragmentV2 instance,
                                           PostOnWallNavigation navigationResolver) {
    instance.postOnWallNavigation = navigationResolver;
  }

  /**
   * Stores the PostsCache in postsCache.
   */
  public static void setSettingsStore(CommentsFragmentV2 instance, PostsCache settingsStore) {
    instance.postsCache = settingsStore;
  }

  /**
   * Stores the PostRepository in postsRepository.
   */
  public static void setCommentsPoller(CommentsFragmentV2 instance, PostRepository commentsPoller) {
    instance.postsRepository = commentsPoller;
  }

  /**
   * Stores the SubscriptionViewModel in subscriptionVM.
   */
  public static void setCommentsLinkHandler(CommentsFragmentV2 instance,
                                            SubscriptionViewModel commentsLinkHandler) {
    instance.subscriptionVM = commentsLinkHandler;
  }
}
