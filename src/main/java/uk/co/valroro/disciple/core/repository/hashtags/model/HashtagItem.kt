package uk.co.valroro.disciple.core.repository.hashtags.model

/** A hashtag, and how many posts carry it. */
data class HashtagItem(val text: String, val count: Int = 0, @com.google.gson.annotations.SerializedName("thumbnail_url") val thumbnailUrl: String? = null)
