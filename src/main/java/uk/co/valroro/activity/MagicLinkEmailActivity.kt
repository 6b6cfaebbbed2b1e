/*
 * Collects an email address, checks it on every edit, and asks the account repository to send a
 * sign-in code to it. A TextWatcher sets the next button's enabled state and the field's error
 * message after each change. Tapping next validates again, shows the spinner, and on success
 * passes the repository's result to navigationHandler.showMagicLinkCode. The watcher is stored in
 * textWatcher so that onDestroy can detach it from etInput.
 */
package uk.co.valroro.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.AndroidEntryPoint
import either.getOrThrow
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import platform.AuthBackground
import errors.CommentErrorView
import uk.co.valroro.activity.HomeActivity as BaseActivity
import uk.co.valroro.lippert.R
import validation.InputValidator

@AndroidEntryPoint(BaseActivity::class)
class MagicLinkEmailActivity : Hilt_MagicLinkEmailActivity() {

    private lateinit var btnNext: View
    private lateinit var etEmailLayout: TextInputLayout
    private lateinit var etInput: EditText
    private lateinit var imageBackground: ImageView
    private lateinit var imageBackgroundOverlay: ImageView
    private lateinit var progressBar: View

    /**
     * Kept only so onDestroy can remove the exact listener added in onCreate.
     */
    private var textWatcher: TextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_magic_link_email)

        btnNext = findViewById(R.id.btn_next)
        etEmailLayout = findViewById(R.id.et_email_layout)
        etInput = findViewById(R.id.et_input)
        imageBackground = findViewById(R.id.image_background)
        imageBackgroundOverlay = findViewById(R.id.image_background_overlay)
        progressBar = findViewById(R.id.progressBar)

        btnNext.setOnClickListener { submitEmail() }

        // Only afterTextChanged has logic; the other two callbacks are required by the interface.
        object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val valid: Boolean = InputValidator.isValidEmail(s.toString())
                // The button's enabled state is not set before the first edit, so it starts as the
                // layout defines it.
                val erroEnabled: Boolean = etEmailLayout.isErrorEnabled

                btnNext.isEnabled = valid

                // The error is switched on only when going from valid to invalid and off only when
                // going back, so repeated invalid keystrokes do not rewrite the message.
                if (!valid && !erroEnabled) {
                    etEmailLayout.isErrorEnabled = true
                    etEmailLayout.error = getString(R.string.email_address_invalid)
                } else if (valid && erroEnabled) {
                    etEmailLayout.isErrorEnabled = false
                }
            }
        }.apply {
            etInput.addTextChangedListener(this)
            textWatcher = this
        }

        AuthBackground.loadBackground(
            this,
            R.drawable.ref_welcome_signin_background,
            R.color.ref_welcome_signin_overlay_color,
            R.integer.ref_welcome_signin_overlay_color_opacity_percent,
            imageBackground,
            imageBackgroundOverlay
        )
    }

    override fun onDestroy() {
        // Detaches the watcher so it does not outlive this activity.
        textWatcher?.let { etInput.removeTextChangedListener(it) }
        super.onDestroy()
    }

    /**
     * No-op, so this screen never shows the banner.
     */
    override fun showLiveStreamBanner(displayed: Boolean, streamId: String, recaptureCaseId: String?) = Unit

    private fun submitEmail() {
        // Checked again at submit time; when validateEmail returns false, neither loading nor the
        // request starts.
        if (!InputValidator.validateEmail(etInput)) return
        val email = etInput.text.toString()

        setLoading(true)

        // A new error view is created on each submit and captured by the onError handler below.
        val snackbars = CommentErrorView(this)

        val repoObservable = accountRepository.requestMagicLinkCode(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.getOrThrow() }

        repoObservable.subscribeBy(
            onNext = {
                setLoading(false)
                navigationHandler.showMagicLinkCode(it)
            },
            onError = {
                setLoading(false)
                snackbars.show(getString(R.string.magic_link_email_error))
            }
        ).addTo(resumeDisposables)
    }

    private fun setLoading(isLoading: Boolean) {
        btnNext.visibility = if (isLoading) View.GONE else View.VISIBLE
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
}
