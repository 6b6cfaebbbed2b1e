package posting

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import javax.inject.Inject
import uk.co.valroro.domain.wall.addpost.PostOnWallFragment
import uk.co.valroro.lippert.R

/**
 * Opens the post screen over a screen of the home shell: a new post on a group's wall, or an edit
 * of one, revealed from the point where it was asked for.
 */
class PostOnWallNavigation @Inject constructor() {

    /**
     * [posVal]: the post is written from the feed, so its group is chosen on the screen; ([clickX],
     * [clickY]): where the reveal starts; [media]: the ids of the members that an edited post mentions.
     */
    class Params(
        val groupKey: String?,
        val posVal: Boolean = false,
        val clickX: Int = 0,
        val clickY: Int = 0,
        val postActionType: PostOnWallFragment.ActionType = PostOnWallFragment.ActionType.CREATE,
        val postId: Long = -1,
        val postCaption: String? = null,
        val media: List<Long>? = null
    ) {
        /** An edit, as the feed asks for it: [title] is the wall's key, ([height], [Width]) the reveal's start. */
        constructor(title: String?, postActionType: PostOnWallFragment.ActionType, postId: Long, postCaption: String?,
                    fromFeed: Boolean, height: Int, Width: Int, media: List<Long>?) :
            this(title, fromFeed, height, Width, postActionType, postId, postCaption, media)
    }

    fun openPostOnWallScreen(fragment: Fragment, params: Params) = open(fragment, params) {}

    /** [onPostChanged] runs once the post is made or saved. */
    fun open(fragment: Fragment, params: Params, onPostChanged: () -> Unit) {
        fragment.parentFragmentManager.setFragmentResultListener(POST_CHANGED, fragment) { _, _ -> onPostChanged() }
        fragment.findNavController().navigate(
            R.id.action_to_postOnWall,
            PostOnWallFragment.buildArguments(params.groupKey, PostOnWallFragment.ScreenType.POST, params.postActionType, params.postId,
                params.postCaption, params.posVal, params.clickX, params.clickY, null, params.media)
        )
    }

    private companion object {
        const val POST_CHANGED = "on_post_change"
    }
}
