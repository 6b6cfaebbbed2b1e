package theming

import android.content.Context
import android.view.View
import theme.ThemeColors

/** The community's colours and themed drawables. */
val Context.appTheme: ThemeColors get() = ThemeColors.from(this)

val View.theme: ThemeColors get() = ThemeColors.forView(this)

/** This colour with its alpha set to [alpha] (0 to 1). */
fun Int.withAlpha(alpha: Float): Int = ThemeColors.withAlpha(this, alpha)
