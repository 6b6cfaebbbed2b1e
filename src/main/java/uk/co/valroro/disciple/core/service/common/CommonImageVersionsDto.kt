package uk.co.valroro.disciple.core.service.common

/** An image as the backend sends it: its id and its sizes by name ("original", "1024", ...). */
class CommonImageVersionsDto(val id: Long = 0, val versions: Map<String, ImageVersionDto>? = null) {
    class ImageVersionDto(val url: String = "", val width: Int? = null, val height: Int? = null)
}
