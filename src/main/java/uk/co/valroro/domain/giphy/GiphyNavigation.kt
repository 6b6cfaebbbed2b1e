package uk.co.valroro.domain.giphy

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import uk.co.valroro.disciple.core.repository.giphy.model.GifResult
import uk.co.valroro.lippert.R

/**
 * Opens the GIF search over [fragment]; the GIF chosen there (or null when it closes with none)
 * comes back as the search's fragment result.
 */
class GiphyNavigation(private val fragment: Fragment) {

    /** The comment composer's name for [pickGif]. */
    fun launch(onPicked: (GifResult?) -> Unit) = pickGif(onPicked)

    fun pickGif(onPicked: (GifResult?) -> Unit) {
        // the search answers on the navigation host's fragments, which hold the screen that asked
        // (the fragment itself, or the screen that the comment composer sits in)
        val screen = generateSequence(fragment) { it.parentFragment }.first { it.parentFragment == null || it.parentFragment is androidx.navigation.fragment.NavHostFragment }
        screen.parentFragmentManager.setFragmentResultListener(RESULT, fragment) { _, result ->
            onPicked(result.getString(GIF_ID)?.let { GifResult(it, result.getString(GIF_IMAGE)) })
        }
        fragment.findNavController().navigate(R.id.action_to_gifSearch, bundleOf(ARG_RESULT to RESULT))
    }

    companion object {
        const val ARG_RESULT = "result_key"
        const val GIF_ID = "gif_id"
        const val GIF_IMAGE = "gif_image"
        private const val RESULT = "gif_picked"
    }
}
