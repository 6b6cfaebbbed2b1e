/*
 * Lists notification activities in a recycler, showing an empty message when there are none, an
 * optional header, and mark-as-read plus deep-link navigation when an entry is tapped. The view
 * model's activities LiveData feeds showActivities or showEmptyMessage and from there the adapter,
 * whose callbacks lead back into onActivityClicked, loadActivities and onClearAll. wasVisible
 * records whether the host activity reported notifications enabled at create and at each pause.
 * onResume compares that record with the current value to send shown or hidden tracking events
 * under the eventsSessionId set in onCreateView. Rx subscriptions share one CompositeDisposable,
 * which is cleared in onDestroyView along with the view cache.
 */
package uk.co.valroro.domain.notificationcentre

import actionbar.ActionBarConfig
import uk.co.valroro.disciple.core.repository.activities.ActivitiesRepository
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import deeplink.DeepLinkNavigationImpl
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import logging.AppLogger
import app.notifications.NotificationAdapter
import app.notifications.NotificationCentreBaseFragment
import app.notifications.NotificationCentreViewModel
import app.platform.NavigationHandler
import app.platform.DeepLinkHandler
import resource.Resource
import theme.ThemeColors
import tracking.MediaType
import uk.co.valroro.activity.BaseActionBarActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.repository.activities.model.NotificationActivity
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory
import app.paywall.ViewIds
import java.util.UUID

class NotificationCentreFragment : NotificationCentreBaseFragment() {

    @Inject
    lateinit var activitiesRepository: ActivitiesRepository
    @Inject
    @DeepLinkExecutor.FragmentScoped
    lateinit var deepLinkExecutor: DeepLinkExecutor
    @Inject
    lateinit var postTracker: MediaType
    @Inject
    lateinit var deepLinkArgumentsFactory: DeepLinkArgumentsFactory
    /**
     * Snapshot of hasActionBar() taken in onCreate and each onPause, compared in onResume.
     */
    private var wasVisible = false

    // Views looked up once and kept until the view is destroyed
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Holds the header-visibility and fetch subscriptions. clear() disposes them but leaves the
     * container usable, so a recreated view can add new ones.
     */
    private val disposables = CompositeDisposable()

    private val viewModel: NotificationCentreViewModel by lazy {
        // The factory runs only when no stored instance exists, and it needs activitiesRepository
        // to be injected before the first access.
        ViewModelProvider(this, ViewModelFactory { NotificationCentreViewModel(activitiesRepository) })
            .get(NotificationCentreViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
            return R.layout.activity_notification_centre
        }

    override fun createScreenConfig(): ActionBarConfig = ActionBarConfig.titled(getString(R.string.notifications))

    override fun reloadContent() {
        super.reloadContent()

        viewModel.refresh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first snapshot is taken at creation, so the first onResume compares against that
        // state. reloadContent then starts the first refresh before any view exists.
        wasVisible = hasActionBar()
        reloadContent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A fresh id is generated each time the view is created, so tracking calls made while that
        // view lives share one id.
        val sessionId = UUID.randomUUID().toString()
        eventsSessionId = sessionId
        val view = super.onCreateView(inflater, container, savedInstanceState)

        recyclerView?.adapter = adapter
        // Null or empty data shows the empty message and stops the refresh indicator. Non-empty
        // data goes to showActivities, which also stops it.
        viewModel.activities.observe(viewLifecycleOwner, Observer { resource ->
            if (resource != null && resource.data.isNotEmpty()) {
                showActivities(resource)
            } else {
                showEmptyMessage(getString(R.string.no_notifications))
                setRefreshing(false)
            }
        })
        // Any emission triggers an action bar update, and the emitted value is ignored. The cast
        // throws if the host is not a BaseActionBarActivity.
        viewModel.allReadSucceeded.observe(viewLifecycleOwner, Observer {
            (activity as BaseActionBarActivity).updateActionBar()
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedViewById(ViewIds.wall_container) as FrameLayout?)?.background =
            ThemeColors.from(this).getDrawable("wall_background")
        viewModel.onViewReady()
    }

    private fun showEmptyMessage(text: String) {
        recyclerView?.visibility = View.INVISIBLE
        (findCachedViewById(ViewIds.empty_layout) as RelativeLayout?)?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.empty_text) as TextView?)?.text = text
    }

