/*
 * Lets a host drive the comment composer. The host sets assetType and targetId, and each call here
 * is then forwarded to a CommentInputWidgetVM that is built on first use and gets this object as
 * its CommentHost. Messages for the host are published through the message LiveData.
 */
package app.comments

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import app.comments.input.CommentInputWidgetVM
import app.disposables.Disposer
import eventbus.DiscipleEventBus
import stickers.StickersRepository
import app.host.CommentHost
import mentions.AtMentionWatcher
import io.reactivex.subjects.PublishSubject as EventStream
import subscription.SubscriptionViewModel
import app.rx.DisposableBag
import app.comments.repository.CommentsRepositoryV2
import uk.co.valroro.disciple.core.repository.precard.PreviewCardRepository
import uk.co.valroro.model.AssetType
import postscache.PostsV2Cache

class CommentComposerViewModel(
  context: Application,
  stickersRepository: StickersRepository,
  commentsRepositoryV2: CommentsRepositoryV2,
  accountRepository: AccountRepository,
  previewCardRepository: PreviewCardRepository,
  discipleEventBus: DiscipleEventBus,
  postsV2Cache: PostsV2Cache,
  subscriptionVM: SubscriptionViewModel
) : ViewModel(), CommentHost, Disposer {

  override val trash: DisposableBag = DisposableBag()

  /**
   * Reading this builds the interactor if it does not exist yet. It is the same stream that
   * resetEditEvent returns.
   */
  val mentionResults: EventStream<Long>
    get() = interactor.deleteCommentEvents

  private val messageLive = MutableLiveData<CommentHost.HostMessage>()
  override val message: MutableLiveData<CommentHost.HostMessage>
    get() = messageLive

  // propertys set by the host
  lateinit var assetType: AssetType
  var targetId: Long = 0
  /**
   * Built once, on first access, from the assetType and targetId set at that moment. assetType
   * must be set before any member that uses interactor is called, or the lateinit read throws.
   * Later changes to either field are not seen by the interactor.
   */
  val interactor: CommentInputWidgetVM by lazy { CommentInputWidgetVM(assetType, context, stickersRepository, commentsRepositoryV2, targetId, accountRepository, previewCardRepository, this, discipleEventBus, postsV2Cache, subscriptionVM) }
  private var replyTarget: CommentsViewModel? = null

  // host api

  fun setReplyTarget(target: CommentsViewModel?) {
    // The target is kept here and also handed to the interactor, and a null target is passed on
    // the same way.
    replyTarget = target
    interactor.setView(target)
  }

  fun editComment(postId: String?, commentId: String, text: CharSequence?, mentions: List<Long>) {
    interactor.editComment(postId, commentId, text, mentions)
  }

  fun resetDraft() {
    interactor.updateSubmitEnabled()
  }

  fun setAtMentionWatcher(atMentionWatcher: AtMentionWatcher) {
    interactor.setAtMentionWatcher(atMentionWatcher)
  }

  /** The composer's names: the edit given up (its comment's id), and a reply started. */
  fun resetEditEvent() = interactor.deleteCommentEvents

  /**
   * The post id is passed in the trackId position of submitWithAuthor.
   */
  fun replyToComment(text: String?, postId: Long, commentId: Long, author: String) = submitWithAuthor(text, postId, commentId, author)

  fun submitWithAuthor(text: String?, trackId: Long, commentId: Long, author: String) {
    interactor.submitWithAuthor(text, trackId, commentId, author)
  }
}
