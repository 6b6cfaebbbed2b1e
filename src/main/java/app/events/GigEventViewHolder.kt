/*
 * Fills one event card from an EventListItem.Element and reports taps through the onClick callback
 * as numeric codes. Views are looked up lazily on first use. The init block attaches every
 * listener once, and each listener reads currentElement, so taps before the first bind send
 * nothing. bind stores the element, clears the RSVP spinner, then hands off to bindRsvp,
 * bindEventButtons, the optional EventTimeFactory given through setBinder, and the date, image and
 * location helpers. The RSVP area switches between an idle layout and a choice layout; picking a
 * choice closes the choices and, when the network check passes, shows a spinner until the next
 * bind.
 */
package app.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import com.google.android.material.card.MaterialCardView
import app.network.DeviceHelper
import app.event.model.Event
import app.event.model.EventListItem
import imageloader.ImageLoadMode
import images.ImageLoader
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.domain.events.bindEventButtons
import uk.co.valroro.domain.events.bindRsvp
import uk.co.valroro.domain.events.styleLinks
import uk.co.valroro.lippert.R
import app.util.ViewUtils

class GigEventViewHolder(
    private val root: View,
    onClick: (EventListItem.Element, Int) -> Unit
) : BaseEndlessListViewHolder<EventListItem.Element>(root, onClick) {

    /**
     * Set only through setBinder; while null, bind skips the time and date text, so recycled views
     * keep what an earlier element put there.
     */
    private var binder: EventTimeFactory? = null

    /**
     * Written by bind and read by every click listener, so a reused holder always reports the
     * element it currently shows.
     */
    private var currentElement: EventListItem.Element? = null

    private val gigeventDayOfWeek by lazy {
        root.findViewById<TextView>(R.id.gigevent_dayofweek)
    }
    private val gigeventDayOfMonth by lazy {
        root.findViewById<TextView>(R.id.gigevent_dayofmonth)
    }
    private val gigeventMonth by lazy {
        root.findViewById<TextView>(R.id.gigevent_month)
    }
    private val gigeventName by lazy {
        root.findViewById<TextView>(R.id.gigevent_name)
    }
    private val eventLocationGroup by lazy {
        root.findViewById<Group>(R.id.event_location_group)
    }
    private val location by lazy {
        root.findViewById<TextView>(R.id.gigevent_location)
    }
    private val gigeventTime by lazy {
        root.findViewById<TextView>(R.id.gigevent_time)
    }
    private val gigeventTimeGroup by lazy {
        root.findViewById<Group>(R.id.event_time_group)
    }
    private val gigeventDate by lazy { root.findViewById<TextView>(R.id.gigevent_date) }
    private val gigeventImage by lazy {
        root.findViewById<ImageView>(R.id.gigevent_image)
    }
    private val gigeventCalendar by lazy { root.findViewById<View>(R.id.event_item_calendar) }
    private val gigeventCardView by lazy {
        root.findViewById<MaterialCardView>(R.id.event_card_view)
    }
    /**
     * These two look up the same ids as idleStateLayout and chooseStateLayout below, so each pair
     * resolves to the same views.
     */
    private val itemGigseventRsvp by lazy { root.findViewById<ViewGroup>(R.id.item_gigsevent_rsvp) }
    private val itemGigseventRsvpButtons by lazy { root.findViewById<ViewGroup>(R.id.item_gigsevent_rsvp_buttons) }

    private val friendAvatar1 by lazy { root.findViewById<ImageView>(R.id.friend_avatar_1) }
    private val friendAvatar2 by lazy { root.findViewById<ImageView>(R.id.friend_avatar_2) }
    private val friendsAssistants by lazy { root.findViewById<TextView>(R.id.friends_names_assistants) }
    private val responseButton by lazy { root.findViewById<ViewGroup>(R.id.response_button) }
    private val iconResponse by lazy { root.findViewById<ImageView>(R.id.icon_response_state) }
    private val textResponse by lazy { root.findViewById<TextView>(R.id.text_response_state) }
    private val responseButtonProgress by lazy { root.findViewById<ProgressBar>(R.id.response_button_progress) }

    private val goingButton by lazy { root.findViewById<CardView>(R.id.rsvp_going_button) }
    private val interestedButton by lazy { root.findViewById<CardView>(R.id.rsvp_interested_button) }
    private val notGoingButton by lazy { root.findViewById<CardView>(R.id.rsvp_not_going_button) }
    private val chooseStateLayout by lazy { root.findViewById<ViewGroup>(R.id.item_gigsevent_rsvp_buttons) }
    private val idleStateLayout by lazy { root.findViewById<ViewGroup>(R.id.item_gigsevent_rsvp) }

    private val buttonsLayout by lazy { root.findViewById<View>(R.id.event_button_layout_id) }

    private val onlineBadge by lazy { root.findViewById<ViewGroup>(R.id.event_online_badge) }

    /**
     * Order matters: index 0, 1 and 2 send click codes 1, 2 and 3, and bindEventButtons receives
     * this same list.
     */
    private val eventButtons by lazy {
        listOf(
            root.findViewById<TextView>(R.id.event_button_1),
            root.findViewById<TextView>(R.id.event_button_2),
            root.findViewById<TextView>(R.id.event_button_3)
        )
    }

    // Click codes passed to onClick: 1-3 event buttons, 4 card, 5 going,
    // 6 interested, 7 not going, 8 friends info, 9 image
    init {
        root.setOnClickListener {
            currentElement?.let { onClick(it, 4) }
        }
        eventButtons[0].setOnClickListener {
            currentElement?.let { onClick(it, 1) }
        }
        eventButtons[1].setOnClickListener {
            currentElement?.let { onClick(it, 2) }
        }
        eventButtons[2].setOnClickListener {
            currentElement?.let { onClick(it, 3) }
        }
        // The choice layout is closed even when no element is bound; the spinner and callback run
        // only with an element, spinner first.
        goingButton.setOnClickListener {
            setChooseStateVisible(show = false)
            currentElement?.let {
                updateResponseState(true)
                onClick(it, 5)
            }
        }
        notGoingButton.setOnClickListener {
            setChooseStateVisible(show = false)
            currentElement?.let {
                updateResponseState(true)
                onClick(it, 7)
            }
        }
        interestedButton.setOnClickListener {
            setChooseStateVisible(show = false)
            currentElement?.let {
                updateResponseState(true)
                onClick(it, 6)
            }
        }
        // Only opens the choice layout; no callback is sent until a choice is tapped.
        responseButton.setOnClickListener {
            setChooseStateVisible(show = true)
        }
        friendsAssistants.setOnClickListener {
            currentElement?.let { onClick(it, 8) }
        }
        // Both avatars and the names text all send code 8.
        friendAvatar1.setOnClickListener {
            currentElement?.let { onClick(it, 8) }
        }
        friendAvatar2.setOnClickListener {
            currentElement?.let { onClick(it, 8) }
        }
        gigeventImage.setOnClickListener {
            currentElement?.let { onClick(it, 9) }
        }
    }

    override fun bind(element: EventListItem.Element) {
        currentElement = element
        val event = element.event
        // Holders are reused, so a spinner left over from an earlier choice is cleared here, but
        // only when the network check passes.
        updateResponseState(suspended = false)
        gigeventName.text = event.title
        bindRsvp(
            event,
            itemGigseventRsvp,
            friendAvatar1,
            friendAvatar2,
            friendsAssistants,
            textResponse,
            iconResponse,
            itemGigseventRsvpButtons
        )
        bindEventButtons(event, eventButtons)
        // The button row is shown only when the event lists at least one friend.
        buttonsLayout.isVisible = event.friends.isNotEmpty()

        // times is null when no binder is set; the time group, time and date then keep their
        // earlier state.
        val times = binder?.getEventTimesSimple(event)
        if (times != null) {
            // Blank counts as missing, so a time of only spaces hides the whole time group.
            gigeventTimeGroup.isVisible = !times.time.isNullOrBlank()
            gigeventTime.text = times.time
            gigeventDate.text = times.date
        }
        bindDate(event)
        bindImage(event)
        bindLocation(event)
    }

    fun bindDate(event: Event) {
        // Nothing is changed when there is no binder or formatDate returns null.
        binder?.formatDate(event)?.let { date ->
            gigeventDayOfWeek.text = date.dayOfWeek
            gigeventDayOfMonth.text = date.dayOfMonth
            gigeventMonth.text = date.month
        }
    }

    fun bindImage(event: Event) {
        val url = event.imageUrl
        // Any non-null URL shows the image and card and hides the calendar; a null URL does the
        // opposite and loads nothing.
        if (url != null) {
            gigeventImage.isVisible = true
            gigeventCalendar.isVisible = false
            ViewUtils.setHidden(gigeventCardView, false)
            ImageLoader.load(gigeventImage, url)
        } else {
            gigeventImage.isVisible = false
            gigeventCalendar.isVisible = true
            ViewUtils.setHidden(gigeventCardView, true)
        }
    }

    fun bindLocation(event: Event) {
        val locationText = event.location
        // The online badge and the location group are never shown together. The location group
        // needs an offline event with non-blank location text.
        with(onlineBadge) {
            isVisible = event.isOnline
        }
        with(eventLocationGroup) {
            isVisible = !event.isOnline && !locationText.isNullOrBlank()
        }
        // For online events the location text is not rewritten, but its group is hidden above.
        if (!event.isOnline) {
            location.text = locationText
            location.styleLinks()
        }
    }

    /**
     * Keeps exactly one of the idle and choice layouts visible.
     */
    fun setChooseStateVisible(show: Boolean) {
        if (show) {
            idleStateLayout.isVisible = false
            chooseStateLayout.isVisible = true
        } else {
            idleStateLayout.isVisible = true
            chooseStateLayout.isVisible = false
        }
    }

    fun updateResponseState(suspended: Boolean) {
        // With no connection this does nothing, so a choice shows no spinner and bind does not
        // clear a spinner that is already showing.
        if (DeviceHelper.NetworkChecker.isConnected(root.context)) {
            responseButtonProgress.isVisible = suspended
            iconResponse.isVisible = !suspended
            textResponse.isVisible = !suspended
        }
    }

    /**
     * Must be called before bind for times and dates to fill; a change takes effect on the next
     * bind.
     */
    fun setBinder(b: EventTimeFactory?) {
        this.binder = b
    }

    companion object
}
