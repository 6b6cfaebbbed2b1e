package base

import android.app.Application

/**
 * The application's root class, below the app's own [uk.co.valroro.application.DiscipleApplication].
 */
abstract class BaseApplication : Application()
