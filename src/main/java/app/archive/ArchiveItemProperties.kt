/*
 * Gives ArchiveItem's getter and setter methods as Kotlin properties. Each property only forwards
 * to the item's method and stores nothing itself.
 */
package app.archive

import uk.co.valroro.disciple.core.kernel.model.value.Metadata2
import uk.co.valroro.disciple.core.kernel.model.value.PostImage

// ArchiveItem keeps its fields private behind getters; the screens read them as properties.
val ArchiveItem.name: String get() = getName()
val ArchiveItem.fileType: ArchiveItemType get() = getFileType()
val ArchiveItem.file: PostImage? get() = getFile()
val ArchiveItem.meta: Metadata2? get() = getMeta()
val ArchiveItem.viewType: ArchiveViewMode get() = getViewType()
val ArchiveItem.premiumStatus: ArchiveItem.PremiumStatus get() = getPremiumStatus()
val ArchiveItem.durationSeconds: Int get() = getDurationSeconds()
val ArchiveItem.fileUrl: String? get() = getFileUrl()
val ArchiveItem.isHideNames: Boolean get() = isHideNames()
val ArchiveItem.itemIdValue: String get() = getItemIdValue()
val ArchiveItem.isDownloadable: Boolean get() = isDownloadable()
val ArchiveItem.isSentinelItem: Boolean get() = isSentinelItem()
/**
 * Setting this calls setBeingDownloaded, so the item itself changes.
 */
var ArchiveItem.isBeingDownloaded: Boolean
    get() = isBeingDownloaded()
    set(value) = setBeingDownloaded(value)
/**
 * Writes go to setDownloaded on the item.
 */
var ArchiveItem.isDownloaded: Boolean
    get() = isDownloaded()
    set(value) = setDownloaded(value)
/**
 * Writes go to setRedirectedUrl on the item.
 */
var ArchiveItem.redirectedUrl: String?
    get() = getRedirectedUrl()
    set(value) = setRedirectedUrl(value)
