package app.invite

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
import app.tracking.InviteTracker
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.lippert.R

class InviteViewModel(
    context: Application,
    private val accountRepository: AccountRepository,
    private val inviteTracker: InviteTracker,
    private val network: DeviceHelper
) : ViewModel(), CommentHost, Disposer {
    override var trash = sd.b_2()
    private val application = context

    override val message = MutableLiveData<CommentHost.HostMessage>()

    val inviteModel = MutableLiveData<InviteModel>()
    val linkSubject: pe.b_2<String> = pe.b_2.M0()
    val shareState = MutableLiveData<InviteState>()

    init {
        // COPY is the starting state, so copy and share run at once on this model before any
        // fetch.
        inviteModel.value = InviteModel().withShareText(context)
        shareState.value = COPY
    }

    fun fetchInviteLink() {
        // When offline the state becomes RETRY, so a later copy or share tap fetches again instead
        // of using an absent link.
        if (reportIfOffline()) {
            shareState.value = RETRY
            return
        }
        // While LOADING, runWhenReady reports the link as not loaded rather than copying or
        // sharing.
        shareState.value = LOADING
        // A failure shows the error and falls back to RETRY. A success with a null invite_link
        // stores an empty link but still sets COPY.
        trash.c(
                accountRepository.fetchReferralInviteLink()
                        .u0(oe.a_2.c())
                        .g0(rd.a_2.a())
                        .q0({ result ->
                            shareState.value = result.fold(
                                    err = {
                                        it.showError()
                                        RETRY
                                    },
                                    ok = {
                                        inviteModel.value = model.withLink(it.invite_link?.url ?: "")
                                        COPY
                                    }
                            )
                        }, { it.handleError { } })
        )
    }

    /**
     * Runs block of code when the invite link is loaded; otherwise retries loading or reports that it is not loaded yet
     */
    private fun runWhenReady(run: (InviteModel) -> Unit) {
        // A state with no value counts as COPY.
        when (shareState.value ?: COPY) {
            COPY -> run(model)
            RETRY -> fetchInviteLink()
            else -> BasicError(1, application.getString(R.string.link_not_loaded)).showError()
        }
    }

    /**
     * An empty model stands in while inviteModel has no value.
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
            // If the clipboard service is unavailable no clip is set, yet the message and tracking
            // below still run.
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
            // The share text combines the app name with the loaded link.
            val shareText = application.getString(R.string.share_invite,
                    application.getString(R.string.app_name),
                    it.getLink())

            linkSubject.e(shareText)
            inviteTracker.trackShare()
        }
    }

    fun retry() {
        fetchInviteLink()
    }

    public override fun onCleared() {
        trash.e()
    }
}
