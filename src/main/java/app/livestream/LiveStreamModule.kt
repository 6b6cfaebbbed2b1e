/*
 * Provides live streaming objects in the singleton component. All three providers are unscoped, so
 * each injection gets a new object, and two of them wrap the injected LiveStreamManager.
 */
package app.livestream

import android.app.Application
import app.livestream2.LiveStreamManager
import app.platform.OrientationSensorTracker
import app.streaming.StreamingController
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import session.SessionListener
import uk.co.valroro.domain.livechat.LiveStreamNavigation

/** The artist's broadcast: its stream messages, the device's orientation, the go-live check. */
@Module
@InstallIn(SingletonComponent::class)
class LiveStreamModule {
    /**
     * Whatever asks for a SessionListener gets a StreamingController.
     */
    @Provides
    fun provideStreamMessenger(liveStreamManager: LiveStreamManager): SessionListener = StreamingController(liveStreamManager)

    @Provides
    fun provideOrientationSensorTracker(application: Application) = OrientationSensorTracker(application)

    @Provides
    fun provideLiveStreamViewModel(liveStreamManager: LiveStreamManager) = LiveStreamNavigation.LiveStreamViewModel(liveStreamManager)
}
