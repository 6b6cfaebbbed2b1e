/*
 * Retrofit endpoints for the archive, each answering with one Single: a folder by id or by tag,
 * the folders or files inside a folder, and a search by term. Files come a page at a time, either
 * through page_token or by following a full next-page URL with getNextPage.
 */
package uk.co.valroro.feature.archive.data

import archive.ArchiveFilesDto
import archive.ArchiveFolderDto
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The backend's archive: folders, their items a page at a time, and the search. */
interface ArchiveServiceRetrofit {
    @GET("api/v1/archive/folders/{id}")
    fun getArchiveFolder(@Path("id") folderId: String): Single<ArchiveFolderDto>

    @GET("api/v1/archive/tags/{tag}")
    fun getTaggedArchiveFolder(@Path("tag") tag: String): Single<ArchiveFolderDto>

    /** The folders inside folder [folderId]. */
    @GET("api/v1/archive/folders/{id}/folders")
    fun getArchiveFolders(@Path("id") folderId: String): Single<ArchiveFilesDto>

    @GET("api/v1/archive/folders/{id}/files")
    fun getArchiveFiles(@Path("id") folderId: String, @Query("page_token") pageToken: String?): Single<ArchiveFilesDto>

    @GET("api/v1/archive/search")
    fun archiveSearch(@Query("term") term: String): Single<ArchiveFilesDto>

    @GET
    fun getNextPage(@Url url: String): Single<ArchiveFilesDto>
}
