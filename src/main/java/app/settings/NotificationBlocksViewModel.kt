/*
 * Loads notification block settings from the settings repository and saves changes back,
 * publishing outcomes through LiveData. Each call subscribes to a repository stream and unwraps
 * its Either with getOrThrow inside map, so a failed result reaches the subscriber's onError.
 * Every subscription goes into one CompositeDisposable, which onCleared or dispose() ends all at
 * once.
 */
package app.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import either.getOrThrow
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import settings.SettingsRepository
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksDto
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksRequestDto
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksResponseDto

class NotificationBlocksViewModel(
        private val settingsRepository: SettingsRepository
) : ViewModel() {

    val blocksResult = MutableLiveData<NotificationBlocksResponseDto>()
    val saveError = MutableLiveData<Throwable>()
    private val disposables = CompositeDisposable()

    /**
     * The empty onError drops load failures, so blocksResult keeps its previous value; each
     * successful emission replaces it.
     */
    fun loadNotificationBlocks() {
        disposables += settingsRepository.retrieveNotificationBlocks()
                .map { it.getOrThrow() }
                .subscribeBy(onError = {},
                        onNext = { blocksResult.value = it })
    }

    /**
     * Only a failure is published here; a successful save sends nothing to observers.
     */
    fun saveNotificationBlocks(notificationBlocks: NotificationBlocksDto) {
        disposables += settingsRepository.updateNotificationBlocks(NotificationBlocksRequestDto(notificationBlocks))
                .map { it.getOrThrow() }
                .subscribeBy(onError = { saveError.value = it })
    }

    override fun onCleared() {
        dispose()
    }

    /**
     * A disposed CompositeDisposable disposes anything added later at once, so loads or saves
     * started after this call do nothing.
     */
    fun dispose() {
        disposables.dispose()
    }

    companion object
}
