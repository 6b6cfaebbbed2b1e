/*
 * Shows a user's badges as small inflated views inside a flow layout that starts limited to two
 * lines. An arrow toggles between that limit and no limit, turning 180 degrees when expanded. The
 * arrow is shown only while the flow layout reports more lines. bind drops any earlier model, then
 * observes the model's badge list and the layout's hasMoreLines. Each new list and each toggle
 * rebuilds every child view, and badge clicks go back to the bound model.
 */
package profile.badges

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import images.IconLoader
import kotlinx.android.synthetic.main.item_profile_badge.view.*
import kotlinx.android.synthetic.main.widget_badges_section.view.*
import theme.ThemeColors
import app.widget.click
import uk.co.valroro.lippert.R
import app.util.ViewUtils

class ProfileBadgesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        RelativeLayout(context, attrs, defStyle), Bindable<ProfileBadgesViewModel> {

    override var vm: ProfileBadgesViewModel? = null

    /**
     * Holds the latest list so that a toggle can rebuild the children without asking the model
     * again.
     */
    private var badges = listOf<BadgeViewItem>()
    private val badgesObserver = Observer<List<BadgeViewItem>> { onBadgesChanged(it) }
    private val hasMoreLinesObserver = Observer<Boolean> { onHasMoreLinesChanged(it) }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_badges_section, this, true)
        arrowDown.click {
            // -1: expanded, no line limit
            if (badges_flow_layout.maxLines == -1) {
                badges_flow_layout.maxLines = 2
                arrowDown.rotation = 0f
                // Rebuilds the children under the new line limit.
                refreshBadges()
            } else {
                badges_flow_layout.maxLines = -1
                arrowDown.rotation = 180f
                refreshBadges()
            }
        }
        badges_flow_layout.maxLines = 2
    }

    private fun onBadgesChanged(badges: List<BadgeViewItem>) {
        this.badges = badges
        refreshBadges()
    }

    override fun unbind() {
        // vm is null on the first bind, so the safe call makes this a no-op then.
        vm?.badges?.removeObserver(badgesObserver)
        badges_flow_layout.hasMoreLines.removeObserver(hasMoreLinesObserver)
        vm = null
    }

    private fun createBadgeView(badge: BadgeViewItem): View {
        // Each call builds a new item view; nothing is reused between refreshes.
        val view = LayoutInflater.from(context).inflate(R.layout.item_profile_badge, null)

        val badgeText = view.badge
        badgeText.text = badge.name

        val badgeIconView = view.badgeIcon

        val iconUrl = badge.svgUrl
        // The icon is hidden when the URL is missing or blank, and the text is hidden when the
        // name is blank.
        ViewUtils.setHidden(badgeIconView, iconUrl == null || iconUrl.isBlank())

        ViewUtils.setHidden(badgeText, badge.name.isBlank())

        if (iconUrl != null) {
            // The theme's post_background colour is passed to IconLoader as its default colour.
            val defaultColor = ThemeColors.from(context).getColor("post_background")
            IconLoader.load(iconUrl, context, defaultColor, view.badgeIcon)
        }

        // The click goes through vm?, so after unbind a tap does nothing.
        view.click { vm?.onBadgeClicked(badge) }

        return view
    }

    private fun refreshBadges() {
        // Clears all children first; without this, each refresh would append duplicates.
        badges_flow_layout.removeAllViews()

        badges.forEach { badges_flow_layout.addView(createBadgeView(it)) }
    }

    override fun bind(owner: LifecycleOwner, vm: ProfileBadgesViewModel) {
        // Unbinding first removes the observers from any previous model, so two models never drive
        // one view.
        unbind()
        this.vm = vm
        vm.badges.observe(owner, badgesObserver)
        badges_flow_layout.hasMoreLines.observe(owner, hasMoreLinesObserver)
    }

    private fun onHasMoreLinesChanged(hasMoreLines: Boolean) {
        ViewUtils.setHidden(arrowDown, !hasMoreLines)
    }
}
