package uk.co.valroro.disciple.core.deeplink

import android.net.Uri

/**
 * What a deep link leads to, from the first part of its path ("/messages/12" is MESSAGES); another
 * web address is HTTP.
 */
enum class DeepLinkRequestType(private val section: String?) {
    MESSAGES("messages"), FRIENDS("friends"), LIVE("live"), HTTP(null), UNKNOWN(null);

    companion object {
        fun from(link: String?): DeepLinkRequestType {
            if (link.isNullOrEmpty()) return UNKNOWN
            val uri = Uri.parse(link)
            val section = uri.pathSegments.firstOrNull()
            return values().firstOrNull { it.section != null && it.section == section }
                ?: if (uri.scheme == "http" || uri.scheme == "https") HTTP else UNKNOWN
        }
    }
}
