/*
 * Looks up a string resource by name at runtime and returns null when the package defines none.
 */
package app.navigation

import android.content.Context

fun Context.getSupportEmail(): CharSequence? {
    val emailResourceId = resources.getIdentifier("forgot_pasword_email_support", "string", packageName)
    return if (emailResourceId == 0) null else getString(emailResourceId)
}
