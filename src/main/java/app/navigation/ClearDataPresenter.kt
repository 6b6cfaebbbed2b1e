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
        // The subscriber holds the handler until the clear ends: held only weakly, it could be
        // collected before then, and the app would not start over.
        val handler = NavigationHandler.from(activity)
        val navigationHandler = WeakReference(handler)

        // A repeated attach cancels the previous run before starting another.
        disposable.dispose()

        // Success and failure both clear navigation; doFinally drops the reference also on
        // dispose.
        disposable = clearAppData()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { navigationHandler.clear() }
            .subscribeBy(
                onError = {
                    handler.clear()
                    navigationHandler.clear()
                },
                onComplete = {
                    handler.clear()
                    navigationHandler.clear()
                }
            )
    }
}
