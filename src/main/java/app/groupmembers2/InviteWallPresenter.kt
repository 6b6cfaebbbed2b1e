/*
 * Offers an invite widget on activity-feed groups when enabled; tapping invite emits true on
 * dismissRelay for subscribers to act on.
 */
package app.groupmembers2

import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import wall.invite.WallInviteListener
import wall.invite.WallInviteViewModel
import tn.WallWidget

class InviteWallPresenter(val enabled: Boolean) {

    val widgetState = MutableLiveData<WallWidget>()
    val dismissRelay = PublishSubject.create<Boolean>()
    val inviteListener = object : WallInviteListener {
        override fun onInviteClicked(inviteWallWidgetVM: WallInviteViewModel) {
            dismissRelay.onNext(true)
        }
    }

    fun maybeShowInviteWall(group: Group?) {
        // Otherwise nothing is posted, so widgetState keeps any earlier value.
        if (enabled && group != null && group.isActivityFeed)
            widgetState.postValue(WallWidget.InviteWall(WallInviteViewModel(listener = inviteListener)))
    }
}
