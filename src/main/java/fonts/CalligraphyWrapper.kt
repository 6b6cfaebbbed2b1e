package fonts

import android.content.Context
import calligraphy.wrapCalligraphy

/** Inflates an activity's views through the app's view interceptors (fonts and colours). */
object CalligraphyWrapper {
    fun wrap(context: Context): Context = context.wrapCalligraphy()
}
