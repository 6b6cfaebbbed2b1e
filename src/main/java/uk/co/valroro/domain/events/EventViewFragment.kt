/*
 * Shows the details of one event and lets the user set an RSVP for it. onCreate reads the event id
 * from the arguments and builds the paywall navigator. onViewCreated then binds the views and
 * subscribes to the view model's eventUpdates and rsvpUpdates, and both of these re-run bindEvent.
 * Last, it either leaves the screen or loads the event. Each bindEvent call fills every widget
 * again and re-attaches click listeners that capture the latest event. The listeners go through
 * companion functions to private helpers that open attendees, follow option buttons (behind a
 * paywall where needed) or send RSVP choices.
 */
package uk.co.valroro.domain.events

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.AndroidEntryPoint
import app.ui.ThemeColor
import app.fragment.BaseFragment
import app.network.DeviceHelper.NetworkChecker
import app.events.EventsPagerViewModel
import app.events.EventTimeFactory
import javax.inject.Inject
import app.platform.NavigationHandler
import app.account.AccountRepository
import imageloader.ImageLoadMode
import images.ImageLoader
import app.ext.ViewModelFactory
import actionbar.ActionBarBinder
import actionbar.ActionBarConfig
import app.widget.ViewClickBinder
import javax.inject.Provider
import events.Observers
import app.billing.domain.AccountSource
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.disciple.core.deeplink.ButtonNavigation
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.lippert.R
import paywall.PaywallNavigator
import app.event.model.Event
import app.event.model.EventListItem
import app.event.model.RsvpStatus

/**
 * The abstract class has two lifecycle requirements: onCreate must run before onViewCreated, and
 * every lateinit view field is set only in bindViews. Any helper that touches a view before
 * onViewCreated throws UninitializedPropertyAccessException.
 */
@Suppress("UnsafeCallOnNullableType")
abstract class EventViewFragment : BaseFragment() {

  @Inject @DeepLinkExecutor.FragmentScoped internal lateinit var deepLinkExecutor: DeepLinkExecutor
  @Inject internal lateinit var paywallNavigationFactory: PaywallNavigator.PaywallNavigatorFactory
  /**
   * The provider is wrapped by ViewModelFactory below, so a new EventsPagerViewModel is built only
   * when the owning store does not already hold one.
   */
  @Inject internal lateinit var viewModelProvider: Provider<EventsPagerViewModel>
  @Inject internal lateinit var accountRepository: AccountRepository
  @Inject internal lateinit var eventTimeFactory: EventTimeFactory
  @Inject internal lateinit var buttonNavigation: ButtonNavigation

  /**
   * Scoped to the parent fragment when there is one, so sibling event pages under the same parent
   * share one view model and its cached events. Without a parent it is scoped to this fragment.
   * The lazy instance is created on first access, which is in onViewCreated.
   */
  protected val viewModel: EventsPagerViewModel by lazy {
    ViewModelProvider(parentFragment ?: this, ViewModelFactory(viewModelProvider::get))
      .get(EventsPagerViewModel::class.java)
  }

  private lateinit var location: TextView

  private lateinit var gigeventName: TextView

  private lateinit var gigeventTime: TextView

  private lateinit var gigeventTimeIcon: ImageView

  private lateinit var gigeventTimeLayout: ViewGroup

  private lateinit var gigeventDate: TextView

  private lateinit var eventDescription: TextView

  private lateinit var eventImage: ImageView

  private lateinit var buttonLayout: ViewGroup

  private lateinit var friendAvatar1: ImageView

  private lateinit var friendAvatar2: ImageView

  private lateinit var friendsAssistants: TextView

  private lateinit var responseButton: ViewGroup

  private lateinit var iconResponse: ImageView

  private lateinit var textResponse: TextView

  private lateinit var goingButton: CardView

  private lateinit var interestedButton: CardView

  private lateinit var notGoingButton: CardView

  @Suppress("unused")
  private lateinit var goingButtonLayout: ViewGroup

  @Suppress("unused")
  private lateinit var interestedButtonLayout: ViewGroup

  @Suppress("unused")
  private lateinit var notGoingButtonLayout: ViewGroup

  private lateinit var responseButtonProgress: ProgressBar

  private lateinit var chooseStateLayout: ViewGroup

  private lateinit var idleStateLayout: ViewGroup

  private lateinit var progressBar: ProgressBar

  private lateinit var locationIcon: ImageView