    private fun showActivities(items: Resource<NotificationActivity>) {
        recyclerView?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.empty_layout) as RelativeLayout?)?.visibility = View.INVISIBLE
        (findCachedViewById(ViewIds.empty_text) as TextView?)?.text = ""
        setRefreshing(false)
        // Kept in a var so a Refreshed result can be replaced below.
        var resource = items
        // A refreshed result is handed to the adapter as plain loaded data
        if (resource is Resource.Refreshed) {
            // The view model is told once per refreshed result, before the conversion.
            viewModel.onRefreshed()
            resource = Resource.Loaded(resource.data)
        }
        adapter.setItems(resource)
    }

    /**
     * as? yields null when detached or when the host is another activity type, which counts as
     * false.
     */
    private fun hasActionBar(): Boolean = (activity as? BaseActionBarActivity)?.areNotificationsEnabled ?: false

    /**
     * Created with the fragment itself, not lazily; the callbacks are bound to this instance.
     */
    private val adapter: NotificationAdapter = NotificationAdapter(
        ::onActivityClicked,
        ::loadActivities,
        ::onClearAll
    )

    override fun onPause() {
        super.onPause()
        wasVisible = hasActionBar()
    }

    override fun onResume() {
        super.onResume()
        val hasActionBar = hasActionBar()
        // Subscribes with the visibility value read on this resume.
        subscribeToHeaderVisibility(hasActionBar)
        // E.g. pause recorded false and now true gives trackScreenShown; the reverse gives
        // trackScreenHidden; an unchanged value sends no event.
        when {
            hasActionBar && !wasVisible -> postTracker.trackScreenShown(eventsSessionId)
            !hasActionBar && wasVisible -> postTracker.trackScreenHidden(eventsSessionId)
        }
        viewModel.refresh()
    }

    private fun subscribeToHeaderVisibility(hasActionBar: Boolean) {
        disposables.add(
            activitiesRepository.headerVisibility()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { canBeDisplayed ->
                        val canDisplayHeader = hasActionBar.not() && canBeDisplayed
                        adapter.setHeaderVisible(canDisplayHeader)
                        if (canDisplayHeader) {
                            // Tracked on every emission that shows the header, not just the first.
                            postTracker.trackHeaderShown(eventsSessionId)
                        }
                    },
                    {
                        // Errors are only logged; header visibility is left as it was.
                        Log.e("NotificationCentreFragment", "Failed to load canDisplayHeader()", it)
                    }
                )
        )
    }

    fun findCachedViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun isTransparentTopBar(): Boolean = false

    private fun loadActivities() {
        postTracker.trackScreenLoad(eventsSessionId)
        // The header is removed before the fetch starts. The fetch result is not handled here;
        // only failures are logged.
        adapter.removeHeader()
        val disposable = activitiesRepository.fetchActivities()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { Log.e("NotificationCentreFragment", "Failed to fetch activities", it) })
        disposables.add(disposable)
    }

    private fun onActivityClicked(activity: NotificationActivity, radioTitle: Int) {
        // Only action 0 is acted on; any other value is ignored.
        if (radioTitle == 0) {
            AppLogger.info("NotificationCenterF", "onActivityClicked: $activity, action: $radioTitle")
            // Marked as read before navigating away.
            viewModel.markAsRead(activity.id)

            val arguments: DeepLinkArguments =
                deepLinkArgumentsFactory.create(activity.actionV2 ?: activity.action, false)
            deepLinkExecutor.execute(
                DeepLinkNavigationImpl(
                    DeepLinkHandler.create(requireActivity(), findNavController()),
                    NavigationHandler.create(requireActivity())
                ),
                false,
                arguments
            )
        }
    }

    private fun onClearAll() {
        postTracker.trackClearAll(eventsSessionId)
        // The clear-all event is tracked before leaving the screen.
        NavigationHandler.create(requireActivity()).goBack()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Ends subscriptions tied to this view so their callbacks do not reach a destroyed view.
        disposables.clear()
        clearViewCache()
    }
}
