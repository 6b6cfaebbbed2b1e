package avatars

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import avatar.AvatarListener
import images.ImageLoader
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi

/** What an avatar shows: the member's picture, a badge (text or image) and the verified mark. */
class AvatarData(
    private val userId: String,
    private val image: ImageFromApi?,
    private val badgeText: String?,
    private val badgeImageUrl: String?,
    private val verified: Boolean,
    private val imageType: ImageLoader.ContentKind
) {
    fun imageId() = userId
    fun image() = image
    fun badgeText() = badgeText
    fun badgeImageUrl() = badgeImageUrl
    fun isVerified() = verified
    fun imageType() = imageType
}

/** A member's avatar; a tap on it goes to the listener. */
class AvatarViewModel(private val listener: AvatarListener) {
    private val data = MutableLiveData<AvatarData>()

    fun avatarData(): LiveData<AvatarData> = data

    fun userId(): String? = data.value?.imageId()

    fun setUser(
        userId: String,
        image: ImageFromApi?,
        badgeText: String?,
        badgeImageUrl: String?,
        verified: Boolean,
        imageType: ImageLoader.ContentKind = ImageLoader.ContentKind.AVATAR
    ) {
        data.value = AvatarData(userId, image, badgeText, badgeImageUrl, verified, imageType)
    }

    fun onAvatarClicked() = listener.onAvatarClicked(this)
}
