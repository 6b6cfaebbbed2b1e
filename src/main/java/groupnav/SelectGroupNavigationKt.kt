package groupnav

import androidx.fragment.app.Fragment
import uk.co.valroro.domain.groupselect.SelectGroupActivity
import uk.co.valroro.domain.groupselect.SelectGroupNavigation

/** The group choice of the fragment's screen: its launcher is registered as the fragment is made. */
fun createSelectGroupNavigation(fragment: Fragment) =
    SelectGroupNavigation { onResult -> fragment.registerForActivityResult(SelectGroupActivity.SelectGroupContract(), onResult) }
        .also { fragment.lifecycle.addObserver(it) }
