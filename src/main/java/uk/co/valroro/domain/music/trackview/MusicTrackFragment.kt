/*
 * Shows one music album as a header (title, cover, artist, description) above a recycler list of
 * its entries, and opens a track screen when an entry is tapped. onViewCreated attaches the
 * adapter, reads the album or its id from the arguments and asks the view model to load it. It
 * then observes two LiveData streams: albumResult drives the song and minute counts and the
 * adapter contents, while album drives the header. openTrack reads the current values of both
 * streams, so it relies on each having delivered data before a tap.
 */
package uk.co.valroro.domain.music.trackview

import actionbar.ActionBarConfig
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import downloads.DownloadProgressMonitor
import imageloader.ImageLoadMode
import images.ImageLoader
import javax.inject.Inject
import javax.inject.Provider
import app.fragment.RecyclerFragment
import dagger.hilt.android.AndroidEntryPoint
import app.musictrack.MusicAlbumAdapter
import app.musictrack.MusicAlbumViewModel
import app.platform.NavigationHandler
import app.platform.StringProvider
import resource.Resource
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import app.ext.ViewModelFactory
import app.paywall.ViewIds

@AndroidEntryPoint(RecyclerFragment::class)
class MusicTrackFragment : Hilt_MusicTrackFragment() {

    @Inject
    lateinit var viewModelProvider: Provider<MusicAlbumViewModel>
    @Inject
    lateinit var downloadProgressMonitor: DownloadProgressMonitor
    @Inject
    lateinit var stringProvider: StringProvider

    // Views looked up once and kept until the view is destroyed
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Built on first access and kept for the fragment instance. Its tap callback is routed to
     * openTrack, which is how row taps reach navigation.
     */
    val adapter: MusicAlbumAdapter by lazy {
        MusicAlbumAdapter(downloadProgressMonitor) { album, position -> openTrack(album, position) }
    }
    val viewModel: MusicAlbumViewModel by lazy {
        // ViewModelProvider keeps one MusicAlbumViewModel for this fragment, so the injected
        // Provider is asked for an instance only when none is stored yet.
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(MusicAlbumViewModel::class.java)
    }

    override fun getLayoutResId(): Int =
        R.layout.fragment_music_album

    override fun createScreenConfig(): ActionBarConfig = ActionBarConfig.empty()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the base class has not set recyclerView by the time super.onViewCreated
        // returns.
        recyclerView!!.adapter = adapter

        val account = requireArguments().getParcelable<MusicAlbum>(ALBUM_KEY)
        // The parcelled album's id takes precedence. ALBUM_ID_KEY is read only when no album was
        // parcelled, and getLong returns 0 if that key is absent too.
        val albumId = account?.id?.toLong() ?: requireArguments().getLong(ALBUM_ID_KEY)

        // The load starts before the observers attach; LiveData hands an observer its latest value
        // on subscription, so an early result is not lost.
        viewModel.loadAlbum(albumId, account)
        viewModel.albumResult.observe(viewLifecycleOwner, Observer { resource ->
            if (resource != null) {
                updateAlbumSummary(resource)
            }
        })
        viewModel.album.observe(viewLifecycleOwner, Observer { album ->
            if (album != null) {
                bindAlbum(album)
            }
        })
    }

    fun bindAlbum(account: MusicAlbum) {
        (findCachedViewById(ViewIds.album_title) as DTextView).text = account.title
        ImageLoader.load(
            account.imageVersions,
            findCachedViewById(ViewIds.album_cover) as ImageView,
            ImageLoadMode.PLAIN,
            800f
        )
        (findCachedViewById(ViewIds.album_artist) as DTextView?)?.text = account.artistName
        (findCachedViewById(ViewIds.album_description) as DTextView?)?.text = account.description
    }

    /**
     * The song count is the list size. Minutes are the summed durations divided by 60 with integer
     * division, e.g. durations 150 and 200 sum to 350, giving 5.
     */
    private fun updateAlbumSummary(resource: Resource<MusicAlbum>) {
        (findCachedViewById(ViewIds.album_songs) as DTextView?)?.text =
            stringProvider.getQuantityString(R.plurals.songs, resource.data.size)
        (findCachedViewById(ViewIds.album_minutes) as DTextView?)?.text =
            stringProvider.getQuantityString(R.plurals.minutes, resource.data.sumOf { it.duration } / 60)
        adapter.submit(resource)
    }

    private fun openTrack(album: MusicAlbum, indx: Int) {
        // If no result has arrived yet, the list is empty and indexOf gives -1.
        val albums: List<MusicAlbum> = viewModel.albumResult.value?.data.orEmpty()
        val albumIndx = albums.indexOf(album)
        val navigationHandler = NavigationHandler.create(requireActivity())
        // The !! throws if the album stream has not emitted yet.
        val output = MusicAlbumTrack(
            viewModel.album.value!!,
            albums,
            albumIndx
        )
        navigationHandler.navigateTo(output, false)
    }

    fun findCachedViewById(id: Int): View? {
        // On a cache miss the current view hierarchy is searched. Null is returned when there is
        // no view or the id is not found, and nulls are not cached, so later calls search again.
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied after super, so a recreated view never gets views from the destroyed hierarchy.
        clearViewCache()
    }

    companion object {
        val ALBUM_KEY: String = "ALBUM"
        private val ALBUM_ID_KEY: String = "ALBUM_ID"

        /**
         * The bundle carries only the parcelled album, so onViewCreated takes the id from it.
         */
        fun newArguments(archiveItem: MusicAlbum): Bundle {
            return Bundle().apply {
                putParcelable(ALBUM_KEY, archiveItem)
            }
        }
    }

}
