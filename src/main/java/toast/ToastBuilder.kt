package toast

import android.content.Context
import android.widget.Toast

/** A short toast with the text that it is given. */
class ToastBuilder(private val context: Context) {
    private var text: CharSequence = ""

    fun setText(text: CharSequence) = apply { this.text = text }

    fun show() = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
