/*
 * Logs the user out and reports back on the activity once done, whatever the outcome. logOut ties
 * a one-shot callback to the activity through logOutEvent, then runLogout reads the register id,
 * logs it out remotely, runs the local clearing action and posts to logOutEvent on the main
 * thread; the success and error branches both post it.
 */
package app.injection

import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.CompletableSource
import io.reactivex.Maybe
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.account.AccountRepository
import events.Event
import app.livedata.observeWith
import app.platform.NavigationHandler
import either.getOrThrow
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference

class AppDataClearer(
        private val clearAppData: LogoutAction,
        private val accountRepository: AccountRepository,
        private val installation: Installation) {

    companion object {
        private const val TAG = "Session:AppDataClearer"
    }

    /**
     * A var so the way a NavigationHandler is built from the activity can be swapped; by default
     * it calls NavigationHandler.create.
     */
    private var navigationFactory: (FragmentActivity) -> NavigationHandler = { NavigationHandler.create(it) }

    private val logOutEvent = MutableLiveData<Event<Unit>>()

    /**
     * Starts already disposed, so the dispose() in the first runLogout call does nothing.
     */
    private var logOutDisposable: Disposable = Disposables.disposed()

    fun logOut(activity: FragmentActivity, onLogOut: () -> Unit) {
        // Consumes the event before calling onLogOut, so an event that LiveData redelivers, such
        // as to a new observer after a configuration change, does not run the callback twice.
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
        // The subscriber holds the handler until the logout ends: held only weakly, it could be
        // collected before then, and the app would not start over. The reference is cleared on
        // every path.
        val handler = navigationFactory(activity)
        val navigationHandler = WeakReference(handler)
        // Cancels any logout still in flight, so only the newest chain can post the event.
        logOutDisposable.dispose()
        // Logs out the installation's register id remotely, then clears the local app data
        val logOutCompletable = Maybe
                .fromCallable { getInstallationId() }
                .doOnComplete { onAppDataCleared() }
                .flatMapCompletable { clearAppDataFor(it) }
                .andThen(clearAppData().doOnComplete { onNavigationCleared() })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { navigationHandler.clear() }
        logOutDisposable = logOutCompletable.subscribeBy(
                { throwable: Throwable ->
                    handler.clear()
                    logOutEvent.value = Event(Unit)
                    navigationHandler.clear()
                    Log.e(TAG, "Failed to log out", throwable)
                },
                {
                    handler.clear()
                    logOutEvent.value = Event(Unit)
                    navigationHandler.clear()
                })
    }

    private fun onNavigationCleared() = Unit

    /**
     * Any failure, including a failed Either turned into an exception by getOrThrow, completes
     * normally through onErrorComplete, so the local clearing after andThen still runs when the
     * remote logout fails; ignoreElements drops the returned string.
     */
    private fun clearAppDataFor(registerId: String): CompletableSource =
            accountRepository
                    .logout(registerId)
                    .subscribeOn(Schedulers.io())
                    .map { it.getOrThrow() as String }
                    .doOnSubscribe { onLogoutSubscribed(it) }
                    .doOnNext { onRegisterIdLoaded(it) }
                    .doOnError { onLogoutError(it) }
                    .ignoreElements()
                    .onErrorComplete()

    private fun onLogoutError(it: Throwable?) = Unit

    private fun onRegisterIdLoaded(it: String?) = Unit

    private fun onLogoutSubscribed(it: Disposable?) = Unit

    private fun onAppDataCleared() = Unit

    /**
     * Called inside fromCallable with no subscribeOn of its own, so it runs on the thread that
     * calls runLogout; if it throws, the remote and local steps are skipped and the error branch
     * runs.
     */
    private fun getInstallationId(): String = installation.registerId()
}
