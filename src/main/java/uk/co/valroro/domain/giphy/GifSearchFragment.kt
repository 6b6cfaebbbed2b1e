/*
 * Lets the member find a GIF and hands the chosen one back. The grid shows the view model's
 * results, the keyboard's search action runs a search, and scrolling to the bottom asks the view
 * model for more. Tapping a GIF posts its id and image as a fragment result under the key from the
 * arguments, then leaves.
 */
package uk.co.valroro.domain.giphy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.ViewModelFactory
import app.giphy.GifAdapter
import app.giphy.GifSearchViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import javax.inject.Provider
import uk.co.valroro.disciple.core.repository.giphy.model.GifResult
import uk.co.valroro.lippert.R

/**
 * The GIF search (GiphyNavigation opens it): the trending GIFs, or those for the words searched,
 * page after page; the GIF tapped goes back to the screen that asked, as the fragment result that
 * the arguments name.
 */
@AndroidEntryPoint(Fragment::class)
class GifSearchFragment : Hilt_GifSearchFragment() {
    @Inject
    lateinit var viewModelProvider: Provider<GifSearchViewModel>

    private val viewModel: GifSearchViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get))[GifSearchViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gif_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = GifAdapter { gif, _ -> pick(gif) }
        view.findViewById<RecyclerView>(R.id.gif_list).apply {
            layoutManager = GridLayoutManager(context, 3)
            this.adapter = adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Fires only while scrolling down (dy > 0) once the list cannot scroll further
                    // down, so reaching the end calls reload; scrolling up at the end does
                    // nothing.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) viewModel.reload()
                }
            })
        }
        viewModel.results.observe(viewLifecycleOwner) { adapter.submit(it) }
        // Returns true, consuming the action, only for the search key; any other editor action
        // goes on to default handling.
        view.findViewById<EditText>(R.id.gif_search_text).setOnEditorActionListener { field, action, _ ->
            (action == EditorInfo.IME_ACTION_SEARCH).also { if (it) viewModel.searchGifs(field.text.toString()) }
        }
        // Trending loads only on first creation; after recreation the retained view model's
        // LiveData hands back what was shown.
        if (savedInstanceState == null) viewModel.loadTrending()
    }

    private fun pick(gif: GifResult) {
        // The result goes on the parent fragment manager, where GiphyNavigation listens for it.
        parentFragmentManager.setFragmentResult(
            requireArguments().getString(GiphyNavigation.ARG_RESULT).orEmpty(),
            bundleOf(GiphyNavigation.GIF_ID to gif.id, GiphyNavigation.GIF_IMAGE to gif.image)
        )
        findNavController().navigateUp()
    }
}
