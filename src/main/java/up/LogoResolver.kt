package up

import android.content.Context

/** The community's own logo: the drawable named "logo", or 0 where the app has none. */
object LogoResolver {
    fun resolveLogoId(context: Context): Int =
        context.resources.getIdentifier("logo", "drawable", context.packageName)
}
