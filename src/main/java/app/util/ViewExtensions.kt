package app.util

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity

/** The activity whose fragment manager holds the view's screen, if any. */
fun View.findFragmentManager(): FragmentActivity? = ViewUtils.findActivity(context)

/** The image drawn in [color] alone. */
fun setTint(view: ImageView, color: Int) = view.setColorFilter(color, PorterDuff.Mode.SRC_IN)
