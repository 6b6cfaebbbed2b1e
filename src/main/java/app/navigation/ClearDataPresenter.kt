package app.navigation

import androidx.fragment.app.FragmentActivity
import app.injection.LogoutAction
import app.platform.NavigationHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference

class ClearDataPresenter(
    private val clearAppData: LogoutAction
) : ClearDataLauncher {

    /**
     * Starts already disposed so the first attach can dispose unconditionally.
     */
    private var disposable: Disposable = Disposables.disposed()

    override fun attach(activity: FragmentActivity) {
        // Held weakly so a slow clear does not keep the activity's handler alive.
        val navigationHandler = WeakReference(NavigationHandler.from(activity))

        // A repeated attach cancels the previous run before starting another.
        disposable.dispose()

        // Success and failure both clear navigation; doFinally drops the reference also on
        // dispose.
        disposable = clearAppData()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { navigationHandler.clear() }
            .subscribeBy(
                onError = {
                    navigationHandler.get()?.clear()
                    navigationHandler.clear()
                },
                onComplete = {
                    navigationHandler.get()?.clear()
                    navigationHandler.clear()
                }
            )
    }
}
