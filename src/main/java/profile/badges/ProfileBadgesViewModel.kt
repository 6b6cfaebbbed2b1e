package profile.badges

import androidx.lifecycle.MutableLiveData
import model.Identifiable
import uk.co.valroro.disciple.core.kernel.model.value.Badge

/**
 * Without an explicit id, every instance shares the same id.
 */
class ProfileBadgesViewModel(private val controller: ProfileBadgesListener, override val id: String = "CUSTOM_USER_FIELDS_WIDGET") : Identifiable {
    val badges = MutableLiveData<List<ImageCallbacks>>()

    fun updateBadges(badges: List<Badge>) {
        // A null badge name becomes an empty string, which the view hides. svgUrl and description
        // are passed through unchanged.
        this.badges.m(badges.map {
            ImageCallbacks(
                    name = it.name.orEmpty(),
                    svgUrl = it.svgUrl,
                    description = it.description
            )
        })
    }

    fun onBadgeClicked(badge: ImageCallbacks) {
        controller.onBadgeClicked(this, badge)
    }
}
