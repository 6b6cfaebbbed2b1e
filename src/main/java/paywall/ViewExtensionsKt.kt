/*
 * Converts dp and sp values to pixels and loads HTML strings into a WebView.
 */
package paywall

import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import android.webkit.WebView

/**
 * The default metrics come from system resources, not from an app Context.
 */
@JvmOverloads
internal fun Number.dpToPx(metrics: DisplayMetrics =
                                   Resources.getSystem().displayMetrics): Float {
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), metrics)
}

@JvmOverloads
internal fun Number.spToPx(metrics: DisplayMetrics =
                                   Resources.getSystem().displayMetrics): Float {
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, this.toFloat(), metrics)
}

// The value is handed to the WebView as already base64-encoded HTML.
internal fun WebView.loadHtml(value: String) {
    // The MIME type names UTF-8, and "base64" tells loadData how the content is encoded.
    loadData(
            value,
            "text/html; charset=utf-8", "base64"
    )

}
