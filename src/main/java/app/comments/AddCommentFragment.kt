/*
 * Hosts a comment composer for one asset, wiring an input widget to a fragment-scoped
 * CommentComposerViewModel. newInstance stores the asset id and type in the arguments, and
 * onCreate copies them into the view model. onViewCreated binds the widget, sets the reply target
 * from the parent, subscribes to the event bus and installs an at-mention watcher. onResume
 * subscribes to reset-edit events and attaches the widget, and onPause undoes both. Reset-edit ids
 * reach outside callers through idSubject, and back presses are consumed while editing or
 * confirmed before a busy draft is dropped.
 */
package app.comments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar
import eventbus.BusEvent
import eventbus.DiscipleEventBus
import app.fragment.BackHandler
import app.permission.MediaCaptureFactory
import app.disposables.Disposer
import app.giphy.GiphyNavigator
import kotlinx.android.synthetic.main.fragment_add_comment_v2.*
import app.mvvm.ScopeStage
import app.mvvm.ScopedDisposables
import app.mvvm.subscribeCall
import app.ext.ViewModelFactory
import io.reactivex.schedulers.Schedulers
import ui.messages.createMessageObserver
import io.reactivex.subjects.PublishSubject
import javax.inject.Provider
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.util.ViewUtils
import uk.co.valroro.domain.giphy.GiphyNavigation
import uk.co.valroro.domain.post.CommentsFragmentV2
import uk.co.valroro.feature.mediapicker.CaptureMedia
import uk.co.valroro.feature.mediapicker.PickMedia
import uk.co.valroro.kernel.messages.MessagePipeHandlerObserver
import uk.co.valroro.lippert.R
import uk.co.valroro.model.AssetType
import app.dialogs.DialogHelper
import paywall.fragmentNavigator
import mentions.AtMentionWatcherFactory

open class AddCommentFragment : BaseFragment(), ScopedDisposables, Disposer, CommentBase, BackHandler {
    companion object Factory {

        /**
         * Writes the keys "ID" and "ARG_ASSET_TYPE", which assetId and assetType read back; for
         * example newInstance(5, type) yields assetId 5 and that type.
         */
        fun newInstance(id: Long, assetType: AssetType): AddCommentFragment {
            // Returns the Hilt EntryPoint subclass rather than a plain AddCommentFragment, so the
            // @Inject fields below get filled.
            val fragment = EntryPoint()
            val args = Bundle()

            args.putLong("ID", id)
            args.putSerializable("ARG_ASSET_TYPE", assetType)

            fragment.setArguments(args)
            return fragment
        }

    }

    /**
     * This and the three fields below are built when the fragment object is constructed, before
     * any lifecycle callback runs.
     */
    val captureImage: CaptureMedia = MediaCaptureFactory.createCaptureImage(this)

    val captureVideo: CaptureMedia = MediaCaptureFactory.createCaptureVideo(this@AddCommentFragment)

    val pickImage: PickMedia = MediaCaptureFactory.createPickImage(this@AddCommentFragment)

    val pickVideo: PickMedia = MediaCaptureFactory.createPickVideo(this@AddCommentFragment)

    val giphyNavigation: GiphyNavigation = GiphyNavigator.create(this)

    /**
     * Set in onViewCreated and nulled in onDestroyView, so it never outlives the fragment's view.
     */
    private var rootView: View? = null

    @Inject
    lateinit var discipleEventBus: DiscipleEventBus

    @Inject
    lateinit var atMentionWatcherFactory: AtMentionWatcherFactory

    @Inject
    lateinit var viewModelProvider: Provider<CommentComposerViewModel>

    /**
     * Backing map for ScopedDisposables; the VIEW entry ends up holding the event-bus subscription
     * made in onViewCreated.
     */
    override val disposablesByEvent: MutableMap<ScopeStage, CompositeDisposable> = mutableMapOf()
    val messageObserver: MessagePipeHandlerObserver by lazy { createMessageObserver(this) }
    private var trashBag = CompositeDisposable()
    private val lifecycleProvider = fragmentNavigator(this)
    /**
     * A PublishSubject replays nothing, so a subscriber to resetEditComment only sees ids emitted
     * after it subscribes.
     */
    val idSubject = PublishSubject.create<Long>()

    override val trash: CompositeDisposable get() {
        return trashBag
    }

    /**
     * Falls back to 0 when "ID" is absent; requireArguments throws if the fragment has no
     * arguments bundle at all.
     */
    val assetId by lazy { requireArguments().getLong("ID", 0) }

    /**
     * A missing value casts to null and falls back to AssetType.comments; a stored value of
     * another type makes the cast throw.
     */
    val assetType by lazy { requireArguments().getSerializable("ARG_ASSET_TYPE") as AssetType? ?: AssetType.comments }

