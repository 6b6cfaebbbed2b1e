package theme

import android.app.Application
import uk.co.valroro.lippert.R

/**
 * The app's theme: applied to the application, so that every context made from it, and every
 * activity that sets no theme of its own, starts from it.
 */
class CustomTheme(application: Application) {
    val themeResId: Int = R.style.AppTheme

    init {
        application.setTheme(themeResId)
    }
}
