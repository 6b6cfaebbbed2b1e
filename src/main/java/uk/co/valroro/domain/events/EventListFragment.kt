/*
 * Shows a list of events from a view model scoped to this fragment and turns taps in the list into
 * navigation, paywall launches or RSVP updates. onViewCreated builds and attaches the adapter
 * before it observes the view model's events, because showEvents submits to that adapter. Each
 * emitted resource gets the current user's display name stamped onto its event elements and is
 * then handed to the adapter. Adapter callbacks arrive in dispatchAction as an item plus an
 * integer code. onResume calls reloadContent, which asks the view model to refresh, so the list
 * reloads each time the screen resumes.
 */
package uk.co.valroro.domain.events

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.AndroidEntryPoint
import resource.Resource
import app.fragment.RecyclerFragment
import app.events.EventTimeFactory
import app.events.EventsAdapter
import app.events.EventsPagerViewModel
import javax.inject.Inject
import javax.inject.Provider
import app.platform.NavigationHandler
import app.account.AccountRepository
import app.ext.ViewModelFactory
import actionbar.ActionBarConfig
import app.billing.domain.AccountSource
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.disciple.core.deeplink.ButtonNavigation
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.lippert.R
import paywall.PaywallNavigator
import paywall.fragmentNavigator
import app.event.model.Event
import app.event.model.EventListItem
import app.event.model.RsvpStatus

abstract class EventListFragment : RecyclerFragment() {

    @Inject lateinit var eventTimeFactory: EventTimeFactory
    lateinit var adapter: EventsAdapter
    @Inject lateinit var viewModelProvider: Provider<EventsPagerViewModel>
    @Inject @DeepLinkExecutor.FragmentScoped lateinit var deepLinkExecutor: DeepLinkExecutor
    @Inject lateinit var accountRepository: AccountRepository
    @Inject lateinit var navigationHandler: NavigationHandler
    @Inject lateinit var buttonNavigation: ButtonNavigation
    val paywallNavigator = fragmentNavigator()

    /**
     * ViewModelFactory lets the injected provider build the view model, and ViewModelProvider
     * keeps one instance per fragment owner. The first access must come after injection.
     */
    val parentViewModel: EventsPagerViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get))
            .get(EventsPagerViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        reloadContent()
    }

    private fun loadHeaderImage(event: Event) {
        // The height_1024 version is preferred, then the first image. If neither exists, an empty
        // URL is still passed to the viewer, which opens at index 0.
        val imageUrl = event.imageVersions?.versions?.get("height_1024")?.baseUrl
            ?: event.imageVersions?.images?.firstOrNull()?.baseUrl
            ?: ""
        navigationHandler.showImages(arrayListOf(imageUrl), 0, true)
    }

    fun showAttendingMessage(event: Event) {
        // Attendees open only when someone is going. This needs a current account, since the !!
        // throws when there is none.
        if (event.goingCount > 0) {
            navigationHandler.showAttendees(event.id, accountRepository.getCurrentAccount()?.id!!.toLong(), getString(R.string.attending_event, event.title))
        }
    }

    fun showEvents(v: Resource<EventListItem>) {
        setRefreshing(false)
        var resource = v
        // Data from an error is still shown: the view model is told to show the error, then the
        // data is resubmitted as a success so the list keeps it.
        if (resource is Resource.Error) {
            parentViewModel.showError()
            resource = Resource.Success(resource.data)
        }

        resource.data.forEach { item ->
            when (item) {
                is EventListItem.Element -> {
                    // Only event elements get the user's name; every other item type is left as it
                    // is.
                    item.userName = accountRepository.getCurrentAccount()?.displayName
                }
                else -> {
                    // do nothing
                }
            }
        }

        adapter.submitList(resource)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before the observer is registered, since showEvents calls
        // adapter.submitList.
        adapter = EventsAdapter(eventTimeFactory, this::dispatchAction)
        recyclerView?.adapter = adapter

        parentViewModel.events.observe(viewLifecycleOwner) { resource ->
            if (resource != null) {
                showEvents(resource)
            }
        }
    }

    override fun createScreenConfig(): ActionBarConfig {
        val config = ActionBarConfig.create(false)
        config.leftIconMode = LeftIconMode.BACK
        config.title = activity?.getString(R.string.events)
        return config
    }

    override fun reloadContent() {
        super.reloadContent()
        parentViewModel.refresh()
    }

    fun dispatchAction(item: EventListItem, action: Int) {
        // Only event elements respond. Other items ignore every code, and so do codes outside 1 to
        // 9. Codes 1 to 3 map to button indexes 0 to 2.
        if (item !is EventListItem.Element) {
            return
        }
        val event = item.event

        // Action codes sent by EventsAdapter
        when (action) {
            1 -> {
                confirmOrNavigate(event, 0)
            }
            2 -> {
                confirmOrNavigate(event, 1)
            }
            3 -> {
                confirmOrNavigate(event, 2)
            }
            4 -> {
                navigationHandler.openEvent(event.id)
            }
            5 -> {
                setRsvpStatus(event, RsvpStatus.going)
            }
            6 -> {
                setRsvpStatus(event, RsvpStatus.interested)
            }
            7 -> {
                setRsvpStatus(event, RsvpStatus.not_going)
            }
            8 -> {
                showAttendingMessage(event)
            }
            9 -> {
                loadHeaderImage(event)
            }
        }
    }

    fun confirmOrNavigate(event: Event, i: Int) {
        // An index past the event's buttons does nothing.
        val button = event.buttons.getOrNull(i) ?: return
        if (button.requiresPurchase) {
            // Sources are sorted by AccountSource.Order before keying, and toSet keeps that order.
            // A successful purchase opens the event itself instead of following the button's
            // route.
            val accountIds = button.sources.sortedWith(AccountSource.Order.comparator()).map { it.key() }
            paywallNavigator.launch(accountIds.toSet()) { result ->
                if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
                    navigationHandler.openEvent(event.id)
                }
            }
        } else {
            buttonNavigation.navigate(button.route)
        }
    }

    private fun setRsvpStatus(event: Event, status: RsvpStatus) {
        parentViewModel.updateRsvp(event, status)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_events
    }

    @AndroidEntryPoint(EventListFragment::class)
    class EntryPoint : Hilt_EventListFragment_EntryPoint()
}
