/*
 * Creates OnBoardingEditAccountView instances bound to the fragment. All of them share one
 * PickMedia, made when this factory is constructed.
 */
package onboarding

import androidx.fragment.app.Fragment
import app.permission.MediaCaptureFactory
import uk.co.valroro.domain.account.OnBoardingEditAccountView
import uk.co.valroro.feature.mediapicker.PickMedia

class EditAccountViewFactory(private val fragment: Fragment) : EditAccountView.Factory {
    private val pickMedia: PickMedia = MediaCaptureFactory.createPickMedia(fragment)

    override fun create(containerId: Int): EditAccountView {
        val view = OnBoardingEditAccountView(containerId, fragment, pickMedia)
        // Uses the fragment's view lifecycle, so create must run after the fragment's view exists.
        fragment.viewLifecycleOwner.lifecycle.addObserver(view)

        return view
    }
}
