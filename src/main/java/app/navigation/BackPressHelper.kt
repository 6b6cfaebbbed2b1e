/*
 * Forwards a fragment's back press to its host activity; requireActivity throws when the fragment
 * is detached.
 */
package app.navigation

import androidx.fragment.app.Fragment

class BackPressHelper {

    fun handleBackPress(fragment: Fragment){
        fragment.requireActivity().onBackPressed()
    }

}
