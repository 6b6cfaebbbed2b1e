/*
 * A sealed set of wall list rows. Each subclass wraps one view model and passes it to the base
 * constructor, so getItem and getViewModel hand the same object to the list. Because the class is
 * sealed, a `when` over its subtypes can cover them all. AuthorItem and CustomFieldsItem also
 * forward their bind and avatar calls to the view models they wrap.
 */
package tn

import app.comment.view.WallWidgetVM
import app.recycler.HasViewModel
import app.viewmodel.Identifiable
import sr.GroupHeaderWidgetVM
import tr.GroupWallWidgetVM
import qr.GroupListWidgetVM
import media.PickResult
import memberscard.MembersCardViewModel
import profile.badges.AuthorWidgetViewModel
import profile.badges.CustomFieldsWidgetViewModel
import profile.badges.ProfileBadgesViewModel
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import wall.digest.WallDigestViewModel
import wall.invite.WallInviteViewModel

/** A row of a wall's list, with the view model that its view binds: a post, one of the wall's cards, or a profile's part. */
sealed class WallWidget(private val item: Identifiable) : HasViewModel {
    /**
     * Returns the same object as getViewModel: the view model that the subclass passed in.
     */
    fun getItem(): Identifiable = item

    /**
     * Fulfils HasViewModel, so the list can reach each row's view model without knowing its
     * subtype.
     */
    override fun getViewModel(): Identifiable = item

    /**
     * Each subclass exposes its view model under its own name as well as through getItem.
     */
    class Post(val post: WallWidgetVM) : WallWidget(post)

    class EmailDigest(val digest: WallDigestViewModel) : WallWidget(digest)

    class InviteWall(val invite: WallInviteViewModel) : WallWidget(invite)

    class GroupHeader(val header: GroupHeaderWidgetVM) : WallWidget(header)

    class NewMembers(val members: MembersCardViewModel) : WallWidget(members)

    class GroupWall(val group: GroupWallWidgetVM) : WallWidget(group)

    class GroupList(val groups: GroupListWidgetVM) : WallWidget(groups)

    /** A profile's header. */
    class AuthorItem(val author: AuthorWidgetViewModel) : WallWidget(author) {
        /**
         * Passes the account and the messaging flag straight to the wrapped view model.
         */
        fun bind(account: Account, messagingEnabled: Boolean) = author.bind(account, messagingEnabled)

        /**
         * An overload that passes a Friend instead of an Account to the same view model.
         */
        fun bind(friend: Friend, messagingEnabled: Boolean) = author.bind(friend, messagingEnabled)

        /**
         * Hands the picked media result to the view model unchanged.
         */
        fun setAvatar(picked: PickResult) = author.setAvatar(picked)
    }

    class BadgesItem(val badges: ProfileBadgesViewModel) : WallWidget(badges)

    /** A profile's fields. */
    class CustomFieldsItem(val fields: CustomFieldsWidgetViewModel) : WallWidget(fields) {
        /**
         * Forwards the three collections unchanged to the fields view model.
         */
        fun bind(customUserFields: List<CustomUserField>, customValues: List<CustomValue>, urlIcons: Map<String, String>) =
            fields.bind(customUserFields, customValues, urlIcons)
    }
}
