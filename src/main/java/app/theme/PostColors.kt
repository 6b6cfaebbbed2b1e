/*
 * Reads post colors from the context's theme once, at construction: each of the fourteen
 * properties looks up one of three keys, six using post_text and four each using post_tint and
 * post_background, so later theme changes need a new instance.
 */
package app.theme

import android.content.Context
import theme.ThemeColors

class PostColors(context: Context) {
        /**
         * ThemeColors.from runs again for each property; these are vars, so callers may overwrite
         * single values after construction.
         */
        var tintFour: Int = ThemeColors.from(context).color("post_tint")
        var backgroundFour: Int = ThemeColors.from(context).color("post_tint")
        var tintOne: Int = ThemeColors.from(context).color("post_text")
        var backgroundThree: Int = ThemeColors.from(context).color("post_text")
        var textSix: Int = ThemeColors.from(context).color("post_background")
        var textOne: Int = ThemeColors.from(context).color("post_text")
        var textTwo: Int = ThemeColors.from(context).color("post_tint")
        var textFour: Int = ThemeColors.from(context).color("post_background")
        var backgroundTwo: Int = ThemeColors.from(context).color("post_text")
        var textThree: Int = ThemeColors.from(context).color("post_text")
        var tintTwo: Int = ThemeColors.from(context).color("post_text")
        var backgroundOne: Int = ThemeColors.from(context).color("post_background")
        var tintThree: Int = ThemeColors.from(context).color("post_tint")
        var backgroundFive: Int = ThemeColors.from(context).color("post_background")
}
