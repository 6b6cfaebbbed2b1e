package uk.co.valroro.disciple.core.repository.video.model.entity

/** Where a video plays. */
class UrlVideo(val id: Long = 0, val url: String = "")
