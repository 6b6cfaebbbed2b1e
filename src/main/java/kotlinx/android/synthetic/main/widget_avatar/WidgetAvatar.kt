/*
 * Extension getters for the views of layout widget_avatar. Each access runs findViewById on the
 * receiver anew, so the receiver must be that layout's view or contain it.
 */
package kotlinx.android.synthetic.main.widget_avatar

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import uk.co.valroro.lippert.R

/** The views of layout widget_avatar that the code reaches by name. */
val View.verified_content_image: ImageView get() = findViewById(R.id.verified_content_image)
val View.badge_container: View get() = findViewById(R.id.badge_container)
val View.badgeImage: ImageView get() = findViewById(R.id.badgeImage)
val View.profile_badge_text: TextView get() = findViewById(R.id.profile_badge_text)
val View.verified_mark: ImageView get() = findViewById(R.id.verified_mark)
