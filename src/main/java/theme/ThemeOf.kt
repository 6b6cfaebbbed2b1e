package theme

import android.content.Context
import androidx.fragment.app.Fragment

/** The community's colours, as a context or fragment reads them. */
fun themeOf(context: Context) = ThemeColors.from(context)

fun fragmentTheme(fragment: Fragment) = ThemeColors.from(fragment.requireContext())
