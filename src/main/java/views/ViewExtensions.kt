package views

import android.graphics.drawable.Drawable
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** Hidden (gone) when [hide] holds, else shown. */
fun android.view.View.hideIf(hide: Boolean) {
    visibility = if (hide) android.view.View.GONE else android.view.View.VISIBLE
}

/** Shows [icon] on the button. */
fun FloatingActionButton.setIconDrawable(icon: Drawable?) = setImageDrawable(icon)
