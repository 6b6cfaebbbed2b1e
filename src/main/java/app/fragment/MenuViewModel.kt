package app.fragment

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.account.AccountNotificationsRepository
import invites.InviteTracker
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.DeepLinkRequestType
import uk.co.valroro.disciple.core.repository.account.model.entity.UserNotifications
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.service.config.dto.SectionDto

/**
 * Provides the menu sections, with badges for unread posts and messaging, and reports load errors
 * through errors.
 */
class MenuViewModel(
        private val appRepository: AppRepository,
        private val accountNotificationRepository: AccountNotificationsRepository,
        private val inviteTracker: InviteTracker,
        private val deepLinkArgumentsFactory: DeepLinkArgumentsFactory
) : ViewModel() {

    private val errorLiveData = MutableLiveData<Throwable>()
    val errors: LiveData<Throwable> = errorLiveData

    private val sectionsLiveData = MutableLiveData<List<SectionDto>>()
    val sections: LiveData<List<SectionDto>> = sectionsLiveData

    private var menuDisposable: Disposable = Disposables.empty()
    private var notificationsDisposable: Disposable = Disposables.empty()

    init {
        // Sections load once, when the view model is created. A failure is logged and sent to
        // errors instead of sections.
        menuDisposable = Single
                .fromCallable { loadWellFormedSections() }
                .subscribeOn(Schedulers.computation())
                .subscribe({ sectionsLiveData.postValue(it) }, ::logLoadError)
    }

    private fun loadWellFormedSections(): List<SectionDto> {
        val appSections = appRepository.appSections()
        val allSections = appSections.getWellFormedSections()
        val messagingEnabled = appRepository.isMessagingEnabled()
        return allSections.filter { section ->
            // Deep link sections need a link that resolves to a known request type
            val hasInvalidScheme = if (section.type == SectionDto.SectionType.deeplink) {
                val link = section.link
                when {
                    // A deep link section with a null or blank link is dropped. So is one whose
                    // link resolves to UNKNOWN.
                    link == null || link.isBlank() -> true
                    else -> {
                        val deepLinkArgs = deepLinkArgumentsFactory.create(link)
                        deepLinkArgs.type == DeepLinkRequestType.UNKNOWN
                    }
                }
            } else {
                false
            }
            val messagingFiltered = !messagingEnabled || section.type != SectionDto.SectionType.friends
            messagingFiltered && !hasInvalidScheme
        }
    }

    private fun logLoadError(e: Throwable?) {
        Log.e("MenuViewModel", "Failed to load menu items", e)
        errorLiveData.value = e
    }

    fun observeNotifications() {
        // The previous subscription is disposed first, so repeated calls leave only one active.
        notificationsDisposable.dispose()
        notificationsDisposable = accountNotificationRepository.observeUserNotifications()
                .subscribeOn(Schedulers.io())
                // On the main thread, where the loaded sections are already set: read elsewhere,
                // sections posted but not yet set counted as none, and the menu stayed empty.
                .observeOn(AndroidSchedulers.mainThread())
                .map(::applyNotificationCounts)
                .subscribe(sectionsLiveData::setValue, ::logRefreshError)
    }

    private fun applyNotificationCounts(notifications: UserNotifications): List<SectionDto> {
        val unreadCounts = notifications.getUnreadPostsCounts() ?: emptyMap()
        // Badges are applied to the sections already held. If none have loaded yet, the result is
        // an empty list.
        return (sections.value.orEmpty()).map { section ->
            when (section.type) {
                // The friends badge uses the messaging count. Other sections look up their wallId
                // in the unread counts and get no badge when that wall is absent.
                SectionDto.SectionType.friends -> section.copy(badge = formatBubbleCount(notifications.getMessagingBubbleCount()))
                else -> section.copy(badge = unreadCounts[section.wallId]?.let(::formatBubbleCount))
            }
        }
    }

    /**
     * A count of 0 gives no badge, 7 gives "7", and 150 gives "99+".
     */
    private fun formatBubbleCount(count: Int): String? {
        return when {
            count == 0 -> null
            count > 99 -> "99+"
            else -> count.toString()
        }
    }

    private fun logRefreshError(e: Throwable?) {
        Log.e("MenuViewModel", "Failed to refresh user notification data", e)
        errorLiveData.value = e
    }

    fun refreshInviteLink() {
        // The invite link is refreshed only when the more-menu invitation feature is enabled.
        if (appRepository.appFeatures().invitationLinkMoreMenuEnabled()) {
            inviteTracker.refreshInviteLink()
        }
    }

    fun trackInviteMenuShown() {
        inviteTracker.trackMenuShown()
    }

    fun markSectionRead(section: SectionDto) {
        accountNotificationRepository.markWallRead(section.wallId)
    }

    /**
     * Both subscriptions are disposed when the view model is cleared.
     */
    override fun onCleared() {
        menuDisposable.dispose()
        notificationsDisposable.dispose()
    }
}
