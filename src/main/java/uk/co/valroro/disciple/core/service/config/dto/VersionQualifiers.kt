package uk.co.valroro.disciple.core.service.config.dto

import javax.inject.Qualifier

/** The app's version name, such as "3.67". */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class VersionName

/** The app's version code. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class VersionCode
