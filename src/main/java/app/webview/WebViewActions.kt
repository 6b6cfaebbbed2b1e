package app.webview

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.components.SingletonComponent
import session.LoginDataVault
import url.UrlNavAction
import webview.ViewUtils

/** Opens a page outside the app; true when something opened it. */
fun interface OpenUrlAction {
    fun open(url: String): Boolean
}

/** Hides the system bars while a page shows something full screen, and brings them back. */
fun interface EnableImmersiveMode {
    operator fun invoke(enable: Boolean)
}

@Module
@InstallIn(ActivityComponent::class)
class WebViewActionsModule {
    @Provides
    fun provideOpenUrlAction(urlNavAction: UrlNavAction) =
        OpenUrlAction { url -> urlNavAction.navigate(url) == UrlNavAction.Outcome.OK }

    @Provides
    fun provideEnableImmersiveMode(activity: Activity) = EnableImmersiveMode { enable ->
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (enable) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

@Module
@InstallIn(SingletonComponent::class)
class WebViewAuthModule {
    /** The signed-in member's credentials, as the API takes them. */
    @Provides
    fun provideAuthHeaders(loginDataVault: LoginDataVault) = ViewUtils {
        loginDataVault.load()?.let { mapOf("X-Secret-Id" to it.secretId, "X-Secret" to it.secret) }.orEmpty()
    }
}
