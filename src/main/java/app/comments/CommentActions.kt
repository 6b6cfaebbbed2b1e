package app.comments

import io.reactivex.Observable

/** What the comment rows ask the comments screen to open: links, posts, pictures, videos, hashtags and members. */
class CommentActions(presenter: CommentWidgetPresenter) {
    val links: Observable<String> = presenter.replySubject.map { it.url }
    val postClicks: Observable<Long> = presenter.postIdSubject
    val menuActions: Observable<String> = presenter.gifSubject
    val imageClicks = presenter.imagesSubject
    val videoClicks = presenter.videoSubject
    val hashtagClicks: Observable<String> = presenter.hashTagSubject
    val profileClicks: Observable<Long> = presenter.userIdSubject
}
