package kotlinx.android.synthetic.main.widget_author

import android.view.View
import android.widget.TextView
import uk.co.valroro.lippert.R

/** The views of layout widget_author that the code reaches by name. */
val View.post_fan_name: TextView get() = findViewById(R.id.post_fan_name)
val View.title: TextView get() = findViewById(R.id.title)
val View.date: TextView get() = findViewById(R.id.date)
val View.guideHalf: View get() = findViewById(R.id.guideHalf)
val View.anonymousLbl: TextView get() = findViewById(R.id.anonymousLbl)
