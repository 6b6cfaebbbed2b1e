package badges

import androidx.annotation.IdRes
import androidx.annotation.XmlRes
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView

object BadgeUtils {
    /** The badge of the bar's item, set up as the badge resource [xml] describes. */
    fun createBadgeDrawable(view: BottomNavigationView, @IdRes itemId: Int, @XmlRes xml: Int): BadgeDrawable {
        val template = BadgeDrawable.createFromResource(view.context, xml)
        return view.getOrCreateBadge(itemId).apply {
            maxCharacterCount = template.maxCharacterCount
            badgeGravity = template.badgeGravity
        }
    }
}
