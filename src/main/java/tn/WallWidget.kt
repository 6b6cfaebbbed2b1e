package tn

import app.comment.view.WallWidgetVM
import app.recycler.HasViewModel
import app.viewmodel.Identifiable
import sr.GroupHeaderWidgetVM
import tr.GroupWallWidgetVM
import qr.GroupListWidgetVM
import memberscard.MembersCardViewModel
import wall.digest.WallDigestViewModel
import wall.invite.WallInviteViewModel

/** A row of a wall's list, with the view model that its view binds: a post, or one of the wall's cards. */
sealed class WallWidget(private val item: Identifiable) : HasViewModel {
    fun getItem(): Identifiable = item

    override fun getViewModel(): Identifiable = item

    class Post(val post: WallWidgetVM) : WallWidget(post)

    class EmailDigest(val digest: WallDigestViewModel) : WallWidget(digest)

    class InviteWall(val invite: WallInviteViewModel) : WallWidget(invite)

    class GroupHeader(val header: GroupHeaderWidgetVM) : WallWidget(header)

    class NewMembers(val members: MembersCardViewModel) : WallWidget(members)

    class GroupWall(val group: GroupWallWidgetVM) : WallWidget(group)

    class GroupList(val groups: GroupListWidgetVM) : WallWidget(groups)
}
