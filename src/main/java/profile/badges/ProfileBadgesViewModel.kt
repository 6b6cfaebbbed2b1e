/*
 * Maps domain Badge values to BadgeViewItem entries and publishes them through LiveData for the
 * view. Badge clicks are passed to the BadgesListener together with this model.
 */
package profile.badges

import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable
import uk.co.valroro.disciple.core.kernel.model.value.Badge

class ProfileBadgesViewModel(private val controller: BadgesListener, override val id: String = "CUSTOM_USER_FIELDS_WIDGET") : Identifiable {
    val badges = MutableLiveData<List<BadgeViewItem>>()

    fun updateBadges(badges: List<Badge>) {
        // postValue accepts calls from any thread, and observers receive the list on the main
        // thread. A null name becomes an empty string, and the view then hides it as blank.
        this.badges.postValue(badges.map {
            BadgeViewItem(
                    name = it.name.orEmpty(),
                    svgUrl = it.svgUrl,
                    description = it.description
            )
        })
    }

    fun onBadgeClicked(badge: BadgeViewItem) {
        controller.onBadgeClicked(this, badge)
    }
}
