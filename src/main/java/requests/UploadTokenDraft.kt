package requests

/**
 * A comment as the composer sends it: its text, the members it mentions, and what is attached (a
 * sticker, a link, or uploaded media of attachmentType, GIFs by their ids).
 */
class UploadTokenDraft(
    val message: String? = null,
    var attachmentType: String? = null,
    val sticker: String? = null,
    val mentions: List<Long> = emptyList(),
    val link: String? = null,
    var gifCategoryIds: MutableList<String>? = null
)
