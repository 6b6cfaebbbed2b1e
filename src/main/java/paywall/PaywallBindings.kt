/*
 * Extension helpers that put an AccountSource's image and title into views. When the value is null
 * or blank, they fall back to the lock icon or the premium-user string.
 */
package paywall

import android.content.Context
import android.widget.ImageView
import app.billing.domain.AccountSource
import com.bumptech.glide.Glide
import uk.co.valroro.lippert.R

fun AccountSource.bindLockIcon(imageView: ImageView) {
    val url = imgUrl
    if (url.isNullOrBlank()) {
        imageView.setImageResource(R.drawable.icon_lock)
    } else {
        // The lock icon also shows while Glide loads the URL.
        Glide.with(imageView.context).load(url)
            .placeholder(R.drawable.icon_lock).into(imageView)
    }
}

fun AccountSource.getPremiumLabel(context: Context): CharSequence {
    val default = context.getString(R.string.premium_user)
    val text = title
    return if (text.isNullOrBlank()) default else text
}
