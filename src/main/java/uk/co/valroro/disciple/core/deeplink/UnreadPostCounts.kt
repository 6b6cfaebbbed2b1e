package uk.co.valroro.disciple.core.deeplink

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Unread posts, counted by wall or group key. */
class UnreadPostCounts(val counts: Map<String, Int> = emptyMap()) {
    companion object {
        /** Reads and writes the counts as the backend sends them: an object of one number by key. */
        class UnreadPostsCountsInOut : TypeAdapter<UnreadPostCounts>() {
            override fun write(out: JsonWriter, value: UnreadPostCounts?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                out.beginObject()
                value.counts.forEach { (key, count) -> out.name(key).value(count) }
                out.endObject()
            }

            override fun read(reader: JsonReader): UnreadPostCounts? {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }
                val counts = linkedMapOf<String, Int>()
                reader.beginObject()
                while (reader.hasNext()) counts[reader.nextName()] = reader.nextInt()
                reader.endObject()
                return UnreadPostCounts(counts)
            }
        }
    }
}
