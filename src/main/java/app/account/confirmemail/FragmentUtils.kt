package app.account.confirmemail

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.account.AccountRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * The screens that a member reaches only with a confirmed e-mail address: where the address is not
 * confirmed yet, the confirmation dialog opens instead.
 */
object FragmentUtils {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun accountRepository(): AccountRepository
    }

    fun isEmailConfirmed(context: Context): Boolean =
        EntryPointAccessors.fromApplication(context, Dependencies::class.java)
            .accountRepository().getCurrentAccount()?.emailConfirmed != false

    /** True with a confirmed address; else the confirmation dialog opens and this is false. */
    fun ensureEmailConfirmed(context: Context, fragmentManager: FragmentManager): Boolean {
        if (isEmailConfirmed(context)) return true
        if (fragmentManager.findFragmentByTag(DIALOG_TAG) == null) {
            EmailConfirmationFragment.ViewCacheFragment().show(fragmentManager, DIALOG_TAG)
        }
        return false
    }

    fun canNavigate(fragment: Fragment): Boolean =
        ensureEmailConfirmed(fragment.requireContext(), fragment.childFragmentManager)

    /** The fragment's screen needs a confirmed address: it is checked each time the screen starts. */
    fun register(fragment: Fragment) {
        fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) canNavigate(fragment)
        })
    }

    /** The comment composer's call: the confirmation dialog, unless the address is confirmed. */
    fun showConfirmEmail(fragment: Fragment) {
        canNavigate(fragment)
    }

    private const val DIALOG_TAG = "email_confirmation"
}

fun Fragment.isEmailConfirmed(): Boolean = FragmentUtils.isEmailConfirmed(requireContext())
