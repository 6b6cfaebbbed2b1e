package uk.co.valroro.domain.wall

import android.view.View

/** The shell's bottom bar shows below every wall. */
fun WallFragmentV2.bottomNavVisibility() = View.VISIBLE
