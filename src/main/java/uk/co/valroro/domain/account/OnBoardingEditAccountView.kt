/*
 * Runs an onboarding account-edit screen inside a host fragment: on the fragment's ON_CREATE it
 * inflates a layout into a container and sets up a username field, an avatar picker, custom
 * profile fields and a mailing-list opt-out list. It then loads their data through an
 * AccountViewModel. Data flows from the view model's LiveData into the views, and each edit
 * re-runs validation that enables the save button. Saving checks the username, shows progress,
 * uploads a picked avatar if there is one, updates the display name and submits mailing opt-outs;
 * the view model's success is re-posted on `state`. ON_DESTROY detaches text watchers and clears
 * Rx subscriptions. ON_CREATE must arrive when the fragment already has a view, since inflation
 * calls requireView.
 */
package uk.co.valroro.domain.account

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import media.PickResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar
import common.resources.showDialogFragment
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import events.Event
import events.Observers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import javax.inject.Provider
import onboarding.EditAccountView
import app.ui.ThemeColor
import app.mailing.AccountViewModel
import app.mailing.CustomFieldView
import app.mailing.MailingListAdapter
import app.account.AccountRepository
import theming.appTheme
import theming.theme
import theming.withAlpha
import ui.hideKeyboard
import ui.setCursorTint
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFileType
import uk.co.valroro.feature.mediapicker.PickMedia
import uk.co.valroro.lippert.R
import uk.co.valroro.model.UserState
import upload.UploadListener

/**
 * containerId names the ViewGroup inside the fragment's view that receives the inflated layout,
 * and pickImages supplies the avatar chooser.
 */
