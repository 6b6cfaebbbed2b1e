package ui

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The language that the app's texts are written in. */
private val APP_LOCALE: Locale = Locale.UK

/**
 * Wraps an activity's base context so that its resources, dates and numbers follow the app's
 * language, whatever the device's.
 */
fun wrapContext(context: Context): Context =
    context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(APP_LOCALE) })
