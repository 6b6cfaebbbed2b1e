package uk.co.valroro.theme.widget.image

import android.content.Context
import android.util.AttributeSet

/** The app's image view under the name that the archive's rows give it. */
open class DAppCompatImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DImageView(context, attrs)
