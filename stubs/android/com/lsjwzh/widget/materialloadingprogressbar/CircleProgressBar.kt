// Stand-in for the MaterialLoadingProgressBar library's circular progress bar, which no registry
// here serves: the platform's circular progress bar, with the members that the app calls.
package com.lsjwzh.widget.materialloadingprogressbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyle)
