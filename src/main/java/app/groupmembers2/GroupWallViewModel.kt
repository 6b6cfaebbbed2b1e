/*
 * Posts a GroupWall widget for a given group into state. The listener implements GroupWallListener
 * with no overrides, so the widget gets the interface's default callbacks.
 */
package app.groupmembers2

import androidx.lifecycle.MutableLiveData
import tn.WallWidget
import tr.GroupWallListener
import tr.GroupWallWidgetVM
import uk.co.valroro.disciple.core.kernel.model.entity.Group

class GroupWallViewModel {

    val state = MutableLiveData<WallWidget>()
    private val listener: GroupWallListener = object : GroupWallListener {}

    fun showGroup(group: Group) {
        state.postValue(
            WallWidget.GroupWall(
                GroupWallWidgetVM(
                    listener = listener,
                    group = group
                )
            )
        )
    }

}
