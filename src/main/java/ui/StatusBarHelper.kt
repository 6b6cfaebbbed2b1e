package ui

import android.app.Activity
import android.content.Context
import app.ext.setStatusBarColor

object StatusBarHelper {
    /** Colours the status bar of an activity; other contexts have none. */
    fun setColorId(context: Context, statusBarColor: Int) {
        (context as? Activity)?.setStatusBarColor(statusBarColor)
    }
}
