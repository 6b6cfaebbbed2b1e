package store

import android.app.Activity
import actionbar.ActionBarBinder
import actionbar.ActionBarConfig
import androidx.appcompat.widget.Toolbar
import app.platform.NavigationHandler
import hashtags.HashtagRepository
import music.MusicRepository
import uk.co.valroro.lib.design.appbar.AppBarLayout
import uk.co.valroro.lippert.R

/**
 * The top bar of a home screen activity: it shows the config that the screen last set, again each
 * time the activity comes back, and hands the bar's menu items to [menuItemClickListener].
 */
class Store(
    private val musicRepository: MusicRepository,
    private val hashtagRepository: HashtagRepository,
    private val menuItemClickListener: Toolbar.OnMenuItemClickListener?,
    private val navigationHandler: NavigationHandler
) {
    private var config: ActionBarConfig? = null

    /** Takes the activity's bar, once its layout is set. */
    fun attach(activity: Activity) {
        activity.findViewById<AppBarLayout>(R.id.appbar)?.toolBar?.setOnMenuItemClickListener(menuItemClickListener)
        ActionBarBinder.bind(activity, config)
    }

    fun configure(activity: Activity, config: ActionBarConfig) {
        this.config = config
        attach(activity)
    }

    fun resume(activity: Activity) = attach(activity)

    /** The bar holds nothing of the activity's while it is paused. */
    fun pause() = Unit
}
