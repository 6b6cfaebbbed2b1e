package kotlinx.android.synthetic.main.fragment_groups

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import uk.co.valroro.lippert.R

/** The views of layout fragment_groups that the code reaches by name, while the fragment has its view. */
val Fragment.groups_background: ImageView get() = requireView().findViewById(R.id.groups_background)
val Fragment.groups_background_overlay: View get() = requireView().findViewById(R.id.groups_background_overlay)
