package badges

import android.widget.TextView
import uk.co.valroro.disciple.core.kernel.model.value.Badge

/** A member's badges after their name, in the order given. */
object BadgeRenderer {
    fun addBadges(view: TextView, badges: List<Badge>, size: Float, padding: Float) {
        val names = badges.mapNotNull { it.name }
        if (names.isNotEmpty()) view.text = "${view.text} · ${names.joinToString(" · ")}"
    }
}
