package memberfilters

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import actionbar.ActionBarController
import uk.co.valroro.domain.members.filters.FiltersActivity

/** A screen of the filters, with the app's top bar. */
abstract class FiltersBaseActivity : AppCompatActivity() {
    private val actionBarController = ActionBarController()

    fun actionBarController() = actionBarController
}

/** Opens the filters screen from [fragment]; the callback runs once the filters are applied. */
class FiltersNavigation(fragment: Fragment) {
    private var onApplied: (() -> Unit)? = null
    private val launcher = fragment.registerForActivityResult(FiltersActivity.FiltersResultContract()) { result ->
        if (result.isSuccess) onApplied?.invoke()
    }

    fun open(onApplied: () -> Unit) {
        this.onApplied = onApplied
        launcher.launch(Unit)
    }
}

fun createFiltersNavigation(fragment: Fragment) = FiltersNavigation(fragment)
