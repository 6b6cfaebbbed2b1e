package giphynav

import androidx.fragment.app.Fragment
import uk.co.valroro.domain.giphy.GiphyNavigation

/** The GIF search of the fragment's screen. */
fun createGiphyNavigation(fragment: Fragment) = GiphyNavigation(fragment)
