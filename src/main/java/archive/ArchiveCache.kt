package archive

import android.app.Application
import android.content.Context
import app.archive.ArchiveItem
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import serialization.registerArchiveTypes

/** The archive's folders and items as last loaded, by folder id, tag or page link, for when the backend can't be reached. */
class ArchiveCache(application: Application) {
    private val preferences = application.getSharedPreferences("archive_cache", Context.MODE_PRIVATE)
    private val gson = GsonBuilder().registerArchiveTypes().create()

    fun saveItems(items: List<ArchiveItem>, key: String) = preferences.edit().putString(ITEMS + key, gson.toJson(items)).apply()

    /** Throws when nothing is kept under [key], so a failed request still fails. */
    fun getItems(key: String): List<ArchiveItem> =
        gson.fromJson(preferences.getString(ITEMS + key, null) ?: throw NoSuchElementException(key), object : TypeToken<List<ArchiveItem>>() {}.type)

    fun saveItem(item: ArchiveItem, key: String) = preferences.edit().putString(ITEM + key, gson.toJson(item)).apply()

    private companion object {
        const val ITEMS = "items:"
        const val ITEM = "item:"
    }
}
