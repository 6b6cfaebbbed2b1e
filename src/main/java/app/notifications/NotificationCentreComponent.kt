package app.notifications

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.components.FragmentComponent
import uk.co.valroro.domain.notificationcentre.NotificationCentreFragment

/** The fragment component injects the notification centre through this, once per fragment. */
@EntryPoint
@InstallIn(FragmentComponent::class)
interface NotificationCentreComponent {
    fun inject(fragment: NotificationCentreFragment)
}
