/*
 * Draws a profile header built entirely in code: a 96dp picture, the display name, an @username
 * and a flow of action buttons. bind first unbinds, then hangs one shared observer on eight
 * LiveData fields of the model. Any change reruns show, which rewrites every text and rebuilds all
 * buttons. Which buttons appear depends on the relationship, the messaging flag, the pending
 * request and the following state, and each one forwards to the model's listener.
 */
package profile.badges

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.dialogs.DialogHelper
import app.mvvm.Bindable
import com.bumptech.glide.Glide
import friendrequests.FriendRequest
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.lippert.R

/**
 * A profile's header: the picture (a tap on the member's own asks for a new one), the names, and
 * the actions on another member that where they stand allows.
 */
class AuthorWidgetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), Bindable<AuthorWidgetViewModel> {
    override var vm: AuthorWidgetViewModel? = null

    private val avatar = ImageView(context)
    private val name = TextView(context).apply { setTextAppearance(android.R.style.TextAppearance_Large) }
    private val username = TextView(context)
    private val actions = BadgesFlowLayout(context)
    /**
     * One observer is shared by all observed fields so that unbind can remove it from each of
     * them.
     */
    private val update = Observer<Any?> { show() }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Turns 96dp into pixels; at density 2.0 the picture is 192 px square.
        val size = (96 * resources.displayMetrics.density).toInt()
        addView(avatar, LayoutParams(size, size))
        addView(name)
        addView(username)
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The model is read at tap time, so a tap while unbound does nothing.
        avatar.setOnClickListener { vm?.let { it.listener.onAuthorClicked(it) } }
    }

    override fun bind(owner: LifecycleOwner, vm: AuthorWidgetViewModel) {
        // Drops a previous model's observers first, so an old model can no longer redraw this
        // view.
        unbind()
        this.vm = vm
        parts(vm).forEach { it.observe(owner, update) }
    }

    override fun unbind() {
        vm?.let { parts(it).forEach { data -> data.removeObserver(update) } }
        vm = null
    }

    /** What the header shows, each redrawing it when it changes. */
    private fun parts(vm: AuthorWidgetViewModel) =
        listOf(vm.displayName, vm.username, vm.avatarUrl, vm.pickedAvatar, vm.relationship, vm.messagingEnabled, vm.following, vm.request)

    private fun show() {
        // Observers fire per field as each gets a value, so show can run with some fields still
        // null.
        val vm = vm ?: return
        name.text = vm.displayName.value
        // An empty or missing username shows no text; "ann" shows "@ann".
        username.text = vm.username.value?.takeIf { it.isNotEmpty() }?.let { "@$it" }
        // A freshly picked picture wins over the loaded address.
        Glide.with(this).load(vm.pickedAvatar.value ?: vm.avatarUrl.value).placeholder(R.drawable.avatar_placeholder_post).into(avatar)
        // All buttons are rebuilt on each redraw, so repeated redraws never stack duplicates.
        actions.removeAllViews()
        val listener = vm.listener
        // every profile lists its member's followers and followings
        action(R.string.followers) { listener.onFollowersClicked(vm) }
        action(R.string.following) { listener.onFollowingClicked(vm) }
        // With no relationship known, or on the member's own profile, only the two list buttons
        // show.
        val relationship = vm.relationship.value ?: return
        if (relationship == Relationship.SELF) return
        // A null messaging flag counts as off.
        val messaging = vm.messagingEnabled.value == true
        if (relationship == Relationship.FRIEND) {
            if (messaging) action(R.string.profile_message) { listener.onOpenConversation(vm) }
            action(R.string.profile_unfriend) { listener.onUnfriend(vm) }
        } else when (vm.request.value) {
            "received" -> {
                action(R.string.profile_accept_request) { listener.onAcceptRequest(vm) }
                action(R.string.profile_ignore_request) { listener.onIgnoreRequest(vm) }
            }
            "sent" -> action(R.string.profile_cancel_request) { listener.onCancelRequest(vm) }
            else -> if (messaging) action(R.string.profile_send_request) { listener.onMessageAuthor(vm) }
        }
        // A null following value counts as not following.
        if (vm.following.value == true) action(R.string.profile_unfollow) { listener.onUnfollow(vm) }
        else action(R.string.profile_follow) { listener.onFollowUser(vm) }
        action(R.string.profile_block) { listener.onBlockUser(vm) }
        action(R.string.profile_report) {
            // The report dialog needs an Activity; from any other context the button does nothing.
            val activity = context as? Activity ?: return@action
            // The dialog's reason and block choice are sent with the member's id.
            DialogHelper.showReportDialog(activity, context.getString(R.string.profile_report), context.getString(R.string.profile_report_message), "") { reason, block ->
                listener.onReportUser(FriendRequest(vm.id, reason, block))
            }
        }
    }

    private fun action(text: Int, onClick: () -> Unit) {
        actions.addView(Button(context).apply {
            setText(text)
            setOnClickListener { onClick() }
        })
    }
}
