package paywall

import android.content.Context
import app.paywall.StringIds
import app.ui.ThemeColor
import androidx.core.text.HtmlCompat

/**
 * Returns the cancel button text if the app defines one, otherwise null.
 */
internal fun Context.cancelButtonText(): CharSequence? {
    // getIdentifier looks the name up at runtime, so an app that lacks this string yields 0
    // instead of failing the build.
    val resourceId = resources.getIdentifier(
        "cancel_button",
        "string",
        packageName
    )

    return when {
        // A resource id of 0 is never valid, so it marks a string the app does not define.
        resourceId == 0 -> null
        else -> getString(resourceId)
    }
}

/**
 * Builds the forgotten password help text with the support email and a highlight colour embedded as HTML.
 * Falls back to a plain string when no support email is configured.
 */
internal fun Context.forgotPasswordSupportText(): CharSequence {
    val emailResourceId = forgotPasswordEmailSupportId()
    // Checked first, so a missing email never reaches the HTML template.
    if (emailResourceId == 0) {
        return resources.getString(StringIds.forgot_password_support_missing)
    }

    val supportEmail = resources.getString(emailResourceId)
    // toHexString keeps the alpha byte, so opaque white becomes "#ffffffff".
    val emailColor = "#" + Integer.toHexString(ThemeColor.WALL_TINT.colorInt(this))

    // 63 is the compact HTML parsing mode
    return HtmlCompat.fromHtml(
        resources.getString(StringIds.forgot_password_support_email_text, emailColor, supportEmail),
        63
    )
}

internal fun Context.noInternetText(): CharSequence? {
    val resourceId = resources.getIdentifier(
        "no_internet_connection",
        "string",
        packageName
    )

    return when {
        resourceId == 0 -> null
        else -> getString(resourceId)
    }
}

/**
 * Returns the identifier of the forgotten password support email resource, or 0 if it does not exist.
 */
internal fun Context.forgotPasswordEmailSupportId(): Int {
    return resources.getIdentifier("forgot_pasword_email_support", "string", packageName)
}
