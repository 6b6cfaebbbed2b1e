package onboarding

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import io.reactivex.Single

/**
 * Serves the value kept in a view model scoped to [activity] and [key]; while none is kept,
 * loads it and keeps it once loading succeeds.
 */
fun <T> (() -> Single<T>).cacheInViewModel(
    activity: ComponentActivity,
    key: String,
): () -> Single<T> {
    val initializer = InitializerViewModelFactoryBuilder().apply {
        addInitializer(
            InMemoryViewModel::class,
            ViewModelInitializer,
        )
    }.build()

    // The key separates caches; always use a given key with the same T, as this cast is unchecked.
    val viewModel = ViewModelProvider(
        activity.viewModelStore,
        initializer,
        CreationExtras.Empty,
    ).get(
        key,
        InMemoryViewModel::class.java,
    ) as InMemoryViewModel<T>

    // Checked only once, here; if nothing was kept, every call of the returned loader loads again.
    viewModel.getValue()?.let { value ->
        return { Single.just(value) }
    }

    return {
        invoke().doOnSuccess { viewModel.setValue(it) }
    }
}
