package kotlinx.android.synthetic.main.item_profile_badge.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import uk.co.valroro.lippert.R

/** The views of layout item_profile_badge that the code reaches by name. */
val View.badge: TextView get() = findViewById(R.id.badge)
val View.badgeIcon: ImageView get() = findViewById(R.id.badgeIcon)
