package app.giphy

import androidx.fragment.app.Fragment
import uk.co.valroro.domain.giphy.GiphyNavigation

/** Opens the GIF search for a fragment. */
object GiphyNavigator {
    fun create(fragment: Fragment) = GiphyNavigation(fragment)
}
