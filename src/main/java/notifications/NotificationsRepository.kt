package notifications

import activitiesservice.ActivitiesService
import android.app.Application

/**
 * The member's notifications as ServiceModule builds them. The notification centre reads them
 * through ActivitiesRepository; nothing in the build asks this one for anything yet.
 */
interface NotificationsRepository

class NotificationsRepositoryImpl(private val application: Application, private val activitiesService: ActivitiesService) : NotificationsRepository
