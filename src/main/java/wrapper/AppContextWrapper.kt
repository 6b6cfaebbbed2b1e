package wrapper

import android.content.Context
import ui.wrapContext

/** Gives an activity the app's language, whatever the device's. */
object AppContextWrapper {
    fun wrap(context: Context): Context = wrapContext(context)
}
