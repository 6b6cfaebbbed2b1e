package actionbar

import android.content.Context
import oh.FollowAction
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.lippert.R

/** What a screen shows in the top bar: its title or the logo, and the icon at its left. */
open class ActionBarConfig(
    var title: CharSequence? = null,
    @set:JvmName("leftIconModeOf")
    var leftIconMode: LeftIconMode = LeftIconMode.NONE,
    @set:JvmName("imageModeOf")
    var imageMode: ImageMode = ImageMode.TITLE,
    /** The button at the bar's right, by its view id (R.id.post_button, R.id.profile_save_button, R.id.edit_profile_button), or none. */
    val rightButton: Int? = null,
    /** Whether the screen shows the bar at all. */
    var visible: Boolean = true
) {
    /** A bar without its title ([visible] false), as a full-screen player shows it. */
    fun setTitleVisible(visible: Boolean) {
        if (!visible) title = ""
    }

    fun isVisible() = visible

    fun isActionBarVisible() = isVisible()

    fun setLeftIconMode(mode: LeftIconMode) {
        leftIconMode = mode
    }

    fun setImageMode(mode: ImageMode) {
        imageMode = mode
    }

    /** The same bar with another title. */
    fun withTitle(title: CharSequence?) = (if (this is FollowState) FollowState(hashtag, action) else ActionBarConfig(rightButton = rightButton))
        .also { it.title = title; it.leftIconMode = leftIconMode; it.imageMode = imageMode; it.visible = visible }

    /** A hashtag's wall: its tag as the title, and whether the member may follow it or stop following it. */
    class FollowState(val hashtag: String, val action: FollowAction.Action = FollowAction.Action.NONE) : ActionBarConfig(hashtag, LeftIconMode.BACK)

    /** A group's wall: its name, and whether the member may follow or mute it. */
    class GroupConfig(name: String?, val canFollow: Boolean, mode: LeftIconMode, val canMute: Boolean) : ActionBarConfig(name, mode)

    /** A member's wall, under their display name; the member's own offers to edit it. */
    class DisplayNameConfig(displayName: String, ownProfile: Boolean = false) :
        ActionBarConfig(displayName, LeftIconMode.BACK, rightButton = if (ownProfile) R.id.edit_profile_button else null)

    /** A wall whose notifications the member muted, or turned on again. */
    class MutedConfig(context: Context, val muted: Boolean) : ActionBarConfig(leftIconMode = LeftIconMode.BACK)

    /** The members directory, with a back icon. */
    class Primary(context: Context) : ActionBarConfig(context.getString(R.string.members_directory), LeftIconMode.BACK)

    /** The directory's filters, with a back icon. */
    class Secondary(context: Context) : ActionBarConfig(context.getString(R.string.filters_title), LeftIconMode.BACK)

    /** A list under its section's title, with a back icon. */
    class ProfileConfigEntry(context: Context, title: String?) : ActionBarConfig(title, LeftIconMode.BACK)

    companion object {
        /** The bar as a wall first shows it, before its group is known. */
        fun initial(visible: Boolean) = ActionBarConfig(visible = visible)

        /** The bar as it stands, with a back icon or none. */
        /** The in-app web view's bar: a back icon, and the page's title. */
        val WEBVIEW get() = ActionBarConfig(leftIconMode = LeftIconMode.BACK)

        /** A screen under [title], with a way back ([close]) or none. */
        fun create(title: CharSequence, close: Boolean) = ActionBarConfig(title, if (close) LeftIconMode.BACK else LeftIconMode.NONE)

        fun create(back: Boolean = false) = ActionBarConfig(leftIconMode = if (back) LeftIconMode.BACK else LeftIconMode.NONE)

        /** As [create], under the community's logo, or the app's name where there is none. */
        fun create(context: Context?, back: Boolean = false) =
            ActionBarConfig(context?.getString(R.string.app_name), if (back) LeftIconMode.BACK else LeftIconMode.NONE, ImageMode.TRY_IMAGE_FIRST)

        /** As [create] with a context, under the names that the media screens call it by. */
        fun from(context: Context?) = create(context)

        fun fromContext(context: Context?) = create(context)

        fun titled(title: CharSequence) = ActionBarConfig(title)

        fun forTitle(title: CharSequence) = titled(title)

        /** The archive's bar with [leftIconMode]; none at all for [ActionBarStyle.NONE]. */
        fun create(leftIconMode: LeftIconMode, style: ActionBarStyle) = ActionBarConfig("", leftIconMode = leftIconMode, visible = style != ActionBarStyle.NONE)

        /** A bar with no title and no icon. */
        fun empty() = ActionBarConfig()

        /** The search's screens' bar: theirs is the search field. */
        val Empty: ActionBarConfig get() = empty()

        /** The groups dashboard: the community's logo, with a way back. */
        fun groupsDashboard() = ActionBarConfig(leftIconMode = LeftIconMode.BACK, imageMode = ImageMode.TRY_IMAGE_FIRST)

        /** The activity's own title, with a way back. */
        fun fromActivity(activity: android.app.Activity) = ActionBarConfig(activity.title, LeftIconMode.BACK)

        fun withTitle(title: CharSequence?) = ActionBarConfig(title)

        /** A back icon, the title, and the button that sends a new post. */
        fun withPostButton(title: CharSequence) = ActionBarConfig(title, LeftIconMode.BACK, rightButton = R.id.post_button)

        /** A back icon, the title, and the button that saves an edit. */
        fun withSaveButton(title: CharSequence) = ActionBarConfig(title, LeftIconMode.BACK, rightButton = R.id.profile_save_button)

        /** The register screen in log-in mode: back leads to signing up. */
        fun login() = ActionBarConfig(leftIconMode = LeftIconMode.BACK)

        /** The register screen in sign-up mode. */
        fun signUp() = ActionBarConfig(leftIconMode = LeftIconMode.NONE)
    }
}
