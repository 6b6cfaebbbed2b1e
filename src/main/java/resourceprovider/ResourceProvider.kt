package resourceprovider

import android.app.Application

/** The app's texts, read where no screen is at hand. */
class ResourceProvider(private val application: Application) {
    /** [count] in the words of [plurals]; none at all in those of [zero]. */
    fun quantityText(plurals: Int, count: Int, zero: Int): String =
        if (count == 0) application.getString(zero) else application.resources.getQuantityString(plurals, count, count)
}
