/*
 * Binds the two buttons of the notifications prompt row to the callbacks it is given.
 */
package app.notifications

import android.view.View
import app.widget.click
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.repository.activities.model.NotificationActivity
import uk.co.valroro.lippert.R

class NotificationPromptHolder(
    val root: View,
    val notNowClicked: () -> (Unit),
    val openSettingsClicked: () -> (Unit)
) : BaseEndlessListViewHolder2<NotificationActivity, Void>(root) {

    val btnNotNow: View by lazy { root.findViewById<View>(R.id.btn_not_now) }
    val btnOpenSettings: View by lazy { root.findViewById<View>(R.id.btn_turn_on) }

    /**
     * Using the lazy fields here resolves both views at construction, so the layout has to contain
     * btn_not_now and btn_turn_on.
     */
    init {
        btnNotNow.click {
            notNowClicked()
        }
        btnOpenSettings.click {
            openSettingsClicked()
        }
    }
}
