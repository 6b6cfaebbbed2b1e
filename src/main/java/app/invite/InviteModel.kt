/*
 * Immutable invite data: a share title and a link, both empty by default, changed only by copying
 * through withShareText and withLink.
 */
package app.invite

import android.content.Context
import uk.co.valroro.lippert.R

data class InviteModel(private val title: String = "", private val link: String = "") {
    fun getLink() = link
    fun getTitle() = title

    fun withShareText(context: Context): InviteModel =
            copy(title = getShareText(context))

    fun withLink(url: String): InviteModel =
            copy(link = url)

    companion object {
        fun getShareText(context: Context): String = context.getString(R.string.invite_friends_share_text)
    }
}
