package actionbar

import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import uk.co.valroro.lippert.R

/** The top bar of the fragment's activity, where it has one. */
fun Fragment.getActionBar(): View? = activity?.findViewById(R.id.appbar)

fun Fragment.setConfig(config: ActionBarConfig) = ActionBarBinder.bind(this, config)

/** Shows or hides the top bar. */
fun Fragment.setVisible(visible: Boolean) {
    getActionBar()?.isVisible = visible
}

/** Shows [config] in the activity's top bar; a bar that is not [persistent] scrolls away with the screen. */
fun Fragment.bindActionBar(config: ActionBarConfig, persistent: Boolean) = ActionBarBinder.bind(this, config, persistent)