class OnBoardingEditAccountView(
    @IdRes
    private val containerId: Int,
    private val fragment: Fragment,
    private val pickImages: PickMedia
) : LifecycleEventObserver, EditAccountView {
    /**
     * Hilt entry point that lets this object fetch singleton-scoped bindings from the application
     * context without constructor injection.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        val userState: UserState
        val accountRepository: AccountRepository
        /**
         * Called only inside the view-model factory's initializer, so a new instance is requested
         * only when the fragment's ViewModelStore has no AccountViewModel yet.
         */
        val viewModelProvider2: Provider<AccountViewModel>

    }

    /**
     * Resolved again on every access through the application context; requireContext throws if the
     * fragment is not attached.
     */
    private val Fragment.resolvedDependencies: Dependencies
        get() = EntryPoints.get(requireContext().applicationContext, Dependencies::class.java)

    // For Dependencies
    private lateinit var userState: UserState
    /**
     * Used only to upload the picked avatar.
     */
    private lateinit var accountRepository: AccountRepository

    // View bindings
    private lateinit var progressBar: CircleProgressBar
    /**
     * Holds the CustomFieldView children; validation and the custom-field JSON payload both
     * iterate over its children.
     */
    private lateinit var fieldsContainer: LinearLayout
    private lateinit var userNameLayout: TextInputLayout
    private lateinit var userNameHint: TextView
    private lateinit var userNameHelper: TextView
    private lateinit var userNameEditText: TextInputEditText
    private lateinit var tcText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var saveButton: TextView
    private lateinit var mailList: RecyclerView
    private lateinit var mailListLabel: TextView

    /**
     * The last image picked for the avatar; when non-null, saving uploads it before the display
     * name is updated.
     */
    private var selectedImage: PickResult? = null

    /**
     * Null until setupUsernameField runs. updateSaveButtonState treats null as invalid, while the
     * save click uses !!, which relies on ON_CREATE setting up the username field before the save
     * button.
     */
    private var usernameValidator: UsernameValidator? = null
    /**
     * Receives setFocused calls when a custom field gains focus or its text changes, and checks
     * fieldsContainer's children for the save button.
     */
    private val customFieldValidator = FormValidator()
    private val mailAdapter = MailingListAdapter()
    private lateinit var viewModel: AccountViewModel

    // Track TextWatchers explicitly
    private val textWatchers = mutableMapOf<EditText, TextWatcher>()

    private val mutableResult = MutableLiveData<Event<Unit>>()
    /**
     * Read-only view of mutableResult; it receives an event each time the view model reports a
     * successful save.
     */
    override val state: LiveData<Event<Unit>> = mutableResult
    /**
     * Holds avatar-upload subscriptions so they are disposed at ON_DESTROY and stop delivering
     * callbacks.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Only ON_CREATE and ON_DESTROY are handled; every other lifecycle event is ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            userState = fragment.resolvedDependencies.userState
            accountRepository = fragment.resolvedDependencies.accountRepository

            // Views must be inflated and bound before any setup call, because each setup step
            // writes to the lateinit view fields.
            val rootView = inflateLayout(fragment)
            bindViews(rootView)
            setupUsernameField()
            setupAvatarClick()
            setupSaveButton()
            setupTcText()

            // Tapping an empty area of the fields container dismisses the soft keyboard.
            fieldsContainer.setOnClickListener { view ->
                if (view != null) {
                    view.hideKeyboard()
                }
            }

            // The factory runs only when no AccountViewModel already exists in the fragment's
            // store, so a retained model is reused.
            val factory = viewModelFactory {
                initializer<AccountViewModel> {
                    fragment.resolvedDependencies.viewModelProvider2.get()
                }
            }
            // viewModels is lazy; assigning to the field forces the model to be created or fetched
            // here.
            val accountViewModel: AccountViewModel by fragment.viewModels { factory }
            viewModel = accountViewModel

            // Observers are bound to the activity's lifecycle rather than the fragment's, so they
            // receive updates while the activity is started.
            observeViewModel(
                accountViewModel, fragment.requireActivity()
            )
            // Loads start after the observers are attached; the three results can arrive in any
            // order.
            accountViewModel.loadCustomFields()
            accountViewModel.loadMailingItems()
            accountViewModel.loadAccount()
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Remove all TextWatchers
            textWatchers.forEach { (editText, watcher) ->
                editText.removeTextChangedListener(watcher)
            }
            textWatchers.clear()

            // Clear Disposables
            compositeDisposable.clear()
        }
    }

    private fun observeViewModel(viewModel: AccountViewModel, owner: LifecycleOwner) {
        viewModel.customFields.observe(
            owner
        ) { customFields ->
            if (fieldsContainer.childCount == 0) {
                customFields.forEach { field ->
                    if (field.isVisible) {
                        fieldsContainer.addView(createCustomFieldView(fieldsContainer.context, field))
                    }
                }
            }
        }
        viewModel.mailingItems.observe(
            owner
        ) { mailingListItems ->
            if (mailingListItems.isNotEmpty()) {
                mailAdapter.submitItems(mailingListItems)
                mailList.layoutManager = LinearLayoutManager(fragment.requireView().context)
                mailList.adapter = mailAdapter
                mailListLabel.isVisible = true
                tcText.isVisible = true
            }
        }
        observeSaveState(viewModel, owner)
        observeAccountState(viewModel, owner)

        observeAccountLoad(viewModel, owner)
    }

    /**
     * Maps the display_name error code to a dialog. For example, "too_short" gives the generic
     * title with the username-rule message, while any other code, including none at all, gives the
     * generic title with the taken-name description.
     */
    private fun observeSaveState(viewModel: AccountViewModel, owner: LifecycleOwner) {
        viewModel.errorEvent.observe(owner) {
            // Each event is consumed once, so a redelivered value after reattachment does not show
            // the dialog again.
            val content = it.getContentIfNotHandled() ?: return@observe
            val displayNameError = content.getError("display_name")
            when (displayNameError) {
                "taken", "not_available" -> {
                    showErrorDialog(
                        fragment.getString(R.string.error_message_user_taken),
                        fragment.getString(R.string.error_message_user_taken_desc)
                    )
                }

                "too_short" -> {
                    showErrorDialog(
                        fragment.getString(R.string.something_wrong),
                        fragment.getString(R.string.error_message_validate_username)
                    )
                }

                else -> {
                    showErrorDialog(
                        fragment.getString(R.string.something_wrong),
                        fragment.getString(R.string.error_message_user_taken_desc)
                    )
                }
            }
            // Hides the progress bar and refocuses the username after any display-name error, so
            // the user can retry.
            setLoading(false)
            userNameEditText.requestFocus()
        }

        // Any plain error hides progress and shows a long generic toast, whatever its content.
        viewModel.error.observe(owner) {
            setLoading(false)
            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error_generic), Toast.LENGTH_LONG).show()
        }
    }

    private fun observeAccountState(viewModel: AccountViewModel, owner: LifecycleOwner) {
        // Every account emission pushes the current custom-field values back to the view model.
        viewModel.account.observe(owner) { _ ->
            submitCustomFields()
        }
        viewModel.loading.observe(owner) {
            // Runs verifyAccount on each loading emission, whatever its value.
            viewModel.verifyAccount()
        }
        viewModel.successEvent.observe(owner) {
            // Hides progress and forwards completion to whoever observes `state`.
            setLoading(false)
            Observers.postEvent(mutableResult, Unit)
        }
    }

    private fun observeAccountLoad(viewModel: AccountViewModel, owner: LifecycleOwner) {
        // On success, a null username becomes an empty string. setText fires the username watcher,
        // which re-evaluates the save button.
        viewModel.accountResult.observe(owner) { result ->
            result.onSuccess { account ->
                setUserName(account.username.orEmpty())

                // Load the avatar once the image view has its final size
                if (avatarImage.isLaidOut && !avatarImage.isLayoutRequested) {
                    loadAvatar(
                        account.avatar?.bestByRatioAndSpec(
                            avatarImage.measuredWidth,
                            avatarImage.measuredHeight
                        )?.baseUrl
                    )
                } else {
                    avatarImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            loadAvatar(
                                account.avatar?.bestByRatioAndSpec(
                                    v.measuredWidth,
                                    v.measuredHeight
                                )?.baseUrl
                            )
                        }
                    })
                }
                // Re-evaluates the save button with the loaded name and whatever custom fields
                // exist by now.
                updateSaveButtonState()
            }
            // A failed load logs and shows a network dialog but leaves the form editable.
            result.onFailure { throwable ->
                Log.e("OnBoardingEditAccountView", "Failed to load account data", throwable)
                showErrorDialog(
                    fragment.getString(R.string.something_wrong),
                    fragment.getString(R.string.poor_network_connection)
                )
            }
        }
    }

    private fun setupTcText() {
        // A transparent highlight stops a tapped link from leaving a coloured box, and
        // LinkMovementMethod makes the link spans clickable.
        tcText.highlightColor = Color.TRANSPARENT
        tcText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupUsernameField() {
        val context = userNameHelper.context

        userNameLayout.apply {
            isHelperTextEnabled = false
            isErrorEnabled = false
        }

        // Both states share the same colour at 20% alpha, so the field's tint does not change
        // between the active and inactive states.
        val activeColor =
            ThemeColor.POST_DETAIL.colorInt(context).withAlpha(0.2f)
        val inactiveColor = activeColor

        val themedTintList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_active),
                intArrayOf(android.R.attr.state_active)
            ), intArrayOf(
                inactiveColor,
                activeColor
            )
        )

        userNameEditText.backgroundTintList = themedTintList

        // Listener callbacks restyle the field: valid hides the helper and restores themed text
        // and cursor colours; empty and too-short show their message in red. onOld does nothing.
        usernameValidator = UsernameValidator(
            null,
            26,
            object : UsernameValidator.Listener {
                override fun onValid() {
                    userNameHelper.isVisible = false
                    userNameEditText.setTextColor(userNameEditText.context.appTheme.colorOf("post_text"))
                    userNameEditText.setCursorTint(userNameEditText.context.appTheme.colorOf("post_detail").withAlpha(0.2f))
                }

                override fun onOld() {}

                override fun onEmpty() {
                    userNameHelper.isVisible = true
                    userNameHelper.text = context.getString(R.string.error_message_empty_username)
                    userNameEditText.setTextColor(
                        ContextCompat.getColor(
                            userNameEditText.context,
                            R.color.disciple_red
                        )
                    )
                    userNameEditText.setCursorTint(
                        ContextCompat.getColor(
                            userNameEditText.context,
                            R.color.disciple_red
                        )
                    )
                }

                override fun onTooShort() {
                    userNameHelper.isVisible = true
                    userNameHelper.text = context.getString(R.string.error_message_validate_username)
                    userNameEditText.setTextColor(
                        ContextCompat.getColor(
                            userNameEditText.context,
                            R.color.disciple_red
                        )
                    )
                    userNameEditText.setCursorTint(
                        ContextCompat.getColor(
                            userNameEditText.context,
                            R.color.disciple_red
                        )
                    )
                }
            }
        )
        userNameLayout.hint = context.getString(R.string.username_hint)
        userNameHint.text = context.getString(R.string.username_hint)
        userNameHelper.isVisible = false
        userNameHelper.setTextColor(ContextCompat.getColor(context, R.color.disciple_red))
        // Capitalises the first letter typed; a single line keeps the name on one row.
        userNameEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        userNameEditText.maxLines = 1

        // Store and add listener for username field
        val usernameWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        userNameEditText.addTextChangedListener(usernameWatcher)
        textWatchers[userNameEditText] = usernameWatcher
    }

    /**
     * The custom fields are always validated first, even when the username is invalid; a missing
     * username validator counts as invalid, so the button is disabled.
     */
    private fun updateSaveButtonState() {
        val customFieldsValid = customFieldValidator.validate(fieldsContainer)
        val usernameValid = usernameValidator?.validate(userNameEditText.text?.toString(), false) ?: false
        saveButton.isEnabled = usernameValid && customFieldsValid
    }

    /**
     * Builds an empty CustomFieldView for the field and sets its properties before inflateViews is
     * called.
     */
    private fun createCustomFieldView(context: Context, field: CustomUserField): View {
        val customFieldView = CustomFieldView(context)
        customFieldView.customField = field
        customFieldView.customValue = null
        customFieldView.usePlainColours = true
        customFieldView.inflateViews()

        val editText = customFieldView.textInputEditText
        val customFieldWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // An edit marks the field as focused for the validator and then re-checks the save
            // button.
            override fun afterTextChanged(s: Editable?) {
                customFieldValidator.setFocused(customFieldView, true)
                updateSaveButtonState()
            }
        }
        editText.addTextChangedListener(customFieldWatcher)
        textWatchers[editText] = customFieldWatcher

        // Gaining focus also marks the field as focused, so a field counts as touched before
        // anything is typed.
        customFieldView.setFocusChangedListener { _, hasFocus ->
            if (hasFocus) {
                customFieldValidator.setFocused(customFieldView, true)
            }
        }
        return customFieldView
    }

    private fun inflateLayout(source: Fragment): View {
        val rootView = source.requireView()
        val container = rootView.findViewById<ViewGroup>(containerId)
        // With attachToRoot true, inflate returns the container itself, so bindViews looks the
        // views up from the container.
        return LayoutInflater.from(rootView.context).inflate(R.layout.update_user, container, true)
    }

    private fun bindViews(view: View) {
        progressBar = view.findViewById(R.id.progress_bar)
        fieldsContainer = view.findViewById(R.id.profile_edit_container)
        userNameLayout = view.findViewById(R.id.text_input_layout)
        userNameHint = view.findViewById(R.id.tv_hint)
        userNameHelper = view.findViewById(R.id.tv_helper)
        userNameEditText = view.findViewById(R.id.text_input_edittext)
        tcText = view.findViewById(R.id.umg_tc)

        avatarImage = view.findViewById(R.id.avatar_image)
        saveButton = view.findViewById(R.id.update_profile_p_done_button)

        mailList = view.findViewById(R.id.mail_list)
        mailListLabel = view.findViewById(R.id.mail_list_label)
    }

    private fun loadAvatar(uri: String?) {
        // A null or empty URI shows the themed placeholder directly, without a Glide request.
        if (uri?.isNotEmpty() == true) {
            loadAvatarImage { it.load(uri) }
        } else {
            avatarImage.setImageDrawable(
                avatarImage.theme.drawableOf("avatar_placeholder_post")
            )
        }
    }

    // Shows the given Glide request in the avatar as a circle, with the themed placeholder
    private fun loadAvatarImage(request: (RequestManager) -> RequestBuilder<Drawable>) {
        // The caller chooses what to load (a remote URL or a picked file URI), and this method
        // applies the shared placeholder and circle crop.
        val requestManager = Glide.with(avatarImage.context)
        request(requestManager)
            .placeholder(avatarImage.theme.drawableOf("avatar_placeholder_post"))
            .apply(RequestOptions.circleCropTransform())
            .into(avatarImage)
    }

    private fun setupAvatarClick() {
        avatarImage.setOnClickListener {
            // The picked image is previewed at once, while uploading waits until the user saves.
            pickImages.pickSingle { documentFile ->
                selectedImage = documentFile
                loadAvatarImage { it.load(documentFile.uri) }
            }
        }
    }

    private fun setupSaveButton() {
        saveButton.setOnClickListener {
            val userName = userNameEditText.text?.toString()
            // An invalid name ends the click without showing progress or sending anything.
            if (!usernameValidator!!.validate(userName, false)) return@setOnClickListener
            setLoading(true)

            // With a picked image the name is saved after the upload finishes; otherwise it is
            // saved right away.
            if (selectedImage != null) {
                uploadAvatar(selectedImage!!)
            } else {
                saveUsername()
            }
            // Mailing opt-outs are submitted straight away, without waiting for the avatar or name
            // update.
            viewModel.submitMailingList(mailAdapter.getOptedOutIds())
        }
    }

    /**
     * Collects each CustomFieldView's values into one object and sends it as {"values": {...}};
     * children of other types are skipped.
     */
    private fun submitCustomFields() {
        val jsonObject = JsonObject()

        fieldsContainer.children.forEach { view ->
            if (view is CustomFieldView) {
                view.addToJson(jsonObject)
            }
        }

        val payload = JsonObject().apply {
            add("values", jsonObject)
        }

        viewModel.updateAccountFromJson(payload)
    }

    private fun setUserName(name: CharSequence) {
        // EDITABLE matches what the EditText needs, and setting the text fires the username
        // watcher.
        userNameEditText.setText(name, TextView.BufferType.EDITABLE)
    }

    private fun setLoading(loading: Boolean) {
        // Toggles visibility only; the progress value set during upload is left as it is.
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun showErrorDialog(title: CharSequence, message: CharSequence) {
        // The dialog offers only a cancel button besides its title and message.
        fragment.showDialogFragment {
            it.setMessage(message)
            it.title = title
            it.setNegativeText(fragment.getString(R.string.cancel_button))
        }.show()
    }

    private fun uploadAvatar(file: PickResult) {
        // A picked file without a name skips the upload and saves the display name directly.
        val fileName = file.name ?: run {
            saveUsername()
            return
        }
        val mediaFile = UploadMediaFile.create(
            type = UploadMediaFileType.IMAGE,
            name = fileName,
            path = file.uri,
            context = fragment.requireContext().applicationContext
        )
        // Upload progress percentages drive the progress bar while the request runs on the io
        // scheduler.
        accountRepository.uploadAvatar(mediaFile,
            object : UploadListener {
                override fun onProgress(percent: Int) {
                    progressBar.progress = percent
                }
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                result.handle(
                    success = { _ ->
                        progressBar.isVisible = false
                        saveUsername()
                    },
                    error = { _ -> saveUsername() }
                )
            }, { _ ->
                saveUsername()
            })
            .addTo(compositeDisposable)
    }

    /**
     * Sends only the display name as part of the create flow, with every other profile field null.
     * The outcome comes back through the success and error observers, which hide the progress bar.
     */
    private fun saveUsername() {
        val userName = userNameEditText.text?.toString()
        viewModel.updateProfile(
            locale = null,
            firstName = null,
            lastName = null,
            profileDescription = null,
            displayName = userName,
            isCreateFlow = true
        )
    }
}
