package app.ui

import android.content.Context
import theme.ThemeColors

/** The colours that the community sets for the app's surfaces, each under its key. */
enum class ThemeColor(val key: String) {
    POST_BACKGROUND("post_background"),
    POST_DETAIL("post_detail"),
    POST_TEXT("post_text"),
    POST_TINT("post_tint"),
    TOP_BAR_BACKGROUND("top_bar_background"),
    TOP_BAR_TEXT("top_bar_text"),
    TOP_BAR_TINT("top_bar_tint"),
    WALL_BACKGROUND("wall_background"),
    WALL_DETAIL("wall_detail"),
    WALL_TEXT("wall_text"),
    WALL_TINT("wall_tint");

    fun colorInt(context: Context): Int = ThemeColors.from(context).color(key)
}
