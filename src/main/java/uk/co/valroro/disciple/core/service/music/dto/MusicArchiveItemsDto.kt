package uk.co.valroro.disciple.core.service.music.dto

import com.google.gson.JsonObject

/** The archive's items of the music section, each as the backend sends it (the archive's own types are not in the build yet). */
class MusicArchiveItemsDto(val items: List<JsonObject>)