  private lateinit var locationGroup: ViewGroup

  private lateinit var navigationHandler: NavigationHandler

  /**
   * The list order matters: positions 0, 1 and 2 are the option indices passed to
   * handleEventOption.
   */
  private lateinit var eventButtons: List<TextView>
  /**
   * Overwritten in onCreate. There, "-1" marks a missing id.
   */
  private var eventId: String = "0"
  /**
   * Empty until the first bindEvent call. The field outlives the view, so a recreated view can
   * briefly show the previous title.
   */
  private var eventName: String = ""
  private lateinit var paywallNavigation: PaywallNavigator

  fun layoutId(): Int {
    return 0
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_event_detail, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    navigationHandler = NavigationHandler.from(requireActivity())
    bindViews(view)
    // At this point eventName may still be empty, so the title is filled in later when bindEvent
    // applies the config again.
    applyScreenConfig()

    // Both streams clear the RSVP spinner and rebind the whole screen. They are tied to
    // viewLifecycleOwner, so delivery stops when the view is destroyed.
    Observers.observe(viewModel.eventUpdates, viewLifecycleOwner) {
      setResponseLoading(false)
      bindEvent(it)
    }

    Observers.observe(viewModel.rsvpUpdates, viewLifecycleOwner) {
      setResponseLoading(false)
      bindEvent(it)
    }

    // "-1" means no event id was passed in the arguments
    if (eventId == "-1") {
      // The observers are already registered, but no load is started before leaving the screen.
      activity?.onBackPressed()
    } else {
      loadEvent()
    }
  }

  override fun createScreenConfig(): ActionBarConfig {
    // Titled with the last bound event name, with a back arrow as the left icon.
    return ActionBarConfig.titled(eventName).apply { leftIconMode = LeftIconMode.BACK }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Created once per fragment instance, before any view exists, so click handlers can launch it
    // later.
    paywallNavigation = paywallNavigationFactory.forFragment(this)
    // getString with a default returns "-1" when the key is absent or holds null. The elvis covers
    // a fragment created with no arguments at all.
    eventId = arguments?.getString("EVENT_ID", "-1") ?: "-1"
  }

  private fun bindViews(view: View) {
    eventButtons = listOf<TextView>(
      view.findViewById(R.id.event_button_1),
      view.findViewById(R.id.event_button_2),
      view.findViewById(R.id.event_button_3)
    )
    gigeventName = view.findViewById(R.id.gigevent_name_detail)
    locationIcon = view.findViewById(R.id.gigevent_location_ic_detail)
    locationGroup = view.findViewById(R.id.event_location_group)
    location = view.findViewById(R.id.gigevent_location_detail)
    gigeventTime = view.findViewById(R.id.gigevent_time_detail)
    gigeventTimeIcon = view.findViewById(R.id.gigevent_time_ic_detail)
    gigeventTimeLayout = view.findViewById(R.id.gigevent_time_layout)
    gigeventDate = view.findViewById(R.id.gigevent_date_detail)
    eventDescription = view.findViewById(R.id.event_description_detail)
    eventImage = view.findViewById(R.id.event_image)
    buttonLayout = view.findViewById(R.id.event_button_layout_id_detail)
    progressBar = view.findViewById(R.id.progress_bar)
    friendAvatar1 = view.findViewById(R.id.friend_avatar_1)
    friendAvatar2 = view.findViewById(R.id.friend_avatar_2)
    friendsAssistants = view.findViewById(R.id.friends_names_assistants)
    responseButton = view.findViewById(R.id.response_button)
    iconResponse = view.findViewById(R.id.icon_response_state)
    textResponse = view.findViewById(R.id.text_response_state)
    responseButtonProgress = view.findViewById(R.id.response_button_progress)
    goingButton = view.findViewById(R.id.rsvp_going_button)
    notGoingButton = view.findViewById(R.id.rsvp_not_going_button)
    interestedButton = view.findViewById(R.id.rsvp_interested_button)
    goingButtonLayout = view.findViewById(R.id.rsvp_going_button_layout)
    notGoingButtonLayout = view.findViewById(R.id.rsvp_not_going_button_layout)
    interestedButtonLayout = view.findViewById(R.id.rsvp_interested_button_layout)
    chooseStateLayout = view.findViewById(R.id.item_gigsevent_rsvp_buttons)
    // The idle RSVP summary starts hidden, so nothing shows until an event is bound.
    idleStateLayout = view.findViewById<ViewGroup>(R.id.item_gigsevent_rsvp).apply { isVisible = false }
  }

