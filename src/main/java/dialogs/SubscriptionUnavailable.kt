package dialogs

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import uk.co.valroro.lippert.R

/** Tells the member that no plan can be bought here. */
fun onSubscriptionUnavailable(fragment: Fragment) {
    val context = fragment.context ?: return
    AlertDialog.Builder(context).setMessage(R.string.subscription_unavailable).setPositiveButton(android.R.string.ok, null).show()
}
