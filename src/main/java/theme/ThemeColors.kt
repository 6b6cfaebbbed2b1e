package theme

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import app.ui.ThemeColor

/**
 * The community's colours, by key ("post_text", "top_bar_background", ...): those that the backend's
 * configuration set, else the app's colour resource of that name.
 */
/** The colours of the fragment's screen. */
fun Fragment.themeColors(): ThemeColors = ThemeColors.from(this)

class ThemeColors private constructor(private val context: Context) {

    private val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun color(from: String): Int =
        stored.getString(from, null)?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: defaultColor(from)

    fun colorOf(key: String): Int = color(key)

    operator fun get(key: String): Int = color(key)

    fun getColor(key: String): Int = color(key)

    fun colorId(key: String): Int = color(key)

    fun colorFor(key: String): Int = color(key)

    /** The app's drawable of that name, or null. */
    fun drawableOf(name: String): Drawable? =
        context.resources.getIdentifier(name, "drawable", context.packageName)
            .takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, it) }

    fun drawable(name: String): Drawable? = drawableOf(name)

    fun getDrawable(name: String): Drawable? = drawableOf(name)

    /** The colour of the [ThemeColor] with that number (its position among them). */
    fun colorForId(id: Int): Int = color(ThemeColor.values()[id].key)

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

        fun of(context: Context) = from(context)

        fun forContext(context: Context) = from(context)

        fun get(context: Context) = from(context)

        fun forView(view: View) = from(view.context)

        fun forActivity(activity: Context) = from(activity)

        fun from(fragment: Fragment) = from(fragment.requireContext())

        fun of(fragment: Fragment) = from(fragment)

        /** The colour with its alpha set to [alpha] (0 to 1). */
        fun withAlpha(color: Int, alpha: Float): Int = ColorUtils.setAlphaComponent(color, (alpha * 255).toInt())

        /** The colour made lighter by [fraction] of the way to white. */
        fun adjustColor(color: Int, fraction: Float): Int = ColorUtils.blendARGB(color, Color.WHITE, fraction)

        /** Reads the attributes that [attrs] sets among [styleable], then recycles them. */
        fun withStyledAttributes(context: Context, attrs: AttributeSet?, styleable: IntArray, read: (TypedArray) -> Unit) {
            val values = context.obtainStyledAttributes(attrs, styleable)
            try {
                read(values)
            } finally {
                values.recycle()
            }
        }
    }
}

/** The colour of [key]: the same as [ThemeColors.color], for callers that name the key. */
fun ThemeColors.color(key: String): Int = color(from = key)

/** The colours of the view's screen. */
fun View.themeColors(): ThemeColors = ThemeColors.forView(this)

/** The colour with its alpha set to [alpha] (0 to 1). */
fun Int.withAlpha(alpha: Float): Int = ThemeColors.withAlpha(this, alpha)

/** The colour with its alpha set to [alpha] (0 to 1). */
@JvmName("colorWithAlpha")
fun withAlpha(color: Int, alpha: Float): Int = ThemeColors.withAlpha(color, alpha)

/** The colours of the context's screen. */
fun Context.theme(): ThemeColors = ThemeColors.from(this)

/** The colours of the view's screen. */
@JvmName("viewThemeColors")
fun themeColors(view: View): ThemeColors = ThemeColors.forView(view)

/** The colours of the fragment's screen. */
@JvmName("fragmentThemeColors")
fun themeColors(fragment: Fragment): ThemeColors = ThemeColors.from(fragment)
