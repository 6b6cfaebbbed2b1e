package ui

import android.view.View

/** Runs [onClick] on each tap of the view. */
fun View.bind(onClick: () -> Unit) = setOnClickListener { onClick() }

fun View.bindClickToAction(action: () -> Unit) = bind(action)
