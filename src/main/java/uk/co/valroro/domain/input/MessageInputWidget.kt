package uk.co.valroro.domain.input

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.ui.ThemeColor
import app.mvvm.Bindable
import messaging.MessageInputViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import uk.co.valroro.lippert.R

/**
 * Message entry bar. Send is enabled only for non-empty text, and a non-null hint from the view
 * model locks the whole input.
 */
class MessageInputWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle), Bindable<MessageInputViewModel> {


    private val sendButton: ImageView

    private val sendContainer: ViewGroup

    private val inputField: EditText

    private val progressBar: ProgressBar

    private val sendingObserver = Observer<Boolean> {
        setSending(it)
    }

    private val hintObserver = Observer<String?> {
        updateHint(it)
    }

    private var hintText = context.getString(R.string.type_your_message)

    private var viewModel: MessageInputViewModel? = null

    private var subscription: Disposable? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MessageInputWidget, 0, 0)

        // Index 0 of the styleable array. If the attribute is absent or resolves to null, the
        // default hint stays.
        if (a.hasValue(0)) {
            hintText = a.getString(0) ?: hintText
        }
        a.recycle()

        // Attaches to this layout, so the findViewById calls below can find the children. It must
        // run before them.
        LayoutInflater.from(context).inflate(R.layout.widget_message_input, this, true)

        setBackgroundColor(ThemeColor.POST_BACKGROUND.colorInt(context))
        sendButton = findViewById(R.id.btn_send)
        sendContainer = findViewById(R.id.btn_send_container)
        inputField = findViewById(R.id.fm_chat_content)
        progressBar = findViewById(R.id.progress_bar_send)

        inputField.hint = hintText

        // The field starts empty, so send starts disabled until text arrives.
        sendContainer.isEnabled = false
        sendButton.isEnabled = false
        sendContainer.setOnClickListener {
            val input = inputField.text.toString()
            // The text is not cleared here. It is cleared only when messageSent emits.
            vm?.sendMessage(input)
        }

        inputField.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    val enabled = s.isNotEmpty()
                    sendContainer.isEnabled = enabled
                    sendButton.isEnabled = enabled
                }
            }

        })
    }
    override fun bind(owner: LifecycleOwner, vm: MessageInputViewModel) {
        // Drops any earlier subscription and observers so that rebinding never leaves duplicate
        // listeners.
        unbind()
        this.vm = vm
        // The empty error handler absorbs stream errors, so they don't crash the app. The typed
        // text then stays in the field.
        subscription = vm.messageSent().subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                resetInput()
            },
            {
            })

        vm.sending().observe(owner, sendingObserver)
        vm.hint().observe(owner, hintObserver)
    }



    override fun unbind() {
        subscription?.dispose()
        subscription = null

        vm?.sending()?.removeObserver(sendingObserver)
        vm?.hint()?.removeObserver(hintObserver)

        vm = null
    }

    private fun setSending(sending: Boolean) {
        sendButton.visibility = if (!sending) View.VISIBLE else View.GONE
        progressBar.visibility = if (sending) View.VISIBLE else View.GONE
        inputField.isEnabled = !sending
    }

    /**
     * Forces the idle look even mid-send. A null hint restores the attribute default and
     * recomputes send from the current text.
     */
    private fun updateHint(hint: String?) {
        sendButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        if (hint != null) {
            inputField.hint = hint
            inputField.isEnabled = false
            sendButton.isEnabled = false
            sendContainer.isEnabled = false
        } else {
            inputField.hint = hintText
            inputField.isEnabled = true
            val input = !inputField.text.isNullOrEmpty()
            sendButton.isEnabled = input
            sendContainer.isEnabled = input
        }

    }

    private fun resetInput() {
        sendButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        // Clearing fires afterTextChanged with empty text, which disables send again.
        inputField.setText("")
        inputField.isEnabled = true
    }

    fun forceSingleLine() {
        inputField.setLines(1)
        inputField.setSingleLine(true)
    }

    override var vm: MessageInputViewModel?
        get() = viewModel
        set(value) {
            viewModel = value
        }
}
