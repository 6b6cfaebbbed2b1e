package drawables

import android.graphics.drawable.Drawable

/** Makes a background, a new drawable each time. */
interface BackgroundDrawableFactory {
    fun createBackground(): Drawable
}
