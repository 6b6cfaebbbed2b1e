package uk.co.valroro.disciple.core.kernel.model.entity

import android.os.Parcelable
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.parcelize.Parcelize
import uk.co.valroro.disciple.core.kernel.model.value.ValueType

/** The member's value of a custom profile field, as the backend keeps it (dates as yyyy-MM-dd). */
@Parcelize
class CustomValue(var storedValue: String?, val fieldId: Long? = null) : Parcelable {

    fun getDate(): Date? = storedValue?.let {
        try {
            STORED_DATE.parse(it)
        } catch (e: ParseException) {
            null
        }
    }

    fun setDate(date: Date) {
        storedValue = STORED_DATE.format(date)
    }

    /** The value as a form shows it: dates in the locale's short form. */
    fun formatted(type: ValueType?): String? =
        if (type == ValueType.DATE) getDate()?.let { DateFormat.getDateInstance(DateFormat.SHORT).format(it) } else storedValue

    companion object {
        /** Values by their field's id, as the backend sends them. */
        fun fromMap(values: Map<String, String>?) = ArrayList(values.orEmpty().map { CustomValue(it.value, it.key.toLongOrNull()) })


        private val STORED_DATE = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    }
}
