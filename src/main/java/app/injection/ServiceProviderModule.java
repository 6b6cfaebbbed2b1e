/*
 * Static provider that builds the PostsFeature by forwarding nine collaborators, from PostsService
 * to SubscriptionPlanMapper2, to PostsModule.createPostsFeature. It returns the result after
 * passing it through ld.b_2.c.
 */
package app.injection;

import android.app.Application;

import eventbus.DiscipleEventBus;

import paywall.GetPaywall;

import app.posts.PostRepository;
import app.posts.PostUploadedRepository;
import app.posts.PostsFeature;
import app.posts.UploadedRepositoryV2;

import javax.inject.Provider;

import posts.PostsService;

import app.billing.SubscriptionPlanMapper2;

import upload.UploadService;

public final class ServiceProviderModule implements Provider {
    public static PostsFeature provideService(
    	PostsModule postsModule,
        PostsService postsService,
        Application application,
        UploadService uploadService,
        PostRepository postRepository,
        PostUploadedRepository postUploadedRepository,
        UploadedRepositoryV2 uploadedRepositoryV2,
        DiscipleEventBus discipleEventBus,
        GetPaywall getPaywall,
        SubscriptionPlanMapper2 subscriptionPlanMapper
    ) {
        // Arguments are passed positionally in the same order as the parameters after postsModule.
        // Any change to createPostsFeature's parameter list must be mirrored both in this method's
        // parameters and in this call.
        return ld.b_2.c(postsModule.createPostsFeature(
            postsService,
            application,
            uploadService,
            postRepository,
            postUploadedRepository,
            uploadedRepositoryV2,
            discipleEventBus,
            getPaywall,
            subscriptionPlanMapper
        ));
    }
}
