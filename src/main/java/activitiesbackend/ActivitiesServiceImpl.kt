package activitiesbackend

import activitiesservice.ActivitiesService
import uk.co.valroro.disciple.backend.service.activities.ActivitiesServiceRetrofit

/** ActivitiesService over HTTP. */
class ActivitiesServiceImpl(activitiesServiceRetrofit: ActivitiesServiceRetrofit) : ActivitiesService by activitiesServiceRetrofit
