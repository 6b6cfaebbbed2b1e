package uk.co.valroro.application

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import uk.co.valroro.disciple.core.service.config.dto.JsonConfigurationDto

/** Reads the configuration file that ships with the app, its keys as they are written there. */
class JsonConfigurationIN : JsonDeserializer<JsonConfigurationDto> {
    private val gson = Gson()

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): JsonConfigurationDto =
        gson.fromJson(json, JsonConfigurationDto::class.java)
}
