/*
 * Shows a dialog with the current account's email address and lets the user resend the
 * confirmation email, write to support or close it. onViewCreated finds the views, wires the click
 * handlers and observes the view model's result. A resend tap swaps the link for a progress bar
 * and asks the view model to send. The view model runs the send use case on the IO scheduler and
 * posts a success or failure Event. The observer then swaps the link back and shows a message.
 * Pending subscriptions are cleared when the view model is cleared.
 */
package app.account.confirmemail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.AndroidEntryPoint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import app.ext.ViewModelFactory
import events.Event
import events.observeEvent
import intents.ImageCallbacks
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Provider
import errors.CommentErrorView
import usecase.ConfirmationUseCase
import usecase.SendEmailConfirmationUseCase
import uk.co.valroro.lippert.R

/**
 * Dialog that asks to confirm the email address. It also allows to send the confirmation email again
 * in case the initial email doesn't reach the user's email address.
 */
abstract class EmailConfirmationFragment : DialogFragment() {

  interface EmailConfirmationProvider {
    fun getConfirmationUseCase(): ConfirmationUseCase
  }

  private lateinit var snackBars: CommentErrorView

  /**
   * Used only as the factory body below, so get() is called only when ViewModelProvider has no
   * stored instance for this fragment; otherwise the existing view model is reused.
   */
  @Inject
  lateinit var viewModelProvider: Provider<EmailConfirmationViewModel>

  /**
   * Lazy so the provider is not touched before injection; the first access happens in
   * onViewCreated.
   */
  private val viewModel by lazy {
    ViewModelProvider(this, ViewModelFactory { viewModelProvider.get() })
        .get(EmailConfirmationViewModel::class.java)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.dialog_email_confirmation, container, false)
  }

  override fun onViewCreated(
      view: View,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    val button = view.findViewById<Button>(R.id.button)
    val emailContactSupportLink = view.findViewById<TextView>(R.id.email_contact_support_link)
    val emailResendLink = view.findViewById<TextView>(R.id.email_resend_link)
    val emailResendProgress = view.findViewById<ProgressBar>(R.id.email_resend_progress)
    val emailSentDesc = view.findViewById<TextView>(R.id.email_sent_desc)
    val headerTitle = view.findViewById<TextView>(R.id.headerTitle)

    snackBars = CommentErrorView(activity)

    button.setOnClickListener { onCloseClicked(it) }

    headerTitle.text = getString(R.string.email_confirmation_title)
    // The email is read once, when the view is created; it is null when the repository has no
    // current account.
    emailSentDesc.text = getString(R.string.email_sent_desc, viewModel.accountEmail)

    // Bound to viewLifecycleOwner so the observer stops when the view is destroyed. Either outcome
    // undoes the swap made in onResendClicked before a message is shown.
    viewModel.result.observeEvent(viewLifecycleOwner) { result ->
      emailResendProgress.isInvisible = true
      emailResendLink.isVisible = true

      result.onFailure { snackBars.showError(getString(R.string.error_generic)) }
          .onSuccess { snackBars.showMessage(R.string.email_confirmation_email_sent) }
    }

    emailResendLink.setOnClickListener { onResendClicked(emailResendProgress, emailResendLink, it) }
    emailContactSupportLink.setOnClickListener { onContactSupportClicked(it) }
  }

  private fun onCloseClicked(view: View) {
    dismiss()
  }

  /**
   * The link is hidden while the request runs, so it cannot be tapped again until the observer
   * restores it.
   */
  private fun onResendClicked(emailResendProgress: ProgressBar, emailResendLink: TextView, view: View) {
    emailResendProgress.isVisible = true
    emailResendLink.isInvisible = true

    viewModel.sendConfirmationEmail()
  }

  /**
   * Opens an email intent addressed to the support address from resources, then closes the dialog.
   */
  private fun onContactSupportClicked(view: View) {
    val emailString = getString(R.string.forgot_pasword_email_support)

    startActivity(ImageCallbacks.emailIntent(emailString, "", "", ""))

    dismiss()
  }

  class EmailConfirmationViewModel(
      private val accountRepository: AccountRepository,
      private val sendEmailConfirmation: SendEmailConfirmationUseCase
  ) : ViewModel() {

    private val disposables = CompositeDisposable()

    /**
     * Mutable source kept private and exposed read-only as result. postValue is used because the
     * callbacks below can run on a background thread.
     */
    private val resultSource = MutableLiveData<Event<Result<Boolean>>>()
    val result: LiveData<Event<Result<Boolean>>> = resultSource

    val accountEmail: String?
      get() = accountRepository.getCurrentAccount()?.email

    fun sendConfirmationEmail() {
      // subscribeOn moves the use case onto the IO scheduler; with no observeOn, the callbacks run
      // there too.
      val single = sendEmailConfirmation()
        .subscribeOn(Schedulers.io())

      // The first lambda handles errors and the trailing lambda handles success; each wraps its
      // outcome in a Result inside an Event.
      single.subscribeBy({ error -> resultSource.postValue(Event(Result.failure(error))) }) { success ->
        resultSource.postValue(Event(Result.success(success)))
      }
          .addTo(disposables)
    }

    /**
     * Disposes any pending send, so nothing is posted after the view model is gone.
     */
    override fun onCleared() {
      disposables.clear()
    }
  }

  @AndroidEntryPoint(EmailConfirmationFragment::class)
  class ViewCacheFragment : Hilt_EmailConfirmationFragment_ViewCacheFragment()
}
