package app.injection

import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.account.AccountRepository
import app.either.unwrap
import app.livedata.Event
import app.livedata.observeWith
import app.platform.NavigationHandler
import java.lang.ref.WeakReference

class AppDataClearer(
        private val clearAppData: LogoutAction,
        private val accountRepository: AccountRepository,
        private val installation: Installation) {

    companion object {
        private const val TAG = "Session:AppDataClearer"
    }

    private var navigationFactory: (FragmentActivity) -> NavigationHandler = { NavigationHandler.create(it) }

    private val logOutEvent = androidx.lifecycle.v_2<Event<Unit>>()

    private var logOutDisposable: sd.c_2 = sd.d_2.a()

    /**
     * The observer is tied to the activity's lifecycle. getContentIfNotHandled marks the event
     * handled, so a re-delivered event never calls onLogOut twice.
     */
    fun logOut(activity: FragmentActivity, onLogOut: () -> Unit) {
        val logOutObserver: (Event<Unit>) -> Unit = { event ->
            if (!event.hasBeenHandled) {
                event.getContentIfNotHandled()
                onLogOut()
            }
        }
        logOutEvent.observeWith(activity, logOutObserver)
        runLogout(activity)
    }

    fun runLogout(activity: FragmentActivity) {
        // Only a weak reference is held, so the pending logout chain does not itself keep the
        // activity-built handler alive. It is cleared on every path.
        val navigationHandler = WeakReference(navigationFactory(activity))
        // Any logout still in flight is disposed first, so repeated calls never run two logouts at
        // once.
        logOutDisposable.dispose()
        // Logs out the installation's register id remotely, then clears the local app data
        val logOutCompletable = od.j_2
                .l { getInstallationId() }
                .d { onAppDataCleared() }
                .j { clearAppDataFor(it) }
                .d(clearAppData().k { onNavigationCleared() })
                .r(rd.a_2.a())
                .l { navigationHandler.clear() }
        // Error and success do the same clearing and post the event, so onLogOut runs even when
        // logout fails. The failure is only logged.
        logOutDisposable = ne.d_2.d(
                logOutCompletable,
                { throwable: Throwable ->
                    navigationHandler.get()?.clear()
                    logOutEvent.m(Event(Unit))
                    navigationHandler.clear()
                    Log.e(TAG, "Failed to log out", throwable)
                },
                {
                    navigationHandler.get()?.clear()
                    logOutEvent.m(Event(Unit))
                    navigationHandler.clear()
                })
    }

    private fun onNavigationCleared() = Unit

    /**
     * Logs the register id out remotely. The result is unwrapped and cast to String before
     * completion.
     */
    private fun clearAppDataFor(registerId: String): od.f_2 =
            accountRepository
                    .logout(registerId)
                    .u0(oe.a_2.c())
                    .c0 { unwrap(it) as String }
                    .D { onLogoutSubscribed(it) }
                    .C { onRegisterIdLoaded(it) }
                    .A { onLogoutError(it) }
                    .Y()
                    .s()

    private fun onLogoutError(it: Throwable?) = Unit

    private fun onRegisterIdLoaded(it: String?) = Unit

    private fun onLogoutSubscribed(it: sd.c_2?) = Unit

    private fun onAppDataCleared() = Unit

    private fun getInstallationId(): String = installation.registerId()
}
