package ext

import android.app.Activity
import app.ui.SystemBarColorizer

/** The system navigation bar in [color]. */
fun applyNavigationColor(activity: Activity, color: Int) = SystemBarColorizer.applyNavigationBarColor(activity.window, color)
