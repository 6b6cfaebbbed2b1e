/*
 * A Gson adapter that writes MusicArchiveItemsDto as a bare JSON array and reads it back. Each
 * element goes through the context, so ArchiveItemDto's own mapping applies, and the items [a, b]
 * become the array [a, b] and back again.
 */
package uk.co.valroro.application

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import archive.ArchiveItemDto
import uk.co.valroro.disciple.core.service.music.dto.MusicArchiveItemsDto

/** Reads and writes the music's archive items as the plain array that the backend sends. */
class ArchiveItemsDtoInOut : JsonSerializer<MusicArchiveItemsDto>, JsonDeserializer<MusicArchiveItemsDto> {
    override fun serialize(src: MusicArchiveItemsDto, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonArray().apply { src.items.forEach { add(context.serialize(it)) } }

    /**
     * asJsonArray throws if the JSON is not an array, and an empty array gives an empty list of
     * items.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
        MusicArchiveItemsDto(json.asJsonArray.map { context.deserialize<ArchiveItemDto>(it, ArchiveItemDto::class.java) })
}
