package app.wall.immersive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.wall.WallPagerImmersiveViewModel
import javax.inject.Inject
import javax.inject.Provider

/** Makes the immersive wall's view model, as the app's graph builds it. */
class ImmersiveViewModelFactory @Inject constructor(private val provider: Provider<WallPagerImmersiveViewModel>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = provider.get() as T
}
