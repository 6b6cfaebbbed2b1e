package profile.badges

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable
import friendrequests.FriendRequest
import media.PickResult
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.Relationship

/** Hears a profile's header: its picture, and the actions on the member that it offers. */
interface AuthorWidgetListener {
    fun onAuthorClicked(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onSendMessageClicked(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onViewProfileClicked(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onAcceptRequest(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onIgnoreRequest(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onSendRequest(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onCancelRequest(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onUnfriend(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onFollowUser(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onUnfollow(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onBlockUser(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onReportUser(request: FriendRequest) {}
    fun onOpenConversation(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onMessageAuthor(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onCallAuthor(authorWidgetVM: AuthorWidgetViewModel) {}
    /** The member's followers, or the members whom they follow. */
    fun onFollowersClicked(authorWidgetVM: AuthorWidgetViewModel) {}
    fun onFollowingClicked(authorWidgetVM: AuthorWidgetViewModel) {}
}

/**
 * A profile's header: the member's picture, names and where they stand to the signed-in member,
 * with the actions that this allows. The member's own profile offers a new picture instead.
 */
class AuthorWidgetViewModel(override val id: String, val listener: AuthorWidgetListener) : Identifiable {
    val displayName = MutableLiveData<String>()
    val username = MutableLiveData<String>()
    val avatarUrl = MutableLiveData<String?>()
    /** A picture just picked, shown until the account is loaded again. */
    val pickedAvatar = MutableLiveData<Uri?>()
    /** Null on the member's own profile. */
    val relationship = MutableLiveData<Relationship?>()
    val messagingEnabled = MutableLiveData<Boolean>()
    val following = MutableLiveData(false)
    /** A message request between them that waits: "received" or "sent". */
    val request = MutableLiveData<String?>()
    val isOwnProfile = MutableLiveData<Boolean>()

    fun bind(account: Account, messagingEnabled: Boolean) {
        show(account.displayName.orEmpty(), account.username.orEmpty(), account.avatar?.bestByRatioAndSpec(0, 0)?.baseUrl, null, messagingEnabled)
        isOwnProfile.value = true
    }

    fun bind(friend: Friend, messagingEnabled: Boolean) {
        following.value = friend.following
        request.value = friend.friendRequest
        show(friend.displayName, friend.username, friend.avatar, friend.relationship ?: Relationship.NO_RELATION, messagingEnabled)
        isOwnProfile.value = friend.relationship == Relationship.SELF
    }

    private fun show(name: String, username: String, avatar: String?, relationship: Relationship?, messaging: Boolean) {
        displayName.value = name
        this.username.value = username
        avatarUrl.value = avatar
        pickedAvatar.value = null
        this.relationship.value = relationship
        messagingEnabled.value = messaging
    }

    fun setAvatar(picked: PickResult) {
        pickedAvatar.value = picked.uri
    }
}
