/*
 * The kinds of value a custom profile field holds, read by Gson from the backend's lowercase
 * names.
 */
package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.annotations.SerializedName

/** What a custom profile field holds. */
enum class ValueType {
    @SerializedName("short") SHORT,
    @SerializedName("long") LONG,
    @SerializedName("number") NUMBER,
    @SerializedName("multiple") MULTIPLE,
    @SerializedName("url") URL,
    /**
     * CustomValue stores DATE values as yyyy-MM-dd and formats them in the locale's short form.
     */
    @SerializedName("date") DATE
}
