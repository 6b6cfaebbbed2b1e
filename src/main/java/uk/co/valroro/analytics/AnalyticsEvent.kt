package uk.co.valroro.analytics

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Something that the member did, with when it happened and what it concerned. */
@Parcelize
data class AnalyticsEvent(
    val id: String,
    val name: String,
    val timestamp: Long,
    val properties: Map<String, String> = emptyMap()
) : Parcelable
