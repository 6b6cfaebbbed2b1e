/*
 * Shows a grid of groups over a background image that fades as the list scrolls, and sends taps to
 * a group, an immersive group or the all-groups screen. The view model is built lazily from the
 * injected groups repository, and onCreateView feeds its live data into the adapter. onStart
 * starts the load, the update subscription and the startup notification counts, and onResume
 * refreshes the groups. The background is the app repository's dashboard image, falling back to a
 * bundled default when none is set or the download fails. Rx subscriptions share one
 * CompositeDisposable, which is cleared in onDestroyView.
 */
package uk.co.valroro.domain.groups

import actionbar.ActionBarConfig
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import errors.CommentErrorView
import common.DimenUtils
import images.ImageLoader
import app.platform.NavigationHandler
import settings.SettingsRepository
import groups.GroupsRepository
import app.fragment.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.groups.ui.GroupListAdapter
import app.groups.ui.GroupsViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_groups.*
import kotlinx.android.synthetic.main.fragment_groups.view.*
import app.network.DeviceHelper.NetworkChecker
import app.account.AccountNotificationsRepository
import paywall.PaywallErrorMapper
import either.getOrThrow
import startup.StartupRepository
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.LayoutType
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory

@AndroidEntryPoint(BaseFragment::class)
class GroupsFragment : Hilt_GroupsFragment() {

    private var backgroundLoaded = false

    /**
     * Lazy, so groupsRepository, an injected lateinit, is already set when the factory first runs,
     * on the first access in onCreateView.
     */
    val viewModel: GroupsViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory { GroupsViewModel(groupsRepository) })
            .get(GroupsViewModel::class.java)
    }

    @Inject
    lateinit var accountNotificationsRepository: AccountNotificationsRepository

    private var adapter: GroupListAdapter

    @Inject lateinit var appRepository: AppRepository
    @Inject lateinit var groupsRepository: GroupsRepository
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var startupRepository: StartupRepository

    override fun createScreenConfig(): ActionBarConfig = ActionBarConfig.groupsDashboard()

    private val disposables = CompositeDisposable()

    init {
        // Created in init rather than in onCreateView, so the same adapter, with the groups and
        // counts it holds, is reused when the view is recreated; the click position is ignored and
        // only the entry goes to onEntryClicked.
        adapter = GroupListAdapter { entry, _ -> onEntryClicked(entry) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, on top of the first load in onStart, and reapplies the action bar
        // config from createScreenConfig.
        viewModel.refreshGroups()
        applyScreenConfig()
    }

    override fun onStart() {
        super.onStart()
        viewModel.loadGroups()
        viewModel.subscribeToUpdates()
        // getOrThrow turns a failed startup result into a stream error, which the empty onError
        // drops, so the counts stay as they were; the subscription lives until onDestroyView
        // clears the disposables.
        startupRepository.getStartup()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = {},
                onNext = { adapter.setNotificationCounts(it.notificationCountData) }
            )
            .addTo(disposables)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadBackground()
    }

    // Fades the header images while the list scrolls
    fun updateHeaderAlpha(position: Int) {
        val toolbarHeight = resources.getDimension(R.dimen.action_bar_height).toInt()
        val barheight = DimenUtils.scrollRange(34, toolbarHeight)
        // Worked example: position 0 gives shift 0, so overlay alpha 1 and background alpha 0;
        // position equal to barheight gives shift 1, so overlay 0 and background 1; any negative
        // top holds the overlay fully visible.
        if (position < 0) {
            groups_background_overlay.alpha = 1f
            groups_background.alpha = 0f
        } else {
            val shift = position / barheight
            groups_background_overlay.alpha = 1 - shift
            groups_background.alpha = shift
        }
    }

    private fun onEntryClicked(entry: GroupListEntry) {
        // Connectivity is checked first, so an offline tap on any entry type only shows the error
        // view.
        if (!NetworkChecker.isConnected(requireActivity())) {
            CommentErrorView(context).show()
        } else if (entry is GroupListEntry.GroupItem) {
            // Immersive groups open by id alone; other groups pass the whole group object with a
            // true flag.
            if (entry.group.layoutType == LayoutType.IMMERSIVE) {
                NavigationHandler.from(requireActivity())
                    .openImmersive(entry.group.id)
            } else {
                NavigationHandler.from(requireActivity())
                    .openGroup(entry.group, true)
            }
            // Reported only for group items, after navigation, with a null id passed through
            // orEmpty.
            accountNotificationsRepository.onGroupOpened(entry.group.id.orEmpty())
        } else if (entry is GroupListEntry.GroupFooter) {
            // The footer opens the full group list; any other entry type does nothing.
            NavigationHandler
                .from(requireActivity())
                .openAllGroups()
        }
    }

    fun loadBackground() {
        val backgroundImage = appRepository.groupsDashboardImage()
        // With no configured dashboard image the bundled default is shown instead.
        if (backgroundImage != null) {
            backgroundLoaded = true
            loadBackgroundImage(backgroundImage)
        } else {
            showDefaultBackground()
        }
    }

    fun showDefaultBackground() {
        // Both steps null-check groups_background, so a call after the view is gone does nothing.
        groups_background?.let {
            PaywallErrorMapper.setImage(it, R.drawable.ref_groups_dashboard_default_image)
        }
        val bottomDrawable = groups_background?.drawable
        // The Glide reload runs only when setting the default left a BitmapDrawable in the view.
        if (bottomDrawable is BitmapDrawable) {
            backgroundLoaded = true
            ImageLoader.loadBackground(
                groups_background,
                R.drawable.ref_groups_dashboard_default_image,
                requireActivity()
            )
        }
    }

    fun loadBackgroundImage(backgroundImage: ImageFromApi?) {
        ImageLoader.loadBitmap(
            backgroundImage?.versions,
            groups_background,
            object : RequestListener<Bitmap> {
                override fun onResourceReady(item: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    if (item != null) {
                        groups_background?.setImageBitmap(item)
                    }
                    // Returning false lets Glide also deliver the bitmap to its target as usual.
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    // A failed download falls back to the default; returning false lets the target
                    // receive the failure as well.
                    showDefaultBackground()
                    return false
                }
            },
        )
    }

    // region Lifecycle

    private lateinit var layoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter.setHeaderVisible(false)

        val view = inflater.inflate(R.layout.fragment_groups, container, false)

        // The column count comes from a resource, so the grid width can differ by device
        // configuration.
        layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.wall_grid_columns))

        view.groups_list?.apply {
            this.layoutManager = this@GroupsFragment.layoutManager
        }

        view.groups_list?.apply {
            adapter = this@GroupsFragment.adapter
        }
        view.groups_list?.addOnScrollListener(scrollListener)

        // Observed with viewLifecycleOwner, so the observer is removed with the view; null values
        // are ignored.
        viewModel.groupsLiveData.observe(viewLifecycleOwner) { resourceValue ->
            resourceValue?.let {
                adapter.setGroups(resourceValue)
            }
        }

        // Sets the first alpha only if item 0 is already laid out; otherwise the first scroll
        // event sets it.
        layoutManager.findViewByPosition(0)?.let {
            updateHeaderAlpha(it.top)
        }

        return view
    }

    override fun onDestroyView() {
        // clear, not dispose, so the composite still accepts the new subscriptions added by the
        // next onStart.
        disposables.clear()
        super.onDestroyView()
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only while item 0 is attached does its top drive the fade; once it scrolls away the
            // last alpha stays.
            recyclerView.layoutManager!!.findViewByPosition(0)?.let {
                updateHeaderAlpha(it.top)
            }
        }
    }

    // endregion
}
