// Stand-in for the Bambuser broadcaster SDK's video surface (not served by a registry that this
// build reaches): a plain SurfaceView.
package com.bambuser.broadcaster

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class SurfaceViewWithAutoAR @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs)
