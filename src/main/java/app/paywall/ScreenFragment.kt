package app.paywall

import androidx.fragment.app.Fragment

/** A screen of the app shown in an activity's container; its subclass gives its view. */
abstract class ScreenFragment : Fragment()
