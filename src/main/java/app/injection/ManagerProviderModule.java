/*
 * Static provider for PostRepository. It hands eight collaborators, from the Application to the
 * EventTracker, to ServiceModule.providePostsRepositoryV2 and returns the result after ld.b_2.c.
 */
package app.injection;

import android.app.Application;

import postscache.PostsV2Cache;

import eventbus.DiscipleEventBus;

import metrics.EventTracker;

import paywall.GetPaywall;

import app.posts.PostRepository;
import app.posts.UploadedRepositoryV2;

import javax.inject.Provider;

import posts.PostsService;

import app.billing.SubscriptionPlanMapper2;

public final class ManagerProviderModule implements Provider {
    /**
     * The PostsV2Cache parameter is named threadPoolManager but is forwarded as the cache
     * argument. Arguments are passed in parameter order, so this list has to track
     * providePostsRepositoryV2's signature.
     */
    public static PostRepository provideManager(
    	ServiceModule serviceModule,
        Application application,
        PostsService postsService,
        PostsV2Cache threadPoolManager,
        UploadedRepositoryV2 uploadedRepositoryV2,
        DiscipleEventBus discipleEventBus,
        GetPaywall getPaywall,
        SubscriptionPlanMapper2 subscriptionPlanMapper,
        EventTracker eventTracker
    ) {
        return ld.b_2.c(serviceModule.providePostsRepositoryV2(application, postsService, threadPoolManager, uploadedRepositoryV2, discipleEventBus, getPaywall, subscriptionPlanMapper, eventTracker));
    }
}
