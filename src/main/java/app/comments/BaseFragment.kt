package app.comments

import androidx.fragment.app.Fragment

/** The comments screen's and composer's base: a fragment that lays out and handles back by itself. */
abstract class BaseFragment : Fragment()
