/*
 * Shows a wall's rows in a vertical RecyclerView that snaps one row per screen. Each row is a
 * horizontal RecyclerView of ImmersiveItems that also snaps page by page. The view model's
 * postRows feed the outer adapter. Each inner list gets an ImmersiveFeedAdapter built with the
 * injected analytics, deep-link executor and video repository, along with the paywall navigator, a
 * navigation handler and the shared players container. The group or hashtag key is read from the
 * arguments, and the posts refreshed, only while the view model holds no key, so a view recreated
 * over a kept view model does not reload.
 */
package uk.co.valroro.domain.wall.immersive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.platform.NavigationHandler
import app.wall.WallPagerImmersiveViewModel
import app.wall.immersive.ImmersiveFeedAdapter
import app.wall.immersive.ImmersiveItem
import app.wall.immersive.ImmersiveItemsBuilder
import app.wall.immersive.ImmersiveViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import javax.inject.Provider
import paywall.fragmentNavigator
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.repository.video.VideoRepository
import uk.co.valroro.lippert.R

/**
 * A wall's posts full screen, swiped up post by post; a post's pages (its header, pictures, video,
 * or the page its button opens) swiped across. The wall is the group (by id, key or wall) or the
 * hashtag that its arguments name.
 */
abstract class WallPagerImmersiveFragment : Fragment(R.layout.fragment_wall_immersive) {
    @Inject lateinit var analyticsEventsFacade: AnalyticsEventsFacade
    @Inject lateinit var viewModelFactory: ImmersiveViewModelFactory
    @Inject lateinit var immersiveItemsBuilder: ImmersiveItemsBuilder
    @Inject lateinit var viewModelProvider: Provider<WallPagerImmersiveViewModel>
    @Inject @DeepLinkExecutor.FragmentScoped lateinit var deepLinkExecutor: DeepLinkExecutor
    @Inject lateinit var videoRepository: VideoRepository

    private val paywallNavigator = fragmentNavigator()
    /**
     * This container is shared by every inner adapter. It is cleared when the view goes, which
     * disposes what the adapters added while leaving the container usable for the next view.
     */
    private val players = CompositeDisposable()

    /**
     * The view model is made on first use through the injected factory, so that first use must
     * come after injection.
     */
    private val viewModel by lazy { ViewModelProvider(this, viewModelFactory)[WallPagerImmersiveViewModel::class.java] }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val posts = view.findViewById<RecyclerView>(R.id.posts)
        posts.layoutManager = LinearLayoutManager(view.context)
        PagerSnapHelper().attachToRecyclerView(posts)
        val rows = RowsAdapter()
        posts.adapter = rows
        // Each new list replaces every row and redraws the whole outer list.
        viewModel.postRows.observe(viewLifecycleOwner) { rows.rows = it }
        viewModel.applyPostTextColor()
        // If the arguments carry no key, this stays null, so the next view creation reads the
        // arguments and refreshes again.
        if (viewModel.groupOrHashtag == null) {
            viewModel.groupOrHashtag = requireArguments().getString(NavigationHandler.ARG_GROUP_KEY)
            viewModel.postsRepository.refresh()
        }
    }

    override fun onDestroyView() {
        players.clear()
        super.onDestroyView()
    }

    /** A page a post: its pages in a row. */
    private inner class RowsAdapter : RecyclerView.Adapter<RowsAdapter.Row>() {
        var rows: List<List<ImmersiveItem>> = emptyList()
            set(value) {
                field = value
                // No diff is made, so every row is rebound, even the unchanged ones.
                notifyDataSetChanged()
            }

        /**
         * Each row holder owns its layout manager, adapter and snap helper. They are set once in
         * init and reused when the holder is rebound to another post.
         */
        inner class Row(val list: RecyclerView) : RecyclerView.ViewHolder(list) {
            val layoutManager = LinearLayoutManager(list.context, LinearLayoutManager.HORIZONTAL, false)
            /**
             * The adapter is built when the holder is created, so requireActivity must succeed at
             * that moment.
             */
            val adapter = ImmersiveFeedAdapter(layoutManager, analyticsEventsFacade, deepLinkExecutor, videoRepository, players, paywallNavigator,
                NavigationHandler.from(requireActivity()))

            init {
                list.layoutManager = layoutManager
                list.adapter = adapter
                PagerSnapHelper().attachToRecyclerView(list)
            }
        }

        override fun getItemCount() = rows.size

        /**
         * The row layout's root must be a RecyclerView, or the cast throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Row(LayoutInflater.from(parent.context).inflate(R.layout.item_wall_immersive_row, parent, false) as RecyclerView)

        /**
         * Rebinding submits the new post's pages to the holder's existing adapter.
         */
        override fun onBindViewHolder(holder: Row, position: Int) = holder.adapter.submitList(rows[position])
    }

    @AndroidEntryPoint(WallPagerImmersiveFragment::class)
    class EntryPoint : Hilt_WallPagerImmersiveFragment_EntryPoint()
}
