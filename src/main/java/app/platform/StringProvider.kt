package app.platform

import android.app.Application
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import javax.inject.Inject

/** The app's texts, for the code that has no Context at hand. */
class StringProvider @Inject constructor(private val application: Application) {
    fun getString(@StringRes id: Int): String = application.getString(id)

    /** [count] in its plural's form, the count put in. */
    fun getQuantityString(@PluralsRes id: Int, count: Int): String = application.resources.getQuantityString(id, count, count)

    /** [count] in its plural's form; [zero] when there are none. */
    fun pluralText(@PluralsRes id: Int, count: Int, @StringRes zero: Int): String = if (count > 0) getQuantityString(id, count) else getString(zero)
}
