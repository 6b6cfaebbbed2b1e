package app.widget

import android.view.ViewGroup
import android.view.LayoutInflater
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

object ImageHelper {
    fun setImage(view: ImageView, drawable: Drawable?) = view.setImageDrawable(drawable)

    fun setDrawable(view: ImageView, drawable: Drawable?) = setImage(view, drawable)

    /** Sets the typeface style (bold, italic) of the text. */
    fun setStyle(view: TextView, style: Int) = view.setTypeface(view.typeface, style)
}

object TextViewStyler {
    /** Keeps the text on one line, or lets it wrap. */
    fun setFlag(view: TextView, singleLine: Boolean) = view.setSingleLine(singleLine)

    fun applyTextColor(view: TextView, color: Int) = view.setTextColor(color)

    fun setLinkColor(view: TextView, color: Int) = view.setLinkTextColor(color)

    fun applyBackground(view: View, color: Int) = view.setBackgroundColor(color)

    /** Lets the text wrap over several lines, or keeps it on one. */
    fun setMultiLine(view: TextView, multiLine: Boolean) = view.setSingleLine(!multiLine)

    /** A button that can be pressed, or one shown faded that cannot. */
    fun setActive(view: TextView, active: Boolean) {
        view.isEnabled = active
        view.alpha = if (active) 1f else INACTIVE_ALPHA
    }

    /** The comment composer's name for [setActive]. */
    fun setEnabled(view: TextView, enabled: Boolean) = setActive(view, enabled)

    private const val INACTIVE_ALPHA = 0.5f
}

object ViewClickBinder {
    fun onFocusChanged(view: View, listener: (View, Boolean) -> Unit) = view.setOnFocusChangeListener(listener)

    fun bind(view: View, onClick: (View) -> Unit) = view.setOnClickListener(onClick)

    /** The GIF list's name: a tap runs [action]. */
    fun bindClick(view: View, action: () -> Unit) = view.setOnClickListener { action() }
}

/** Runs [action] on each tap of the view. */
fun View.click(action: () -> Unit) = setOnClickListener { action() }

/** Runs [action] on each tap of [view]. */
fun bind(view: View, action: () -> Unit) = view.click(action)

/** A view of [layout] for this group, not yet added to it. */
fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)
