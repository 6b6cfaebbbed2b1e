package analyticsbackend

import analyticsservice.AnalyticsService
import uk.co.valroro.disciple.backend.service.analytics.AnalyticsServiceRetrofit

/** AnalyticsService over HTTP. */
class AnalyticsServiceImpl(analyticsServiceRetrofit: AnalyticsServiceRetrofit) : AnalyticsService by analyticsServiceRetrofit
