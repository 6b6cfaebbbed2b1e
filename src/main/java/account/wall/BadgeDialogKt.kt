/*
 * Shows a themed dialog for one badge, with its icon loaded from the SVG URL, its name and its
 * description, and one button labelled with the cancel string.
 */
package account.wall

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import common.resources.showFragmentDialogWithArgs
import images.loadIcon
import profile.badges.BadgeViewItem
import theme.ThemeColors
import uk.co.valroro.lib.dialog.ThemedDialog
import uk.co.valroro.lippert.R

fun Fragment.createBadgeDialog(badge: BadgeViewItem): ThemedDialog {
    // The dialog tag includes the badge name, so each badge gets a distinct tag.
    return showFragmentDialogWithArgs("createBadgeDialog#" + badge.name) {
        positiveText = getString(R.string.cancel_button)

        setViewOnCreateContent { container ->
            val view = LayoutInflater
                .from(container.context)
                .inflate(R.layout.dialog_badge, container, false)

            val badgeIcon = view.findViewById<ImageView>(R.id.badgeIcon)
            // The icon is hidden when the URL is null or blank, and it loads with the theme's
            // post_background colour as placeholder.
            badgeIcon.isVisible = !badge.svgUrl.isNullOrBlank()

            badge.svgUrl?.let {
                val placeholderColor = ThemeColors.of(this@createBadgeDialog).color("post_background")
                it.loadIcon(container.context, placeholderColor, badgeIcon)
            }

            val badgeTextView = view.findViewById<TextView>(R.id.badge).apply {
                isVisible = !badge.name.isNullOrBlank()
                text = badge.name
            }
            // The description is set even when it is null.
            view.findViewById<TextView>(R.id.message).text = badge.description

            container.addView(view)
        }
    }
}
