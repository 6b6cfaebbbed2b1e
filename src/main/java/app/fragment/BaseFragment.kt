/*
 * Gives every screen fragment a shared lifecycle: while resumed it listens on the bus for refresh
 * events, and on pause it hides the keyboard, clears held subscriptions and drops that listener.
 * When its view is created it tints the status bar, shows or hides the activity's app bar and
 * binds the action bar from the config a subclass returns from createScreenConfig. Subclasses that
 * override these lifecycle methods must call super, as CallSuper marks, or this setup and teardown
 * is skipped.
 */
package app.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import actionbar.ActionBarBinder
import actionbar.ActionBarConfig
import app.bus.RefreshEvent
import app.bus.RxBus
import logging.logError
import app.rx.DisposableBag
import theme.ThemeColors
import app.ext.setStatusBarColor
import com.google.android.material.appbar.AppBarLayout
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import uk.co.valroro.activity.BaseActionBarActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.lippert.R

abstract class BaseFragment : Fragment(), BackHandler, Resettable, Scrollable {

    /**
     * Holds subscriptions that disposeSubscriptions clears on every pause.
     */
    private val disposeBag = DisposableBag()
    /**
     * Set on each resume and disposed on each pause, so refresh events only reach a resumed
     * fragment.
     */
    private var refreshSubscription: Disposable? = null

    private val viewCache = mutableMapOf<Int, View>()



    private val titleText = ""

    @CallSuper
    override fun onResume() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        super.onResume()
        (activity as? BaseActionBarActivity)?.requestNotificationPermissionIfNeeded()
        // On a refresh event a RecyclerFragment scrolls to the top and reloads, and any fragment
        // re-expands the app bar; stream errors go to the handler below.
        refreshSubscription = RxBus.listen(RefreshEvent::class.java).subscribeBy(FragmentRefreshErrorHandler) {
            (this as? RecyclerFragment)?.resetToTop()
            resetAppBarScroll()
        }
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let {
            setStatusBarColor(
                it,
                ThemeColors.from(this).getColor("top_bar_background")
            )
        }
        super.onViewCreated(view, savedInstanceState)
        applyScreenConfig()

        // Hidden on every view creation, so a screen that uses the floating button has to show it
        // again after calling super.
        getFloatingButton(this)?.visibility = View.GONE
    }

    override fun handleBack(): Boolean {
        return false
    }

    override fun reset(): Boolean = true

    override fun getSpanCount(): Int = 0

    @Suppress("UNUSED_PARAMETER") // Override if actually need handle deep links in fragment.
    open fun handleDeepLink(arguments: DeepLinkArguments?): Boolean {
        return true
    }

    @CallSuper
    override fun onPause() {
        super.onPause()
        // Closes the soft keyboard through the window's decor view token, so it is not left open
        // once this fragment leaves the foreground.
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireActivity().window.decorView.windowToken, 0)
        disposeSubscriptions()
        resetAppBarScroll()
        refreshSubscription?.dispose()
    }

    private fun resetAppBarScroll() {
        // Expands without animation, so the bar is fully shown at once.
        activity?.findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true, false)
    }

    fun disposeSubscriptions() {
        disposeBag.clear()
    }

    abstract fun createScreenConfig(): ActionBarConfig?

    open fun isTransparentTopBar(): Boolean = false

    /** Whether the screen shows the activity's top bar. */
    open fun showsActionBar(): Boolean = true

    protected fun applyScreenConfig() {
        activity?.findViewById<View>(R.id.appbar)?.visibility = if (showsActionBar()) View.VISIBLE else View.GONE
        // A span count of 0, the default from getSpanCount, passes true as the third argument.
        ActionBarBinder.bind(this, createScreenConfig(), getSpanCount() == 0, isTransparentTopBar())
    }

    /**
     * Clears the cached views.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    object FragmentRefreshErrorHandler : (Throwable) -> Unit {
        override fun invoke(th: Throwable) {
            // Logged instead of thrown, so a failing bus stream does not reach RxJava's global
            // error handler.
            logError(BaseFragment::class, th, "BaseFragment2#RefreshFragment")
        }
    }
}
