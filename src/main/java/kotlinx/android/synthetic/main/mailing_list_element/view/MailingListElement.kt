package kotlinx.android.synthetic.main.mailing_list_element.view

import android.view.View
import android.widget.CheckBox
import uk.co.valroro.lippert.R

/** The views of layout mailing_list_element that the code reaches by name. */
val View.element: CheckBox get() = findViewById(R.id.element)
