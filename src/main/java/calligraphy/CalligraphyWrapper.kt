package calligraphy

import android.content.Context

/**
 * Inflates an activity's views through the app's view interceptors (fonts and colours). The home
 * screens name it under fonts.CalligraphyWrapper: it stands here, beside wrapCalligraphy, because
 * a top-level package named fonts would hide the system fonts that Robolectric loads from the
 * classpath.
 */
object CalligraphyWrapper {
    fun wrap(context: Context): Context = context.wrapCalligraphy()
}
