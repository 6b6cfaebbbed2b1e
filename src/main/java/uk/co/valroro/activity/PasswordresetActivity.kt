/*
 * Requests a password reset by email. onCreate binds the views, can prefill the address from the
 * preloadedEmail extra, which also relabels the button, and shows either a loaded background with
 * a coloured overlay or the raw drawable without one. Submitting, by button or the IME Go action,
 * hides the keyboard and checks the address against Patterns.EMAIL_ADDRESS; on a match it shows
 * the loader and calls accountRepository off the main thread. Success moves the ViewSwitcher to a
 * message page whose text depends on whether an address was preloaded, and the continue button
 * there closes the activity. createArguments builds the extras bundle this screen reads.
 */
package uk.co.valroro.activity

import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import uk.co.valroro.activity.HomeActivity as UploadOptions
import dagger.hilt.android.AndroidEntryPoint
import com.google.android.material.textfield.TextInputLayout
import images.ImageLoader
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import either.getOrThrow
import uk.co.valroro.lippert.R

/**
 * Injection comes through Hilt_PasswordresetActivity; the base named in the annotation is
 * HomeActivity under the alias UploadOptions.
 */
@AndroidEntryPoint(UploadOptions::class)
class PasswordresetActivity : Hilt_PasswordresetActivity() {

    private lateinit var emailTextView: EditText
    private lateinit var messageView: TextView
    private lateinit var resetPasswordButton: Button
    private lateinit var continueButton: Button
    private lateinit var loader: ProgressBar
    private lateinit var switcher: ViewSwitcher
    private lateinit var resetPasswordBackgroundView: ImageView
    private lateinit var resetPasswordBackgroundOverlayView: View
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailContainer: View
    /**
     * Set only after a successful request; onCreate advances the switcher when it is already true.
     */
    private var switcherShown = false

    /**
     * Null when the extra is absent; an empty string is treated like null in onCreate and in the
     * success message.
     */
    private var preloadedEmail: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_password)

        // The key check leaves preloadedEmail null when the extra is missing; a present key
        // holding null also yields null.
        intent.extras?.let {
            if (it.containsKey("preloadedEmail")) {
                preloadedEmail = it.getString("preloadedEmail")
            }
        }

        emailTextView = findViewById(R.id.email)
        emailLayout = findViewById(R.id.email_layout)
        emailContainer = findViewById(R.id.reg_email_container)
        resetPasswordButton = findViewById(R.id.btn_reset_password)
        continueButton = findViewById(R.id.btn_continue)
        loader = findViewById(R.id.loader)
        messageView = findViewById(R.id.message)
        switcher = findViewById(R.id.viewswitcher)
        resetPasswordBackgroundView = findViewById(R.id.reset_password_image)
        resetPasswordBackgroundOverlayView = findViewById(R.id.reset_password_image_overlay)

        emailContainer.setOnClickListener { showKeyboardForEmail(it) }

        // Any edit clears the error set by submitEmail, so the validation message lasts only until
        // the user types.
        emailTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                emailLayout.error = null
            }
        })
        emailTextView.setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
        resetPasswordButton.setOnClickListener { onResetClick(it) }
        continueButton.setOnClickListener { onContinueClick(it) }

        // The switcher starts on the form; showNext moves it to the result page.
        if (switcherShown) switcher.showNext()

        // Built from a colour resource and an opacity-percent integer, but applied only in the
        // bitmap branch below.
        val overlayColor = ImageLoader.overlayColor(
                this,
                R.color.ref_password_reset_background_overlay_color,
                R.integer.ref_password_reset_background_overlay_opacity_percent)

        // Only a BitmapDrawable goes through ImageLoader with the overlay shown; any other
        // drawable type is set directly and the overlay is made invisible.
        val backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.ref_password_reset_background)
        if (backgroundDrawable is BitmapDrawable) {
            ImageLoader.loadBackground(
                    resetPasswordBackgroundView,
                    R.drawable.ref_password_reset_background, this)
            resetPasswordBackgroundOverlayView.setBackgroundColor(overlayColor)
            resetPasswordBackgroundOverlayView.visibility = View.VISIBLE
        } else {
            resetPasswordBackgroundView.setImageDrawable(backgroundDrawable)
            resetPasswordBackgroundOverlayView.visibility = View.INVISIBLE
        }

        // Example: an extra of "" leaves the field blank with the default button label, while a
        // non-empty address fills the field and switches the label to change_password.
        preloadedEmail?.let {
            if (it.isNotEmpty()) {
                emailTextView.setText(it)
                resetPasswordButton.setText(R.string.change_password)
            }
        }
    }

    private fun showKeyboardForEmail(v: View) {
        emailTextView.requestFocus()
        // SHOW_FORCED asks the input method to show even though focus was set in code rather than
        // by a tap on the field.
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(emailTextView, InputMethodManager.SHOW_FORCED)
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Go action is consumed; returning false leaves any other action to default
        // handling.
        return if (actionId == EditorInfo.IME_ACTION_GO) {
            submitEmail()
            true
        } else false
    }

    private fun onResetClick(v: View) {
        submitEmail()
    }

    private fun onContinueClick(v: View) {
        finish()
    }

    private fun submitEmail() {
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden on every submit, whether or not the address is valid.
        imm.hideSoftInputFromWindow(emailTextView.windowToken, 0)

        val email = emailTextView.editableText.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            emailLayout.error = resources.getString(R.string.error_message_validate_email)
        else {
            loader.visibility = View.VISIBLE
            requestPasswordReset(email)
        }
    }

    /**
     * Reached only with an address that passed validation; the request runs on the io scheduler
     * and results return on the main thread, where the views are changed.
     */
    private fun requestPasswordReset(emailAddress: String) {
        // Both outcomes hide the loader. On error the failure is logged and shown, and the switcher
        // stays on the form so the user can submit again. On success the switcher advances once
        // and switcherShown records it. The subscription is held in resumeDisposables.
        accountRepository.requestPasswordReset(emailAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.getOrThrow() }
                .subscribeBy(onError = {
                    loader.visibility = View.GONE
                    Log.e("PasswordresetActivity", "requestPasswordReset", it)
                    Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show()
                }, onNext = { status ->
                    loader.visibility = View.GONE
                    switcher.showNext()
                    switcherShown = true
                    preloadedEmail.let {
                        // A null or empty preloaded address selects reset_successful; otherwise
                        // reset_successful_change, in line with the button relabel in onCreate.
                        if (it != null && it.length != 0)
                            messageView.setText(R.string.reset_successful_change)
                        else
                            messageView.setText(R.string.reset_successful)
                    }
                })
                .addTo(resumeDisposables)
    }

    /**
     * Overridden with an empty body, so this screen does nothing for this callback.
     */
    override fun showLiveStreamBanner(displayed: Boolean, streamId: String, recaptureCaseId: String?) {
    }

    companion object {
        /**
         * Stores the address under the same preloadedEmail key that onCreate reads; a null
         * argument is stored as null and read back as null.
         */
        fun createArguments(preloadedEmail: String?): Bundle {
            val arguments = Bundle()
            arguments.putString("preloadedEmail", preloadedEmail)
            return arguments
        }
    }
}
