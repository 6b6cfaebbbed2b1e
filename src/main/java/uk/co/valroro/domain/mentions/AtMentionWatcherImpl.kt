/*
 * Drives an at-mention and hashtag autocomplete popup for a MentionEditText. Tokens that start
 * with '@' or '#' are observed from the text, filtered, debounced and sent to MentionsRepository
 * searches, and the results fill adapters in a RecyclerView that slides in and out. Lifecycle
 * events set the order: ON_CREATE builds the views and adapters, ON_RESUME starts the streams, and
 * ON_PAUSE or ON_DESTROY clears them. The suppressed and hiding flags are shared across streams
 * and animations so that programmatic edits and cancelled animations don't reopen or wrongly hide
 * the popup.
 */
package uk.co.valroro.domain.mentions

import io.reactivex.android.schedulers.AndroidSchedulers
import android.annotation.SuppressLint
import android.animation.Animator
import android.util.Log
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.autocomplete.AutoCompletionToken
import app.autocomplete.observeTokens
import mentions.AtMentionWatcher
import mentions.FriendAdapter
import chooser.HashtagAdapter
import errors.CommentErrorView
import app.network.DeviceHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import com.jakewharton.rxbinding3.widget.textChangeEvents
import mentions.MentionsRepository
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.lippert.R
import app.widget.MentionEditText
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class AtMentionWatcherImpl(
    private val rootView: View,
    private val editText: MentionEditText,
    private val mentionsRepository: MentionsRepository,
    private val appRepository: AppRepository,
    private val network: DeviceHelper,
    private val currentUserId: Long
) : AtMentionWatcher, LifecycleEventObserver {
    /**
     * Cleared rather than disposed in stopWatching, so it stays usable and the next ON_RESUME can
     * add new subscriptions to it.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Error view attached to the edit text; onSearchError shows it when a search fails while
     * offline.
     */
    private val editTextHelper = CommentErrorView(editText)

    /**
     * True while text is being changed on purpose, so filteredTokens drops tokens during that time
     * and no new search starts.
     */
    private var suppressed = false
    private var userSelectedListener: ((Long) -> Unit)? = null
    /**
     * Null means every token passes the filter; otherwise only tokens for which it returns true
     * reach the searches.
     */
    private var tokenFilter: ((AutoCompletionToken) -> Boolean)? = null

    /**
     * Set only in setupChooser on ON_CREATE, so hideChooser, reset or any search result before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var usersAdapter: FriendAdapter
    private lateinit var hashtagsAdapter: HashtagAdapter

    private lateinit var container: View

    private var containerAnimator: ViewPropertyAnimator? = null

    /**
     * Tells the hide animation's end listener whether it may still set the container to GONE;
     * showChooser sets it back to false to stop that.
     */
    private var hiding = false

    private enum class TokenType {
        HASHTAGS,
        MENTIONS,
    }

    /**
     * Cancels any running slide and disposes every stream, leaving the popup where it is; a later
     * ON_RESUME subscribes again.
     */
    fun stopWatching() {
        containerAnimator?.cancel()
        subscriptions.clear()
    }

    /**
     * Any handle other than '@' or '#' throws here, and inside a stream that ends it through
     * onError.
     */
    private fun resolveTokenType(token: AutoCompletionToken): TokenType =
        when (token.handle) {
            '@' -> TokenType.MENTIONS
            '#' -> TokenType.HASHTAGS
            else -> throw UnsupportedOperationException("Unsupported handle=${token.handle}")
        }

    /**
     * Returns null both when the text is null and when it is empty.
     */
    override fun getQuery(): String? = editText.text?.toString()?.takeIf { it.isNotEmpty() }

    override fun setResultFilter(filter: ((AutoCompletionToken) -> Boolean)?) {
        tokenFilter = filter
    }

    override fun setOnUserIdSelected(onSelected: (Long) -> Unit) {
        userSelectedListener = onSelected
    }

    override fun reset() {
        hideChooser()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> setupChooser()
            Lifecycle.Event.ON_RESUME -> subscribeTokens()
            Lifecycle.Event.ON_PAUSE -> stopWatching()
            Lifecycle.Event.ON_DESTROY -> stopWatching()
            else -> {
                // ignore
            }
        }
    }

    /**
     * The slide distance in pixels, used both as the hidden start position and as the hide target;
     * for example, a 200px dimension makes the popup move from translationY 200 to 0.
     */
    private fun getChooserOffset() =
        container.resources.getDimensionPixelOffset(R.dimen.mention_chooser).toFloat()

    private fun showChooser() {
        // Does nothing if the popup is already fully shown, but does run while a hide is in
        // progress so that the slide reverses.
        if (View.VISIBLE == container.visibility && !hiding) {
            return
        }
        // Cleared before the old animator is cancelled so that the hide's end listener can't set
        // the container to GONE.
        hiding = false
        container.apply {
            visibility = View.VISIBLE
            translationY = getChooserOffset()
        }

        containerAnimator?.cancel()
        containerAnimator = container.animate()
            .translationY(0f)
            .setDuration(300)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {
                    container.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    container.visibility = View.VISIBLE
                }
            })
        containerAnimator?.start()
    }

    private fun hideChooser() {
        // GONE or INVISIBLE popups are left alone, which also makes reset a no-op when nothing is
        // shown.
        if (View.VISIBLE != container.visibility) {
            return
        }
        containerAnimator?.cancel()
        hiding = true
        containerAnimator = container.animate()
            .translationY(getChooserOffset())
            .setDuration(300)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {
                    container.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Skipped if showChooser ran after this hide began, because then the popup
                    // must stay visible.
                    if (hiding) container.visibility = View.GONE
                }

            })
        containerAnimator?.start()
    }

    private fun setupChooser() {
        // Picking a user inserts "@username", passes the id to the listener as a Long, then hides
        // the popup.
        usersAdapter = FriendAdapter {
            insertMention("@${it.username}")
            userSelectedListener?.invoke(it.id.toLong())
            reset()
        }
        // Hashtag text is inserted exactly as the adapter supplies it, with no prefix added.
        hashtagsAdapter = HashtagAdapter {
            insertMention(it.text)
            reset()
        }
        container = rootView.findViewById<View>(R.id.atmention_chooser).apply {
            findViewById<RecyclerView>(R.id.mention_users_recycler).apply {
                layoutManager = LinearLayoutManager(context)
                // The hashtags come first in the combined list; each search clears the other
                // adapter, so only one kind shows at a time.
                adapter = ConcatAdapter(listOf(hashtagsAdapter, usersAdapter))
            }
        }
        // Any change to the cursor or selection closes the popup.
        editText.setOnSelectionChanged {
            reset()
        }
    }

    private fun insertMention(text: String) {
        // The flag brackets replaceText so that the token this edit produces is filtered out of
        // filteredTokens.
        suppressed = true
        editText.replaceText(text)
        suppressed = false
    }

    private fun subscribeTokens() {
        val tokens = editText.observeTokens(charArrayOf('@', '#'))
            .observeOn(AndroidSchedulers.mainThread())

        // Debouncing waits until tokens stop for 250 ms, so typing "@j", "@jo", "@jon" quickly
        // sends one search for the last one only.
        val filteredTokens = tokens
            .filter { !suppressed }
            .filter { tokenFilter == null || tokenFilter?.invoke(it) == true }
            .debounce(250, TimeUnit.MILLISECONDS)

        // The unfiltered tokens go here, so changes of prefix are seen even while searches are
        // suppressed.
        subscribePrefixChanges(tokens)

        if (appRepository.appFeatures().areHashtagsEnabled()) {
            subscribeUserSearch(filteredTokens)
            subscribeHashtagSearch(filteredTokens)
        } else {
            subscribeUserSearch(filteredTokens)
        }
    }

    private fun onSearchError() {
        // The error view is shown only when the device is offline and the view isn't already
        // showing; errors while online only go to the log.
        if (!network.isOnline && !editTextHelper.isShowing()) {
            editTextHelper.show()
        }
    }

    private fun subscribeHashtagSearch(tokens: Observable<AutoCompletionToken>) {
        // Constraints containing a space or newline never start a search; a repeated constraint is
        // skipped, and switchMapSingle drops the result of an older query once a newer one starts.
        val hashtagsObservable = tokens
            .filter { resolveTokenType(it) == TokenType.HASHTAGS }
            .map { it.constraint.toString() }
            .filter { !it.contains(' ') && !it.contains('\n') }
            .distinctUntilChanged()
            .doOnNext { "Querying hashtag by '${it}'" }
            .switchMapSingle { q ->
                mentionsRepository.searchHashtags(q)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { e ->
                        Log.e(
                            TAG,
                            "Failed to find hash tags",
                            e
                        )
                    }
                    .doOnError { onSearchError() }
                    .onErrorReturnItem(listOf())
            }

        hashtagsObservable.subscribeBy(
            onError = { Log.e(TAG, "AtMentionWatcher.onAwaitMoreHashtags() failed to find hash tags") }
        ) {
            // An empty list, including the one substituted after an error, hides the popup instead
            // of showing it empty.
            if (it.isEmpty()) {
                reset()
            } else {
                usersAdapter.replaceItems(listOf())
                hashtagsAdapter.replaceItems(it)
                showChooser()
            }
        }
            .let {
                it.addTo(subscriptions)
            }
    }

    /**
     * Hides the popup when the handle changes, for example from '@' to '#', or when the text
     * becomes empty; the first token also counts, because distinctUntilChanged passes its first
     * item.
     */
    private fun subscribePrefixChanges(tokens: Observable<AutoCompletionToken>) {
        tokens
            .map { it.handle }
            .distinctUntilChanged()
            .doOnNext { "Prefix changed to '${it}'. Hiding mentions view." }
            .map { }
            .mergeWith(
                // on text is empty
                editText.textChangeEvents()
                    .filter { it.text.isEmpty() }
                    .doOnNext { }
                    .map { }
            )
            .doOnNext {
                // Prevents a new search term from being generated while the mentions view is hidden
                suppressed = true
            }.subscribeBy(onError = {

        }) {
            reset()
            suppressed = false
        }.let {
            it.addTo(subscriptions)
        }
    }

    private fun subscribeUserSearch(tokens: Observable<AutoCompletionToken>) {
        val usersObservable = tokens
            .filter { resolveTokenType(it) == TokenType.MENTIONS }
            .map { it.constraint.toString() }
            .filter { it.length <= 26 }
            .filter { !it.contains('\n') }
            .distinctUntilChanged()
            .doOnNext { "Querying user by '${it}'" }
            .switchMapSingle {
                // The current user's id is passed as a string together with the constraint.
                mentionsRepository.searchUsers(it, currentUserId.toString())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { e ->
                        Log.e(
                            TAG,
                            "Failed to find user mentions",
                            e
                        )
                    }
                    .doOnError { onSearchError() }
                    // Discard errors!! Otherwise, the subscription might be broken if there's a single failure to contact the backend
                    .onErrorReturnItem(listOf())
            }

        usersObservable.subscribeBy(
            onError = { Log.e(TAG, "AtMentionWatcher.onAwaitMoreUserData() failed to find user mentions") }
        ) {
            // As with hashtags, an empty or failed result hides the popup; otherwise the user list
            // is shown and the hashtag list is cleared.
            if (it.isEmpty()) {
                reset()
            } else {
                usersAdapter.replaceItems(it)
                hashtagsAdapter.replaceItems(listOf())
                showChooser()
            }
        }
            .let {
                it.addTo(subscriptions)
            }
    }

    companion object {
        private const val TAG = "AtMentionWatcherImpl"
    }
}
