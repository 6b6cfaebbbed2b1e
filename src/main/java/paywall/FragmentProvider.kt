/*
 * Contract for anything that can hand back a Fragment on request.
 */
package paywall

import androidx.fragment.app.Fragment

interface FragmentProvider {
    fun getFragment(): Fragment
}
