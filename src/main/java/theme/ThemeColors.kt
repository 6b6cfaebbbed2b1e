package theme

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat

/**
 * The community's colours, by key ("post_text", "top_bar_background", ...): those that the backend's
 * configuration set, else the app's colour resource of that name.
 */
class ThemeColors private constructor(private val context: Context) {

    private val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun color(key: String): Int =
        stored.getString(key, null)?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: defaultColor(key)

    /** Keeps the given colours (values such as "#FF0000") for the next reads. */
    fun setColors(colors: Map<String, String>?) {
        stored.edit().apply { colors?.forEach { (key, value) -> putString(key, value) } }.apply()
    }

    private fun defaultColor(key: String): Int {
        val id = context.resources.getIdentifier(key, "color", context.packageName)
        return if (id != 0) ContextCompat.getColor(context, id) else Color.BLACK
    }

    companion object {
        private const val PREFERENCES = "theme_colors"

        fun from(context: Context) = ThemeColors(context.applicationContext)
    }
}
