/*
 * Drives the action bar for a group screen through one LiveData of ActionBarConfig. setGroup picks
 * the config: for a hashtag-style key it posts a follow state and asks the repository which
 * hashtags the user follows, otherwise it posts a group config built from the group's flags.
 * toggleFollow reads the action the bar is offering, calls the matching repository method and, on
 * success, refreshes so the bar flips. Every subscription goes into one CompositeDisposable, which
 * dispose() clears.
 */
package app.groupmembers2

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import either.getOrThrow
import hashtags.HashtagsRepository
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import app.ext.liveDataOf
import actionbar.ActionBarConfig
import oh.FollowAction.Action
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.disciple.core.kernel.model.entity.Group

class ActionBarViewModel(
    private val application: Application,
    private val hashtagsRepository: HashtagsRepository,
    val groupKey: String,
    private val isFollowable: Boolean,
    private val leftIconMode: LeftIconMode?
) {
    private val disposables = CompositeDisposable()

    val state: MutableLiveData<ActionBarConfig> = liveDataOf(ActionBarConfig.initial(false))

    fun refreshFollowState() {
        // getOrThrow turns a failed result into an error, so the onError branch covers both stream
        // and repository failures and posts NONE, which toggleFollow ignores.
        hashtagsRepository.getFollowedHashtags()
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = {
                    Log.e("ActionbarSubVM", "setFollowingHashtagState", it)
                    state.postValue(ActionBarConfig.FollowState(groupKey, Action.NONE))
                },
                onNext = { hashtags ->
                    if (Group.isGroupKey(groupKey)) {
                        // The action shown is the opposite of the current state: a followed key
                        // offers UNFOLLOW, an unfollowed one offers FOLLOW.
                        val isFollowing = hashtags.any { it.text == groupKey }
                        state.postValue(
                            ActionBarConfig.FollowState(
                                groupKey,
                                if (isFollowing) Action.UNFOLLOW else Action.FOLLOW
                            )
                        )
                    }
                })
            .addTo(disposables)
    }

    /** Follows the hashtag, or stops following it, as the bar offers; the bar then shows the other. */
    fun toggleFollow() {
        // Reads the last dispatched value; a NONE action, a null state or any other config type
        // returns without a call.
        val action = (state.value as? ActionBarConfig.FollowState)?.action
        val call = when (action) {
            Action.FOLLOW -> hashtagsRepository.followHashTag(groupKey)
            Action.UNFOLLOW -> hashtagsRepository.unfollowHashTag(groupKey)
            else -> return
        }
        call.map { it.getOrThrow() }
            .subscribeBy(onError = { Log.e("ActionbarSubVM", "toggleFollow", it) }, onNext = { refreshFollowState() })
            .addTo(disposables)
    }

    fun setGroup(group: Group) {
        if (Group.isGroupKey(groupKey)) {
            state.postValue(ActionBarConfig.FollowState(groupKey))
            refreshFollowState()
        } else {
            val name = group.name
            // Example: a visible group that is not active gives canFollow true; an active one
            // gives false, though canMute is then true whatever isFollowable is.
            val canFollow = !group.isHidden && !group.isActive
            val canMute = isFollowable || group.isActive
            val mode = leftIconMode ?: LeftIconMode.NONE
            state.postValue(ActionBarConfig.GroupConfig(name, canFollow, mode, canMute))
        }
    }

    fun setDisplayName(displayName: String, ownProfile: Boolean = false) {
        state.postValue(ActionBarConfig.DisplayNameConfig(displayName, ownProfile))
    }

    fun setMuted(muted: Boolean) {
        state.postValue(ActionBarConfig.MutedConfig(application, muted))
    }
    
    fun dispose() {
        disposables.clear()
    }
}
