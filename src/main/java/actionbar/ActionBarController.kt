package actionbar

import androidx.appcompat.app.AppCompatActivity
import uk.co.valroro.lib.design.appbar.AppBarLayout
import uk.co.valroro.lippert.R

/** The top bar of an activity of its own (R.id.appbar): the activity's action bar, showing a screen's config. */
class ActionBarController {
    fun attach(activity: AppCompatActivity) = setup(activity)

    fun setup(activity: AppCompatActivity) {
        activity.findViewById<AppBarLayout>(R.id.appbar)?.let { activity.setSupportActionBar(it.toolBar) }
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    fun configure(activity: AppCompatActivity, config: ActionBarConfig) = ActionBarBinder.bind(activity, config)

    /** As [configure]: the bar takes the config, and stays shown or hidden as it is. */
    fun setActionBarConfig(activity: AppCompatActivity, config: ActionBarConfig) = configure(activity, config)

    /** As [configure], with the bar shown or hidden as the config asks (a screen before may have hidden it). */
    fun update(activity: AppCompatActivity, config: ActionBarConfig) {
        activity.findViewById<AppBarLayout>(R.id.appbar)?.visibility = if (config.isVisible()) android.view.View.VISIBLE else android.view.View.GONE
        configure(activity, config)
    }
}
