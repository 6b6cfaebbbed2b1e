/*
 * Screen fragment whose toolbar navigation button acts as back, and whose Factory lets the paywall
 * library create it.
 */
package app.paywall

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import paywall.FragmentProvider
import uk.co.valroro.lib.design.appbar.AppBarLayout
import uk.co.valroro.lippert.R

class PaywallFragment : ScreenFragment() {

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Safe calls make this a no-op when the layout has no appBar or its toolBar is null.
    view.findViewById<AppBarLayout>(R.id.appBar)?.toolBar?.setNavigationOnClickListener {
      requireActivity().onBackPressed()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  class Factory : FragmentProvider {
    override fun getFragment(): Fragment {
      return PaywallFragment()
    }
  }
}
