/*
 * Turns a PollModel into one of the PollViewState screens and publishes it through LiveData, with
 * one QuestionPresenter per question. setPoll must come first: until then, applyState,
 * applyVoteResult and voted do nothing. Each show method posts a PollViewModel that shares the
 * same presenter map, and enables or disables the questions to match. A tapped option reaches the
 * navigator only while the selection screen is shown. Otherwise, and for some refreshes,
 * shouldRefresh is set to true so the observer can reload.
 */
package poll

import androidx.lifecycle.MutableLiveData
import uk.co.valroro.disciple.core.service.posts.dto.PollVoteResponseDto
import app.poll.PollModel
import app.poll.QuestionModel

class PollPresenter(private val navigator: PollNavigator? = null) {

  private val state: MutableLiveData<PollViewModel> = MutableLiveData()
  private val shouldRefresh = MutableLiveData<Boolean>()

  private var currentPoll: PollModel? = null

  private val questionPresenters = LinkedHashMap<Long, QuestionPresenter>()

  /**
   * An ended poll is always closed. Example: results hidden until finished, not ended, not voted
   * and not hidden until voted gives SHOW_RESULT_WITH_RETURN with isFeed true, and SHOW_SELECTION
   * with isFeed false.
   */
  fun determineState(poll: PollModel, isFeed: Boolean): PollViewState {
    val onlyVisibleWhenFinished = poll.resultsHiddenUntilFinished
    val onlyVisibleWhenVoted = poll.resultsHiddenUntilVoted

    return when {
      poll.isEnded -> PollViewState.SHOW_POLL_CLOSED
      onlyVisibleWhenFinished && !poll.isEnded && poll.hasVoted -> when {
        isFeed -> PollViewState.SHOW_POLL_HIDDEN_STATUS
        else -> PollViewState.SHOW_SELECTION
      }
      onlyVisibleWhenFinished && !poll.isEnded && !poll.hasVoted -> when {
        !onlyVisibleWhenVoted && isFeed -> PollViewState.SHOW_RESULT_WITH_RETURN
        else -> PollViewState.SHOW_SELECTION
      }
      onlyVisibleWhenVoted && !poll.hasVoted -> PollViewState.SHOW_SELECTION
      !onlyVisibleWhenFinished && !onlyVisibleWhenVoted && !poll.hasVoted && isFeed -> PollViewState.SHOW_RESULT_WITH_RETURN
      isFeed -> PollViewState.SHOW_RESULT
      else -> PollViewState.SHOW_SELECTION
    }
  }

  fun applyVoteResult(result: PollVoteResponseDto) {
    currentPoll?.let { poll ->
      poll.applyVotes(result.poll.questions)
      // Questions that have no presenter under their id are skipped.
      poll.questionModels.forEach { question ->
        questionPresenters[question.id]?.bind(question, poll.getVotePercentage(question))
      }
      // The poll is always judged as the feed case here, whatever screen was showing before.
      applyState(isFeed = true)
    }
  }

  fun onStateChanged(): MutableLiveData<PollViewModel> {
    return state
  }

  fun onShouldRefresh(): MutableLiveData<Boolean> {
    return shouldRefresh
  }

  fun refresh() {
    // isFeed is false while a result screen shows and true otherwise, so repeated refreshes toggle
    // between screens. Example: for an open poll with no hidden results and no vote,
    // SHOW_RESULT_WITH_RETURN becomes SHOW_SELECTION and back.
    state.value?.let { model ->
      applyState(model.state != PollViewState.SHOW_RESULT && model.state != PollViewState.SHOW_RESULT_WITH_RETURN)

      // This checks model, which is the state from before applyState ran.
      if (model.state == PollViewState.SHOW_POLL_CLOSED || model.state == PollViewState.SHOW_POLL_HIDDEN_STATUS) {
        shouldRefresh.value = true
      }
    }
  }

  fun setPoll(poll: PollModel) {
    currentPoll = poll

    // Presenters from a previous poll are dropped. Each new presenter reports taps back to voted.
    questionPresenters.clear()
    poll.questionModels.map {
      it.id to QuestionPresenter(this::voted).apply {
        bind(it, poll.getVotePercentage(it))
      }
    }.forEach { questionPresenters[it.first] = it.second }

    // hasVoted is passed as isFeed, so a poll the user has voted on is judged as the feed case.
    applyState(poll.hasVoted)
  }

  fun showHiddenStatus() {
    // Only this state carries the end time, which is null when no poll is set.
    state.value = PollViewModel(PollViewState.SHOW_POLL_HIDDEN_STATUS, questionPresenters, currentPoll?.endTime)
  }

  fun showClosed() {
    state.value = PollViewModel(PollViewState.SHOW_POLL_CLOSED, questionPresenters)
    disableQuestions()
  }

  fun disableQuestions() {
    questionPresenters.forEach {
      it.value.disable()
    }
  }

  fun enableQuestions() {
    questionPresenters.forEach {
      it.value.enable()
    }
  }

  fun showResult() {
    state.value = PollViewModel(PollViewState.SHOW_RESULT, questionPresenters)
    disableQuestions()
  }

  fun showResultWithReturn() {
    state.value = PollViewModel(PollViewState.SHOW_RESULT_WITH_RETURN, questionPresenters)
    disableQuestions()
  }

  fun showSelection() {
    state.value = PollViewModel(PollViewState.SHOW_SELECTION, questionPresenters)
    enableQuestions()
  }

  fun applyState(isFeed: Boolean) {
    currentPoll?.let { poll ->
      when (determineState(poll, isFeed)) {
        PollViewState.SHOW_SELECTION -> showSelection()
        PollViewState.SHOW_RESULT -> showResult()
        PollViewState.SHOW_RESULT_WITH_RETURN -> showResultWithReturn()
        PollViewState.SHOW_POLL_HIDDEN_STATUS -> showHiddenStatus()
        PollViewState.SHOW_POLL_CLOSED -> showClosed()
      }
    }
  }

  fun voted(question: QuestionModel) {
    if (currentPoll == null) return
    val state = state.value
    // A null state counts as not selecting.
    if (state?.isSelection() == true) {
      navigator?.onPollOptionSelected(this, question.id)
    } else {
      shouldRefresh.value = true
    }
  }

  fun onSkipVoteClicked() {
    // Judging the poll as non-feed always gives SHOW_SELECTION, except for an ended poll, which
    // gives SHOW_POLL_CLOSED.
    applyState(false)
  }
}
