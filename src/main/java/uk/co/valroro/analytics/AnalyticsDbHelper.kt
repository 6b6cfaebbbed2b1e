/*
 * Keeps analytics events in one SQLite table, where a sent flag splits them into pending and
 * uploaded. addEvent inserts a row whose sent column defaults to 0, and getPendingEvents reads
 * those rows in the order they were inserted. markAllEventsAsSent then sets them to 1, and
 * cleanSentEvents deletes the rows set to 1, so an upload pass calls them in that order.
 */
package uk.co.valroro.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The events that wait to be uploaded, and those that were, until they are cleaned up. */
class AnalyticsDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // row is the autoincrement key that orders the reads, and properties holds the map as a
        // JSON string.
        db.execSQL("CREATE TABLE $TABLE (row INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT, timestamp INTEGER, properties TEXT, sent INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun addEvent(event: AnalyticsEvent): Long = writableDatabase.insert(TABLE, null, ContentValues().apply {
        put("id", event.id)
        put("name", event.name)
        put("timestamp", event.timestamp)
        put("properties", gson.toJson(event.properties))
    })

    fun getPendingEvents(): List<AnalyticsEvent> =
        readableDatabase.query(TABLE, arrayOf("id", "name", "timestamp", "properties"), "sent = ?", arrayOf("0"), null, null, "row").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // The column indexes follow the order of the projection above.
                AnalyticsEvent(it.getString(0), it.getString(1), it.getLong(2), gson.fromJson(it.getString(3), propertiesType))
            }.toList()
        }

    /** Marks [events] as sent; one that was added while they were uploaded stays pending. */
    fun markAllEventsAsSent(events: List<AnalyticsEvent>) {
        // Matching on both the id and sent = 0 updates only the rows with that id that are still
        // pending.
        events.forEach { writableDatabase.update(TABLE, ContentValues().apply { put("sent", 1) }, "id = ? AND sent = ?", arrayOf(it.id, "0")) }
    }

    fun cleanSentEvents() {
        writableDatabase.delete(TABLE, "sent = ?", arrayOf("1"))
    }

    private companion object {
        const val DATABASE = "analytics.db"
        const val VERSION = 1
        const val TABLE = "events"
        val gson = Gson()
        /**
         * Keeps the Map<String, String> type so that Gson rebuilds the properties with their
         * generic type.
         */
        val propertiesType = object : TypeToken<Map<String, String>>() {}.type
    }
}
