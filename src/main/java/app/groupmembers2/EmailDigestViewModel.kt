/*
 * Manages the email digest prompt shown on a group wall. loadPreferences fetches the account's
 * digest status when the app feature allows it, and applyPreferences turns that status into
 * LiveData events: a digest widget in settingsEvent, a modal request in snackbarEvent, or null to
 * remove the widget. The widget it posts carries widgetListener, so the user's choice comes back
 * here, is saved through savePreferences, and the saved status is applied again.
 */
package app.groupmembers2

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.account.AccountRepository
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import wall.digest.WallDigestListener
import wall.digest.WallDigestViewModel
import events.Event
import io.reactivex.disposables.CompositeDisposable
import tn.WallWidget
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.account.model.entity.MarketingPreferences
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.lippert.R

class EmailDigestViewModel(
    private val appRepository: AppRepository,
    private val accountRepository: AccountRepository,
    private var group: Group?
) {

    private val disposables = CompositeDisposable()

    val snackbarEvent = MutableLiveData<Event<Boolean>>()
    val settingsEvent = MutableLiveData<WallWidget>()
    val messageRes = MutableLiveData<Int>()

    /**
     * Each choice sets everything to true; they differ in globalCanAsk and in whether the widget
     * is removed or a confirmation message is shown.
     */
    private val widgetListener = object : WallDigestListener {
        override fun onDisable(emailDigestWallWidgetVM: WallDigestViewModel) {
            savePreferences(true, globalCanAsk = true)
            messageRes.postValue(R.string.email_updates_enabled)
        }

        override fun onIgnore(emailDigestWallWidgetVM: WallDigestViewModel) {
            savePreferences(true, globalCanAsk = false)
            dismissWidget()
        }

        override fun onOptOut(emailDigestWallWidgetVM: WallDigestViewModel) {
            savePreferences(true)
            dismissWidget()
        }
    }

    fun loadPreferences() {
        if (!appRepository.appFeatures().isEmailNotificationEnabled)
            return
        accountRepository.fetchDigestEmailStatus().subscribeBy(
            onError = { error -> Log.e("EmailDigestViewModel", "fetchDigestEmailStatus error", error) },
            onSuccess = { applyPreferences(it) }
        ).addTo(disposables)
    }

    fun applyPreferences(preferences: MarketingPreferences) {
        when {
            // Only the first matching branch runs; an opted-in account updates any widget already
            // shown, and an account that may not be asked loses it.
            preferences.globalOptIn -> settingsEvent.value?.let(::handleWidget)
            !preferences.globalOptInCanAsk -> dismissWidget()
        }
        group?.let {
            // Asking happens only for an active group; a null group skips it. With globalOptIn and
            // globalOptInCanAsk both true, a fresh ask widget is still posted after handleWidget.
            if (!it.isActive)
                return@let

            if (preferences.globalOptInCanAsk) {
                showAskWidget()
            }
            if (preferences.globalOptInCanAskModal) {
                showAskModal()
            }
        }
    }

    fun handleWidget(widget: WallWidget) {
        val digest = widget.getItem()
        if (digest is WallDigestViewModel) {
            if (digest.isEnabled) {
                dismissWidget()
            } else {
                // Reposting the same widget makes observers redraw it in its enabled state.
                digest.enable()
                settingsEvent.postValue(widget)
            }
        }
    }

    fun savePreferences(
        everything: Boolean? = null,
        everythingCanAsk: Boolean? = null,
        global: Boolean? = null,
        globalCanAsk: Boolean? = null
    ) {
        // Parameters left null are passed as null; globalCanAsk fills both of the last two
        // arguments.
        disposables.add(
            accountRepository.updateDigestEmailStatus(everything, everythingCanAsk, global, globalCanAsk, globalCanAsk)
                .subscribeBy(
                    onError = { error -> Log.e("EmailDigestViewModel", "updateDigestEmailStatus error", error) },
                    onSuccess = { applyPreferences(it) }
                )
        )
    }

    fun showAskWidget() {
        settingsEvent.postValue(WallWidget.EmailDigest(WallDigestViewModel(listener = widgetListener)))
    }

    fun showAskModal() {
        snackbarEvent.postValue(Event(true))
    }

    fun dismissWidget() {
        // Null tells observers to show no digest widget.
        settingsEvent.postValue(null)
    }

    fun setGroup(group: Group?) {
        this.group = group
    }
}
