/*
 * Supplies the group header widget and relays its refresh requests. showHeader posts a new widget
 * built with the member count, and that widget's refresh callback emits on refreshSubject, which
 * reaches only subscribers present at that moment.
 */
package app.groupmembers2

import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import sr.GroupHeaderListener
import sr.GroupHeaderWidgetVM
import tn.WallWidget

class GroupHeaderViewModel {

    val state = MutableLiveData<WallWidget>()
    val refreshSubject = PublishSubject.create<Unit>()
    private val listener = object : GroupHeaderListener {
        override fun onRefresh(groupHeaderWallWidgetVM: GroupHeaderWidgetVM) {
            refreshSubject.onNext(Unit)
        }
    }

    fun showHeader(followers: Int) {
        state.postValue(
            WallWidget.GroupHeader(
                GroupHeaderWidgetVM(
                    listener = listener,
                    initialMemberCount = followers
                )
            )
        )
    }
}
