/*
 * Shows an invite link that the user can copy or share. onViewCreated wires everything for the
 * current view: it hides the floating button, attaches the message pipe, asks the view model to
 * fetch the link, reconfigures the host activity's bars, and observes inviteModel and shareState
 * to fill the text and switch the copy button. Button clicks go to the view model, and linkSubject
 * emissions open a share sheet. onDestroyView detaches the observers and drops the Rx
 * subscriptions, so a recreated view starts with a fresh set. The nested EntryPoint is the
 * concrete class Hilt injects.
 */
package uk.co.valroro.domain.invite

import actionbar.ActionBarConfig
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Provider
import app.ext.ViewModelFactory
import app.ext.setNavigationBarColor2
import app.fragment.getFloatingButton
import app.invite.InviteModel
import app.invite.InviteState
import app.invite.InviteViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import app.widget.click
import ui.messages.attachMessagePipeObserver
import app.platform.ShareBuilder
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.theme.widget.layout.DLinearLayout
import uk.co.valroro.theme.widget.text.DEditText
import uk.co.valroro.theme.widget.text.DTextView
import visibility.hide
import visibility.show
import javax.inject.Inject

abstract class InviteFragment : Fragment() {

    /**
     * Used only as the creator in the vm factory, so it must be injected before vm is first read
     * in onViewCreated.
     */
    @Inject
    @JvmSuppressWildcards
    lateinit var viewModelProvider: Provider<InviteViewModel>

    /**
     * This is computed on each access so the container and snackbar lookups run in onViewCreated,
     * when the view exists. They are resolved once per view, not once per fragment instance.
     */
    private val messagePipeObserver
        get() = attachMessagePipeObserver(
            view?.findViewById<ConstraintLayout>(uk.co.valroro.lippert.R.id.invite_container),
            activity?.findViewById(uk.co.valroro.lippert.R.id.error_snackbar)
        )

    /**
     * Scoped to the fragment rather than its view, so the same view model survives view
     * recreation; the provider is called only when the fragment's store has no instance yet.
     */
    private val vm by lazy {
        val creator = viewModelProvider::get
        val factory = ViewModelFactory(creator)
        ViewModelProvider(this, factory).get(InviteViewModel::class.java)
    }

    /**
     * Kept as fields so onDestroyView can remove these exact instances.
     */
    private val detailsObserver = Observer<InviteModel> { showInviteDetails(it) }

    private val copyStateObserver = Observer<InviteState> { updateCopyButton(it) }

    /**
     * Holds the linkSubject subscription for the current view only; onDestroyView clears it and
     * replaces it.
     */
    private var disposables = CompositeDisposable()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no floating button is found, nothing changes.
        getFloatingButton(this)?.visibility = View.GONE
        // This access builds the observer for this view and triggers the vm lazy initialiser.
        messagePipeObserver.observe(viewLifecycleOwner, vm)