  /**
   * Called either directly with a cached event or from the observers. It replaces every listener,
   * so each click acts on the event passed to the most recent call.
   */
  private fun bindEvent(event: Event) {
    setResponseLoading(false)
    progressBar.isVisible = false
    setResponseLoading(false)
    locationIcon.setImageDrawable(getLocationIcon(event))
    val locationText = getLocationText(event)
    // A blank location hides the whole location row. Online events always show the localized
    // "online" text instead.
    locationGroup.isVisible = locationText.isNotBlank()
    location.text = locationText
    location.styleLinks()
    gigeventName.text = event.eventName()
    // Stored so that createScreenConfig, called at the end of this method, titles the action bar
    // with this event.
    eventName = event.eventName()
    eventDescription.text = event.description()
    val dateTime = eventTimeFactory.getEventTimes(event)
    val date = dateTime.date()
    val time = dateTime.time()
    gigeventDate.text = date
    gigeventTime.text = time
    // The time row is hidden when the time is null or blank. The date is set in every case.
    gigeventTimeLayout.isVisible = !(time == null || time.isBlank())
    bindEventImage(event, eventImage, ::openImageViewer)
    buttonLayout.isVisible = true
    bindEventButtons(event, eventButtons)
    eventButtons[0].setOnClickListener { onOption1Clicked(this, event, it) }
    eventButtons[1].setOnClickListener { onOption2Clicked(this, event, it) }
    eventButtons[2].setOnClickListener { onOption3Clicked(this, event, it) }
    goingButton.setOnClickListener { onGoingClicked(this, event, it) }
    interestedButton.setOnClickListener { onInterestedClicked(event, this, it) }
    notGoingButton.setOnClickListener { onNotGoingClicked(this, event, it) }
    responseButton.setOnClickListener { onResponseClicked(this, it) }
    bindRsvp(event, idleStateLayout, friendAvatar1, friendAvatar2, friendsAssistants, textResponse, iconResponse, chooseStateLayout)
    friendAvatar1.setOnClickListener { onAvatar1Clicked(this, event, it) }
    friendAvatar2.setOnClickListener { onAvatar2Clicked(this, event, it) }
    friendsAssistants.setOnClickListener { onAssistantsClicked(this, event, it) }
    // Re-applies the action bar now that eventName holds the real title.
    ActionBarBinder.bind(this, createScreenConfig())
  }

  private fun loadEvent() {
    // Only a cached Element is bound immediately. Any other result asks the view model to load the
    // event, and the eventUpdates observer binds it when it is emitted.
    when (val event = viewModel.findEvent(eventId)) {
      is EventListItem.Element -> bindEvent(event.event)
      else -> viewModel.loadEvent(eventId)
    }
  }

  /**
   * The online flag takes precedence over any location name.
   */
  private fun getLocationText(event: Event): String {
    return if (event.isOnline()) getString(R.string.online)
    else event.locationName()
  }

  private fun getLocationIcon(event: Event): Drawable? {
    val context = requireView().context
    // The camera icon is used for online events and the pin icon otherwise. Both are tinted with
    // the POST_DETAIL theme colour through the compat wrapper.
    val drawable = ContextCompat.getDrawable(context, if (event.isOnline()) R.drawable.ic_camera_filled else R.drawable.ic_location)
    return drawable?.let {
      val themeColor = ThemeColor.POST_DETAIL.colorInt(context)
      DrawableCompat.wrap(it).also {
        DrawableCompat.setTint(it, themeColor)
      }
    }
  }

  private fun openImageViewer(event: Event) {
    // Prefers the "height_1024" version's URL and otherwise falls back to the first entry in
    // images.
    val imageUrl = event.imageVersions()?.versions?.get("height_1024")?.baseUrl
      ?: event.imageVersions()?.images!!.first().baseUrl
    // Opens the viewer on a one-item list starting at index 0.
    NavigationHandler.from(requireActivity())
      .showImages(arrayListOf(imageUrl), 0, true)
  }

  private fun openAttendeeList(event: Event) {
    val friendCount = event.friendCount()
    // Tapping an avatar or the names does nothing when the event reports zero friends attending.
    if (friendCount > 0) {
      val accountId = accountRepository.getCurrentAccount()?.id?.toLong()!!
      navigationHandler.showAttendees(eventId, accountId, getString(R.string.attending_event, event.title()))
    }
  }

