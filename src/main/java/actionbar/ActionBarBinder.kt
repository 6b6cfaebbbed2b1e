package actionbar

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.fragment.app.Fragment
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.lib.design.appbar.AppBarLayout
import uk.co.valroro.lippert.R

/** Shows a screen's [ActionBarConfig] in the top bar (R.id.appbar) of its activity. */
object ActionBarBinder {

    /**
     * A persistent bar stays in place while the screen scrolls; otherwise it scrolls away and
     * comes back on the way up. A transparent bar lets the screen show through it. Without a
     * config the bar stays as it is.
     */
    fun bind(fragment: Fragment, config: ActionBarConfig?, persistent: Boolean = true, transparent: Boolean = false) {
        fragment.activity?.let { bind(it, config, persistent, transparent) }
    }

    fun bind(activity: Activity, config: ActionBarConfig?, persistent: Boolean = true, transparent: Boolean = false) {
        if (config == null) return
        val appBar = activity.findViewById<AppBarLayout>(R.id.appbar) ?: return
        // a screen that asks for no bar hides it (whoever shows it again: ActionBarController.update, BaseFragment)
        if (!config.isVisible()) appBar.visibility = android.view.View.GONE
        config.title?.let(appBar::showTitle)
        if (config.imageMode == ImageMode.TRY_IMAGE_FIRST) appBar.showLogoIfAny()
        appBar.setNavIconMode(
            if (config.leftIconMode == LeftIconMode.BACK) AppBarLayout.NavIconMode.BACK else AppBarLayout.NavIconMode.NONE
        )
        appBar.toolBar.setNavigationOnClickListener { activity.onBackPressed() }
        for (button in listOf(R.id.post_button, R.id.profile_save_button, R.id.edit_profile_button)) {
            appBar.findViewById<android.view.View>(button)?.visibility = if (config.rightButton == button) android.view.View.VISIBLE else android.view.View.GONE
        }
        // a hashtag's wall offers to follow it, or to stop following it
        appBar.findViewById<android.widget.TextView>(R.id.follow_button)?.let { button ->
            val action = (config as? ActionBarConfig.FollowState)?.action ?: oh.FollowAction.Action.NONE
            button.visibility = if (action == oh.FollowAction.Action.NONE) android.view.View.GONE else android.view.View.VISIBLE
            button.setText(if (action == oh.FollowAction.Action.UNFOLLOW) R.string.hashtag_unfollow else R.string.hashtag_follow)
        }
        // the group's information, which a group's wall offers again once it has its group (WallFragmentV2)
        appBar.findViewById<android.view.View>(R.id.info_indicator)?.visibility = android.view.View.GONE
        // the member's own profile offers the settings beside its edit button
        appBar.findViewById<android.view.View>(R.id.settings_button)?.visibility =
            if (config.rightButton == R.id.edit_profile_button) android.view.View.VISIBLE else android.view.View.GONE
        (appBar.toolBar.layoutParams as? com.google.android.material.appbar.AppBarLayout.LayoutParams)?.scrollFlags =
            if (persistent) 0 else SCROLL_AWAY
        if (transparent) appBar.background = ColorDrawable(Color.TRANSPARENT) else appBar.applyColors()
    }

    /** The activity's top bar, if it has one. */
    fun getActionBarView(fragment: Fragment): android.view.View? = fragment.activity?.findViewById(R.id.appbar)

    fun setActionBarVisible(fragment: Fragment, visible: Boolean) {
        getActionBarView(fragment)?.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
    }

    private const val SCROLL_AWAY = com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
        com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
}
