/*
 * Shows notification activities in an endless list, with one holder for activity rows and one for
 * the notifications prompt. Each holder gets the callbacks passed in here, so their clicks reach
 * the caller. The prompt lives in the base adapter's headers list, and each change to it is
 * followed by updateItems with the current items so the list is rebuilt.
 */
package app.notifications

import android.view.View
import endless.BaseEndlessAdapter
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.repository.activities.model.NotificationActivity
import uk.co.valroro.lippert.R

class NotificationAdapter(
    val onClick: (NotificationActivity, Int) -> Unit,
    val notNowClicked: () -> (Unit),
    val openSettingsClicked: () -> (Unit)
) : BaseEndlessAdapter<NotificationActivity>(
        itemRes = R.layout.item_notification_activity
) {

    override fun createNotificationHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<NotificationActivity, Void> {
        return NotificationViewHolder(
                view,
                onClick = onClick
        )
    }

    override fun createPromptHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<NotificationActivity, Void> {
        return NotificationPromptHolder(
                view,
                notNowClicked = notNowClicked,
                openSettingsClicked = openSettingsClicked
        )
    }

    fun removeHeader() {
        headers.clear()
        updateItems(items)
    }

    fun addHeader() {
        // Clearing first means repeated calls keep a single prompt header instead of stacking
        // copies.
        headers.clear()
        headers.add(R.layout.header_nc_prompt)
        updateItems(items)
    }

    fun setHeaderVisible(visible: Boolean) {
        if (visible) addHeader() else removeHeader()
    }
}
