package kotlinx.android.synthetic.main.widget_badges_section.view

import android.view.View
import android.widget.ImageView
import profile.badges.BadgesFlowLayout
import uk.co.valroro.lippert.R

/** The views of layout widget_badges_section that the code reaches by name. */
val View.badges_flow_layout: BadgesFlowLayout get() = findViewById(R.id.badges_flow_layout)
val View.arrowDown: ImageView get() = findViewById(R.id.arrowDown)
