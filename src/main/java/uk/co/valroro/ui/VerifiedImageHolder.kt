package uk.co.valroro.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Holds a member's picture (the image view inside it, R.id.image) with its verified mark. */
class VerifiedImageHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
