/*
 * Holds the invite screen's state: the current InviteModel and a share state that controls the
 * copy and share actions. fetchInviteLink checks connectivity, loads the referral link off the
 * main thread and stores it in the model. copyInviteLink and shareInvite both go through
 * runWhenReady, which acts only in the COPY state, refetches in RETRY and reports an error while
 * LOADING. Shared text is emitted on linkSubject for a subscriber to send, and every subscription
 * sits in trash until onCleared.
 */
package app.invite

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context.CLIPBOARD_SERVICE
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import app.network.DeviceHelper
import app.disposables.Disposer
import app.host.CommentHost
import app.host.CommentHost.MessageColor.GREEN
import app.invite.InviteState.COPY
import app.invite.InviteState.LOADING
import app.invite.InviteState.RETRY
import invites.InviteTracker
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.lippert.R

class InviteViewModel(
    context: Application,
    private val accountRepository: AccountRepository,
    private val inviteTracker: InviteTracker,
    private val network: DeviceHelper
) : ViewModel(), CommentHost, Disposer {
    override var trash = CompositeDisposable()
    private val application = context

    override val message = MutableLiveData<CommentHost.HostMessage>()

    val inviteModel = MutableLiveData<InviteModel>()
    val linkSubject: PublishSubject<String> = PublishSubject.create()
    val shareState = MutableLiveData<InviteState>()

    /**
     * Starts in COPY with the localized share text as title and an empty link, so the actions are
     * enabled before any fetch.
     */
    init {
        inviteModel.value = InviteModel().withShareText(context)
        shareState.value = COPY
    }

    fun fetchInviteLink() {
        // When offline, the error is shown and RETRY is set, so the next copy or share tap starts
        // a new fetch.
        if (reportIfOffline()) {
            shareState.value = RETRY
            return
        }
        shareState.value = LOADING
        // Results are delivered on the main thread because LiveData.value may only be set there. A
        // failed result shows its error and yields RETRY; a success stores the link (empty when
        // the response has none) and yields COPY.
        trash.add(
                accountRepository.fetchReferralInviteLink()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            shareState.value = result.fold(
                                    error = {
                                        showError(it)
                                        RETRY
                                    },
                                    success = {
                                        inviteModel.value = model.withLink(it.invite_link?.url ?: "")
                                        COPY
                                    }
                            )
                        }, {
                            // An error thrown in the stream, as opposed to a failed result, also
                            // ends in RETRY.
                            shareState.value = RETRY
                            handleError(it) { }
                        })
        )
    }

    /**
     * Runs block of code when the invite link is loaded; otherwise retries loading or reports that it is not loaded yet
     */
    private fun runWhenReady(run: (InviteModel) -> Unit) {
        // A missing state counts as COPY. For example, tapping copy after a failed fetch starts a
        // new fetch instead of copying.
        when (shareState.value ?: COPY) {
            COPY -> run(model)
            RETRY -> fetchInviteLink()
            else -> showError(BasicError(1, application.getString(R.string.link_not_loaded)))
        }
    }

    /**
     * Falls back to an empty model when the LiveData holds none.
     */
    private val model get() = inviteModel.value ?: InviteModel()

    private fun reportIfOffline(): Boolean {
        if (!network.isOnline) {
            showOfflineError()
            return true
        }
        return false
    }

    /**
     * Copies invitation link to the clipboard
     */
    fun copyInviteLink() {

        runWhenReady {
            // The cast is nullable, so a missing clipboard service skips the copy but still shows
            // the message and tracks the copy.
            val clipboardManager = application.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            val clipData = ClipData.newPlainText(application.getString(R.string.invite_link), inviteModel.value?.getLink()
                    ?: "")

            clipboardManager?.primaryClip = clipData
            application.getString(R.string.invitation_link_copied).showMessage(GREEN)

            inviteTracker.trackCopy()
        }
    }

    /**
     * Sends invite link as a string by the given link subject
     */
    fun shareInvite() {
        runWhenReady {
            val shareText = application.getString(R.string.share_invite,
                    application.getString(R.string.app_name),
                    it.getLink())

            // Only observers subscribed at this moment receive the text, because a PublishSubject
            // does not replay it.
            linkSubject.onNext(shareText)
            inviteTracker.trackShare()
        }
    }

    fun retry() {
        fetchInviteLink()
    }

    public override fun onCleared() {
        // Clearing disposes a pending link fetch, so its callbacks no longer update this cleared
        // ViewModel.
        trash.clear()
    }
}
