/*
 * Provides the app-wide PostsFeature, built as a single PostsRepository that receives every
 * injected service and repository, plus a mapper and a subscription gate made here. The mapper and
 * the gate share the same SubscriptionPlanMapper2, and the mapper resolves image versions through
 * ImageLoader with the Application as context.
 */
package app.injection

import android.app.Application
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import app.billing.SubscriptionPlanMapper2
import eventbus.DiscipleEventBus
import images.ImageLoader
import paywall.GetPaywall
import app.posts.PostRepository
import app.posts.PostUploadedRepository
import app.posts.PostsFeature
import app.posts.PostsRepository
import app.posts.UploadedRepositoryV2
import posts.PostsService
import app.posts.mapping.PostMapper
import app.posts.mapping.SubscriptionGate
import upload.UploadService
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2

@Module
@InstallIn(SingletonComponent::class)
class PostsModule {
    /**
     * Singleton-scoped, so the mapper and gate below are created once per application component.
     */
    @Provides
    @Singleton
    fun createPostsFeature(
            postsService: PostsService,
            app: Application,
            uploadService: UploadService,
            postsRepositoryV2: PostRepository,
            postUploadedRepository: PostUploadedRepository,
            uploadedRepositoryV2: UploadedRepositoryV2,
            discipleEventBus: DiscipleEventBus,
            getPaywall: GetPaywall,
            getRequiredSubscription : SubscriptionPlanMapper2): PostsFeature {

        // The lambda captures the Application rather than an activity, so the mapper holds no
        // screen even though it lives as long as the singleton.
        val postMapper = PostMapper(getRequiredSubscription, { imageVersions2: ImageVersions2, ratio: Float ->
            ImageLoader.createImageVersion(app, imageVersions2, ratio)
        })
        val subscriptionGate = SubscriptionGate(getRequiredSubscription)
        return PostsRepository(postsService, uploadService, postsRepositoryV2, postUploadedRepository, uploadedRepositoryV2, discipleEventBus, getPaywall, postMapper, subscriptionGate)
    }
}