        // The fetch can start before the observers below are added; LiveData still delivers its
        // latest value once they become active.
        vm.fetchInviteLink()
        configureSystemBars()
        vm.inviteModel.observe(viewLifecycleOwner, detailsObserver)
        vm.shareState.observe(viewLifecycleOwner, copyStateObserver)
        // Stops a touch from focusing the link field and clears any existing focus, so tapping it
        // does not open editing.
        requireView().findViewById<DEditText>(uk.co.valroro.lippert.R.id.et_invite_link).isFocusableInTouchMode =
            false
        requireView().findViewById<DEditText>(uk.co.valroro.lippert.R.id.et_invite_link).clearFocus()
        requireView().findViewById<DLinearLayout>(uk.co.valroro.lippert.R.id.invite_copy_button)
            .click {
                vm.copyInviteLink()
            }
        requireView().findViewById<DLinearLayout>(uk.co.valroro.lippert.R.id.share_button)
            .click {
                vm.shareInvite()
            }
        // Emissions are moved to the main thread because showShareDialog needs the activity; an
        // error is only printed, and it ends this subscription until the next view subscribes.
        vm.linkSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    it.printStackTrace()
                },
                onNext = {
                    showShareDialog(it)
                }).addTo(disposables)

    }

    /**
     * LOADING shows only the spinner; RETRY and COPY both show the label and differ only in its
     * text.
     */
    private fun updateCopyButton(state: InviteState) {
        when (state) {
            InviteState.LOADING -> {
                requireView().findViewById<ProgressBar>(uk.co.valroro.lippert.R.id.invite_copy_button_progress)
                    .show()
                requireView().findViewById<DTextView>(uk.co.valroro.lippert.R.id.invite_copy_button_text)
                    .hide()
            }
            InviteState.RETRY -> {
                requireView().findViewById<ProgressBar>(uk.co.valroro.lippert.R.id.invite_copy_button_progress)
                    .hide()
                requireView().findViewById<DTextView>(uk.co.valroro.lippert.R.id.invite_copy_button_text)
                    .show()
                requireView().findViewById<DTextView>(uk.co.valroro.lippert.R.id.invite_copy_button_text)
                    .setText(uk.co.valroro.lippert.R.string.retry)
            }
            InviteState.COPY -> {
                requireView().findViewById<ProgressBar>(uk.co.valroro.lippert.R.id.invite_copy_button_progress)
                    .hide()
                requireView().findViewById<DTextView>(uk.co.valroro.lippert.R.id.invite_copy_button_text)
                    .show()
                requireView().findViewById<DTextView>(uk.co.valroro.lippert.R.id.invite_copy_button_text)
                    .setText(uk.co.valroro.lippert.R.string.copy_text)
            }
        }
    }


    /**
     * The title and the link both come from the same InviteModel emission.
     */
    private fun showInviteDetails(detailsModel: InviteModel) {
        requireView().findViewById<DTextView>(uk.co.valroro.lippert.R.id.invite_friends_text).text =
            detailsModel.getTitle()
        requireView().findViewById<DEditText>(uk.co.valroro.lippert.R.id.et_invite_link).setText(
            detailsModel.getLink()
        )
    }

    /**
     * Inside run, this is the HomeActivity; any other host skips the action bar update but still
     * gets the remaining changes.
     */
    private fun configureSystemBars() {
        (activity as? HomeActivity)?.run {
            actionBarController.update(this, buildShareContent())
        }
        requireActivity().setNavigationBarColor2(Color.BLACK)
        activity?.findViewById<BottomNavigationView?>(uk.co.valroro.lippert.R.id.bottom_nav_view)?.visibility =
            getGoneVisibility()

        activity?.findViewById<View?>(uk.co.valroro.lippert.R.id.actionbar_layout)?.visibility =
            getVisibleVisibility()

        val toolbar =
            activity?.findViewById<Toolbar?>(uk.co.valroro.lippert.R.id.tb)
        val params =
            toolbar?.layoutParams as AppBarLayout.LayoutParams?
        // Keep the toolbar fixed instead of scrolling it away
        params?.scrollFlags = 0
        // Assigning the params back makes the toolbar apply the changed scroll flags.
        toolbar?.layoutParams = params
    }


    /**
     * Clearing the subscriptions stops a late linkSubject value from opening a share sheet for a
     * destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        vm.inviteModel.removeObserver(detailsObserver)
        vm.shareState.removeObserver(copyStateObserver)
        disposables.clear()
        disposables = CompositeDisposable()
    }

    fun getGoneVisibility(): Int {
        return View.GONE
    }

    /**
     * requireContext throws if the fragment is not attached, so this is only valid while it is
     * attached.
     */
    fun buildShareContent(): ActionBarConfig {
        return ActionBarConfig.create(requireContext())
    }

    fun getVisibleVisibility(): Int {
        return View.VISIBLE
    }

    /**
     * Sends the emitted path, together with the host activity, to ShareBuilder.share.
     */
    private fun showShareDialog(path: String) {
        val shareBuilder = ShareBuilder()
        shareBuilder.share(
            path,
            "",
            requireActivity()
        )
    }

    companion object;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached here; the fragment manager adds the returned view to the container.
        return inflater.inflate(uk.co.valroro.lippert.R.layout.invite_fragment, container, false)
    }

    /**
     * InviteFragment is abstract, so this nested subclass is the one that gets instantiated; its
     * annotation names InviteFragment so the outer class's injected fields get filled.
     */
    @Suppress("unused")
    @AndroidEntryPoint(InviteFragment::class)
    class EntryPoint : Hilt_InviteFragment_EntryPoint()
}