  /**
   * number is zero-based. getOrNull makes a tap on a position the event has no button for a no-op.
   * For example, with two buttons, index 2 does nothing.
   */
  private fun handleEventOption(event: Event, number: Int) {
    event.buttons().getOrNull(number)?.apply {
      if (isPaywalled()) {
        // The button's sources are reduced to those in AccountSource.all, mapped to their keys and
        // deduplicated. Only a PurchaseSuccess result reloads the event and navigates; any other
        // result leaves the screen unchanged.
        paywallNavigation.launch((sources() intersect AccountSource.all).map { it.key() }.toSet()) { result ->
          if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
            // Reload the data
            viewModel.loadEvent(eventId)
            buttonNavigation.navigate(destination())
          }
        }
      } else {
        buttonNavigation.navigate(destination())
      }
    }
  }

  /**
   * true shows the three choice buttons and hides the idle summary; false does the reverse.
   */
  private fun setRsvpState(isGoing: Boolean) {
    idleStateLayout.isVisible = !isGoing
    chooseStateLayout.isVisible = isGoing
  }

  private fun setResponseLoading(isLoading: Boolean) {
    // When offline nothing changes, so the spinner is never shown and the icon and text keep their
    // current visibility.
    if (NetworkChecker.isConnected(requireActivity())) {
      responseButtonProgress.isVisible = isLoading
      iconResponse.isVisible = !isLoading
      textResponse.isVisible = !isLoading
    }
  }

  private fun sendRsvp(event: Event, response: RsvpStatus) {
    // The updated event comes back through rsvpUpdates, whose observer hides the spinner and
    // rebinds.
    viewModel.updateRsvp(event, response)
  }

  internal fun bindEventImage(event: Event, view: ImageView, onClick: (Event) -> Unit) {
    // The image is shown and made clickable only when the version map is non-empty. Otherwise it
    // is set to gone with no click handler.
    val versions = event.imageVersions()?.takeIf { it.versions.isNotEmpty() }
    if (versions != null) {
      view.isVisible = true
      ImageLoader.load(versions, view, ImageLoadMode.PLAIN)
      ViewClickBinder.bind(view) { onClick(event) }
    } else {
      view.isGone = true
    }
  }

  /**
   * Each handler receives the fragment explicitly and can still reach its private helpers, because
   * a companion object may access private members of its class.
   */
  companion object Factory {

    fun onOption1Clicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      // Converts the one-based option number to index 0. The next two handlers give indices 1 and
      // 2.
      fragment.handleEventOption(event, 1 - 1)
    }

    fun onOption2Clicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      fragment.handleEventOption(event, 2 - 1)
    }

    fun onOption3Clicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      fragment.handleEventOption(event, 3 - 1)
    }

    fun onGoingClicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      // The order is to show the spinner, return to the idle layout, then send. The spinner is
      // cleared only when an update arrives from the view model.
      fragment.setResponseLoading(true)
      fragment.setRsvpState(false)
      fragment.sendRsvp(event, RsvpStatus.going)
    }

    fun onInterestedClicked(event: Event, fragment: EventViewFragment, view: View): Unit {
      fragment.setResponseLoading(true)
      fragment.setRsvpState(false)
      fragment.sendRsvp(event, RsvpStatus.interested)
    }

    fun onNotGoingClicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      fragment.setResponseLoading(true)
      fragment.setRsvpState(false)
      fragment.sendRsvp(event, RsvpStatus.not_going)
    }

    fun onResponseClicked(fragment: EventViewFragment, view: View): Unit {
      // Tapping the current response swaps the idle summary for the choice buttons.
      fragment.setRsvpState(true)
    }

    fun onAvatar1Clicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      fragment.openAttendeeList(event)
    }

    fun onAvatar2Clicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      fragment.openAttendeeList(event)
    }

    fun onAssistantsClicked(fragment: EventViewFragment, event: Event, view: View): Unit {
      fragment.openAttendeeList(event)
    }

    /**
     * Uses the same "EVENT_ID" key that onCreate reads, so a fragment given these arguments loads
     * this event instead of leaving the screen.
     */
    fun createArgs(eventId: String): Bundle {
      return Bundle().apply {
        putString("EVENT_ID", eventId)
      }
    }

  }

  @AndroidEntryPoint(EventViewFragment::class)
  class EntryPoint : Hilt_EventViewFragment_EntryPoint()

}
