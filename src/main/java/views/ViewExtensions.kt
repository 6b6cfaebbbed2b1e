package views

import android.graphics.drawable.Drawable
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** Hidden (gone) when [hide] holds, else shown. */
fun android.view.View.hideIf(hide: Boolean) {
    visibility = if (hide) android.view.View.GONE else android.view.View.VISIBLE
}

/** A tap runs [action]. */
fun android.view.View.bindClick(action: () -> Unit) = setOnClickListener { action() }

/** A view of [layout], made for this group but not added to it. */
fun android.view.ViewGroup.inflate(layout: Int): android.view.View = android.view.LayoutInflater.from(context).inflate(layout, this, false)

/** [listener] hears when the view takes or loses the focus. */
fun android.view.View.bindFocusChange(listener: (android.view.View, Boolean) -> Unit) = setOnFocusChangeListener(listener)

/** Shows [icon] on the button. */
fun FloatingActionButton.setIconDrawable(icon: Drawable?) = setImageDrawable(icon)
