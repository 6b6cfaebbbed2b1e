/*
 * Binds an event's data onto row views: tappable styled links in text, the RSVP area with a
 * sentence about who is going and up to two friend avatars, the response button's label, icon and
 * tint, and the event's action buttons. bindRsvp is the entry point for the RSVP area. It hands
 * off to bindGoingSummary and bindResponseButton only for future events that take RSVPs. Text
 * beside avatars is wrapped by indentText so that its first line starts past them. Every function
 * is top-level and keeps no state between calls.
 */
package uk.co.valroro.domain.events

import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.event.model.EventTimeframe
import app.ui.ThemeColor
import theme.ThemeColors
import images.ImageLoader
import app.widget.TextViewStyler
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.lippert.R
import app.event.model.Event
import app.event.model.RsvpStatus

/**
 * Order matters here. Linkify must create the URLSpans before applyLinkSpanStyle can restyle them,
 * and LinkMovementMethod is what makes those spans react to taps.
 */
fun TextView.styleLinks() {
    TextViewStyler.setLinkColor(this, ThemeColor.POST_TINT.colorInt(context))
    movementMethod = LinkMovementMethod.getInstance()
    Linkify.addLinks(this, Linkify.ALL)
    applyLinkSpanStyle(this)
}

fun applyLinkSpanStyle(view: TextView) {
    // Re-apply each URLSpan in bold and without underline
    val spannable = SpannableString(view.text)
    val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
    for (span in spans) {
        val url = span.url
        // Each replacement keeps the original URL, so a tap still opens the same link, and it
        // covers the same start and end as the span it copies.
        spannable.setSpan(object : URLSpan(url) {
            override fun updateDrawState(ds: TextPaint) {
                // super runs first so the link colour it sets is kept; only the underline and
                // typeface are then overridden.
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
        }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
    }
    view.setText(spannable)
}

fun bindRsvp(
    event: Event,
    itemEventRsvp: ViewGroup,
    friendAvatar1: ImageView,
    friendAvatar2: ImageView,
    friendsAssistants: TextView,
    textResponse: TextView,
    iconResponse: ImageView,
    itemEventRsvpButtons: ViewGroup
) {
    // The summary and response button are bound only when the event takes RSVPs and is still
    // upcoming. Otherwise the summary row and the button row are both hidden. In the visible
    // branch the button row's visibility is left unchanged.
    if (event.hasRsvp && event.timeframe == EventTimeframe.FUTURE) {
        itemEventRsvp.visibility = View.VISIBLE
        bindGoingSummary(
            event,
            friendAvatar1,
            friendAvatar2,
            friendsAssistants
        )
        bindResponseButton(textResponse, iconResponse, event)
    } else {
        itemEventRsvp.visibility = View.GONE
        itemEventRsvpButtons.visibility = View.GONE
    }
}

fun bindGoingSummary(
    event: Event,
    friendAvatar1: ImageView,
    friendAvatar2: ImageView,
    friendsAssistants: TextView
) {
    friendsAssistants.visibility = View.VISIBLE
    friendAvatar1.visibility = View.GONE
    friendAvatar2.visibility = View.GONE

    // othersGoing counts attendees who are not named in the sentence: the total, minus the current
    // user if going, minus the one or two friends shown by avatar. Example: goingCount 3, user
    // going and one friend gives 3 - 1 - 1 = 1.
    var othersGoing = event.goingCount
    if (event.rsvpStatus == RsvpStatus.going) {
        othersGoing--
    }

    var friend1: Account? = null
    var friend2: Account? = null
    if (event.friendCount == 1) {
        othersGoing -= 1
        friend1 = event.friends[0]
    }
    if (event.friendCount > 1) {
        othersGoing -= 2
        friend1 = event.friends[0]
        friend2 = event.friends[1]
    }

    // The verb and plural come from the total goingCount, not from othersGoing.
    val itemText: String
    var membersText: String
    if (event.goingCount == 1) {
        itemText = "is"
        membersText = ""
    } else {
        membersText = "s"
        itemText = "are"
    }

    var othersText = othersGoing.toString()
    var andText = " and "
    var commaText = ", "
    var yourText = "you"
    val joinFormat: String
    val isMembersText: String
    // This picks the joining pieces for the friend sentence by how many unnamed attendees remain.
    // Example for 0: two friends with the user not going leaves yourText empty and sets commaText
    // to " and ", giving "A and B are going".
    when (othersGoing) {
        0 -> {
            if (event.rsvpStatus != RsvpStatus.going) {
                yourText = ""
                commaText = " and "
                andText = ""
            }
            isMembersText = ""
            othersText = ""
            // joinFormat takes andText before it is cleared. With the user going and nobody else,
            // the friend text reads "A and you are going", and "and" is not repeated after "you".
            joinFormat = andText
            andText = ""
            membersText = ""
        }
        1 -> {
            if (event.rsvpStatus != RsvpStatus.going) {
                joinFormat = ""
                yourText = ""
            } else {
                joinFormat = ", "
            }
            // With one unnamed attendee, membersText is cleared so the text reads "1 other" rather
            // than "1 others".
            isMembersText = " other"
            membersText = ""
        }
        else -> {
            if (event.rsvpStatus != RsvpStatus.going) {
                yourText = ""
                joinFormat = ""
            } else {
                joinFormat = ", "
            }
            isMembersText = " other"
        }
    }

    // These set the sentence used when no friend is shown, and the friend block below overwrites
    // it. For a going user with goingCount 3 and no friends this gives "You and 2 others are
    // going".
    if (event.rsvpStatus == RsvpStatus.going) {
        if (event.goingCount == 1) {
            val label = friendAvatar1.context?.getString(R.string.you_are_going) ?: ""
            friendsAssistants.text = indentText(label, 10)
        }

        if (event.goingCount > 1) {
            friendsAssistants.text = indentText("You$andText$othersText$isMembersText$membersText $itemText going", 10)
        }
    } else {
        if (event.goingCount == 0) {
            val label = friendAvatar1.context?.getString(R.string.be_the_first_to_go) ?: ""
            friendsAssistants.text = indentText(label, 10)
        }

        if (event.goingCount >= 1) {
            friendsAssistants.text = indentText("${event.goingCount} member$membersText $itemText going", 10)
        }
    }

    // Both a non-empty friends list and a friend chosen above from friendCount are required.
    if (event.friends.isNotEmpty() && friend1 != null) {
        friendAvatar1.visibility = View.VISIBLE
        ImageLoader.load(friend1.avatar, friendAvatar1, friend1.id.toLong(), 500.0f)
        // The first line is pushed past the first avatar, by its dimension size plus 10 px.
        val indentAmount: Int = friendAvatar1.resources.getDimensionPixelSize(R.dimen.rsvp_friend_avatar_size) + 10
        friendsAssistants.text = indentText(
            "${friend1.displayName}$joinFormat$yourText$andText$othersText$isMembersText$membersText $itemText going",
            indentAmount
        )

        if (friend2 != null) {
            friendAvatar2.visibility = View.VISIBLE
            ImageLoader.load(friend2.avatar, friendAvatar2, friend2.id.toLong(), 500.0f)
            // A second avatar widens the indent by its size minus 18 px. For example, with a 40 px
            // dimension the indent goes from 50 to 72 px.
            val indentAmount2: Int = indentAmount + (friendAvatar2.resources.getDimensionPixelSize(R.dimen.rsvp_friend_avatar_size) - 18)
            // Example: user going, goingCount 4, two friends gives othersGoing 4 - 1 - 2 = 1 and
            // the text "A, B, you and 1 other are going".
            friendsAssistants.text = indentText(
                "${friend1.displayName}$commaText${friend2.displayName}$joinFormat$yourText$andText$othersText$isMembersText$membersText $itemText going",
                indentAmount2
            )
        }
    }
}

fun bindResponseButton(
    textResponse: TextView,
    iconResponse: ImageView,
    event: Event
) {
    // The button starts with the respond label, icon and post_detail tint. Only the three listed
    // statuses replace them; any other status keeps the defaults.
    textResponse.text = textResponse.context.getString(R.string.respond)
    iconResponse.setImageResource(R.drawable.ic_event_response)

    var colorStateList = ThemeColors.forView(textResponse).colorFor("post_detail")
    when (event.rsvpStatus) {
        RsvpStatus.going -> {
            colorStateList = ThemeColors.forView(textResponse).colorFor("post_tint")
            textResponse.text = textResponse.context.getString(R.string.going_button)
            iconResponse.setImageResource(R.drawable.ic_event_going)
        }
        RsvpStatus.not_going -> {
            colorStateList = ThemeColors.forView(textResponse).colorFor("post_tint")
            textResponse.text = textResponse.context.getString(R.string.not_going_button)
            iconResponse.setImageResource(R.drawable.ic_event_not_going)
        }
        RsvpStatus.interested -> {
            colorStateList = ThemeColors.forView(textResponse).colorFor("post_tint")
            textResponse.text = textResponse.context.getString(R.string.interested_button)
            iconResponse.setImageResource(R.drawable.ic_event_interested)
        }
        else -> {}
    }
    iconResponse.setColorFilter(colorStateList)
}

/**
 * Views are filled by index from event.buttons. Views past the event's button count are cleared
 * and hidden, and event buttons beyond the number of views are not shown.
 */
fun bindEventButtons(event: Event, eventButtons: List<TextView>) {
    for (i in eventButtons.indices) {
        if (i < event.buttons.size) {
            eventButtons[i].text = event.buttons[i].label
            eventButtons[i].visibility = android.view.View.VISIBLE
        } else {
            eventButtons[i].text = ""
            eventButtons[i].visibility = android.view.View.GONE
        }
    }
}

/**
 * LeadingMarginSpan.Standard(indent, 0) indents only the first line by indent pixels, and wrapped
 * lines start at the margin.
 */
fun indentText(text: String, indent: Int): SpannableString {
    val spannableString = SpannableString(text)
    spannableString.setSpan(LeadingMarginSpan.Standard(indent, 0), 0, spannableString.length, 0)
    return spannableString
}
