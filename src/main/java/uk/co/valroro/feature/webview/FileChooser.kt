package uk.co.valroro.feature.webview

import android.net.Uri
import android.webkit.ValueCallback
import media.PickResult

/** Hands the picked file to the page's file input. */
class FileChooserSingle(private val filePathCallback: ValueCallback<Array<Uri>>) : (PickResult) -> Unit {
    override fun invoke(result: PickResult) = filePathCallback.onReceiveValue(arrayOf(result.uri))
}

/** Hands the picked files to the page's file input. */
class FileChooserMultiple(private val filePathCallback: ValueCallback<Array<Uri>>) : (List<PickResult>) -> Unit {
    override fun invoke(results: List<PickResult>) = filePathCallback.onReceiveValue(results.map { it.uri }.toTypedArray())
}