    /**
     * Keyed to this fragment, so the same instance is returned for as long as this fragment's
     * ViewModelStore lives; the injected provider creates it only when none exists yet.
     */
    val vm: CommentComposerViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(viewModelProvider::get)
        )
            .get(CommentComposerViewModel::class.java)
    }

    /**
     * Ends every subscription added through vm.addDisposables, including the one made in subscribeResetEdit.
     */
    override fun onPause() {
        super.onPause()
        vm.clearDisposables()
        add_comment_input_widget.detach()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; because onPause clears vm's disposables first, each pause and
        // resume pair leaves exactly one live subscription.
        subscribeResetEdit()
        // Resetting the draft and attaching the widget are both skipped when getActivity() is null.
        if (getActivity() != null) {
            vm.resetDraft()
            add_comment_input_widget.attach(
                this,
                lifecycleProvider
            )
        }
    }

    private fun subscribeResetEdit() {
        // Work is subscribed on the io scheduler but observed on the main thread, so resetEdit and
        // idSubject emit on the UI thread; errors go to vm.onError.
        val disposable = vm.resetEditEvent()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { resetEdit(it) },
                vm::onError
            )
        // Handed to vm so that vm.clearDisposables() in onPause disposes it.
        vm.addDisposables(disposable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so observation stops when the view is destroyed, not the
        // fragment.
        messageObserver.observe(getViewLifecycleOwner(), vm)

        add_comment_input_widget.bind(
            getViewLifecycleOwner(),
            vm.interactor
        )
        // Throws ClassCastException unless getParentFragment() returns a CommentsFragmentV2.
        vm.setReplyTarget((getParentFragment() as CommentsFragmentV2).getCommentsViewModel())
        // Registered under ScopeStage.VIEW and disposed by disposeScope in onDestroyView.
        subscribeCall(
            this,
            ScopeStage.VIEW,
            discipleEventBus.events(),
            ::handleEvent,
            vm
        )
        rootView = view
        val textSelectable = add_comment_comment_text
        // The watcher is given the root view, the text field and assetId, then handed to vm.
        val watcher = atMentionWatcherFactory.create(
            view,
            textSelectable,
            assetId
        )
        vm.setAtMentionWatcher(watcher)
    }

    /**
     * Returns true when the back press is consumed. Edit mode is checked first, so a widget that
     * is both editing and busy just swallows the press without a dialog; a busy widget shows
     * confirmCancel and returns true; anything else, or a fragment that is detached or hidden,
     * returns false.
     */
    override fun handleBack(): Boolean =
        if (isAdded() && isVisible()) {
            when {
                add_comment_input_widget.isEditMode() -> true
                add_comment_input_widget.isBusy() -> confirmCancel().let { true }
                else -> false
            }
        } else {
            false
        }

    fun handleEvent(event: BusEvent) {
        // Every other bus event is ignored.
        if (event is BusEvent.ProgressEvent2) {
            showProgress(event)
        }
    }

    fun focusInput() {
        add_comment_comment_text.requestFocus()
        ViewUtils.showKeyboard(add_comment_input_widget)
    }

    fun showProgress(event: BusEvent.ProgressEvent2) {
        // Looks the views up in the activity, not this fragment's view; with no activity or no
        // such view, that step is skipped.
        val loaderView = getActivity()?.findViewById<ViewGroup>(R.id.loader)
        loaderView?.let { ViewUtils.setVisible(loaderView, event.visible) }
        val progressBar = getActivity()?.findViewById<CircleProgressBar>(R.id.progress_bar)
        progressBar?.progress = event.progress
        // The progress bar is only ever made visible here, even when event.visible is false.
        if (progressBar != null && progressBar.visibility != View.VISIBLE) progressBar.visibility =
            View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first use of vm, so the view model is created here with the asset id and type before
        // any view exists.
        vm.targetId = assetId
        vm.assetType = assetType
    }

    fun confirmCancel() {
        // The keyboard is hidden before the dialog is shown; only the positive button gets a
        // listener here.
        ViewUtils.hideKeyboard(this)
        DialogHelper.showConfirmDialog(
            context = requireActivity(),
            title = getString(R.string.cancel_post_edit_dialog_title),
            message = getString(R.string.cancel_post_edit_dialog_text),
            positiveButton = getString(R.string.yes_button),
            negativeButton = getString(R.string.no_button),
            onConfirmListener = ::onCancelConfirmed
        )
    }

    private fun onCancelConfirmed(dialog: DialogInterface, which: Int) {
        val widget = add_comment_input_widget
        widget.clearDraft()
        // post queues exitScreen on the widget's UI thread, so the screen is left after this
        // dialog callback has returned.
        widget.post { exitScreen() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Changes the whole activity window, not just this fragment, and nothing here restores the
        // flag.
        getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        return inflater.inflate(R.layout.fragment_add_comment_v2, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        add_comment_input_widget.unbind()
        // Disposes the event-bus subscription registered under VIEW in onViewCreated.
        disposeScope(ScopeStage.VIEW)
        rootView = null
    }

    private fun resetEdit(id: Long) {
        idSubject.onNext(id)
    }

    private fun exitScreen() {
        // Goes through the activity's own back handling; nothing happens if the fragment has no
        // activity.
        getActivity()?.onBackPressed()
    }

    override fun editComment(
        postId: String?,
        commentId: String,
        text: CharSequence?,
        mentions: List<Long>
    ) {
        // Passed straight to vm; this fragment keeps no edit state of its own.
        vm.editComment(postId, commentId, text, mentions)
    }

    override fun replyToComment(
        text: String?,
        postId: Long,
        commentId: Long,
        author: String
    ) {
        // Passed straight to vm, which also holds the reply target set in onViewCreated.
        vm.replyToComment(text, postId, commentId, author)
    }

    /** The edits given up in the composer, by the comment's id. */
    fun resetEditComment() = idSubject

    /** The edit or reply under way is given up. */
    fun cancelEdit() {
        // Does nothing when the widget has no view model.
        add_comment_input_widget.vm?.clearEditTarget()
    }

    /** The composer as Hilt injects it (AddCommentFragment.newInstance makes this one). */
    @AndroidEntryPoint(AddCommentFragment::class)
    class EntryPoint : Hilt_AddCommentFragment_EntryPoint()
}
