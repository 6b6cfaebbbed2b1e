package views

import android.graphics.drawable.Drawable
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** Shows [icon] on the button. */
fun FloatingActionButton.setIconDrawable(icon: Drawable?) = setImageDrawable(icon)
