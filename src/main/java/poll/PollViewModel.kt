package poll

import app.poll.QuestionModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** How a poll shows: its answers to choose from, their results, results kept back, or closed. */
enum class PollViewState { SHOW_SELECTION, SHOW_RESULT, SHOW_RESULT_WITH_RETURN, SHOW_POLL_HIDDEN_STATUS, SHOW_POLL_CLOSED }

typealias PollStatus = PollViewState

/** A poll as it shows: how, its answers by id, and when results are announced where they are kept back. */
data class PollViewModel(
    val state: PollViewState,
    val questionPresenters: Map<Long, QuestionPresenter>,
    val announcedText: String? = null
) {
    val status: PollViewState get() = state

    val questions: Set<Map.Entry<Long, QuestionPresenter>> get() = questionPresenters.entries

    fun isSelection() = state == PollViewState.SHOW_SELECTION
}

typealias PollState = PollViewModel

/** A choice of a poll's answers goes here, with the answer's id. */
interface PollListener {
    fun onPollOptionSelected(pollWidgetVM: PollPresenter, pollOptionId: Long)
}

typealias PollNavigator = PollListener

/** What one answer shows: its text, its share of the votes, whether the member chose it and can choose. */
data class QuestionState(val text: String, val percentage: Float, val voted: Boolean, val enabled: Boolean)

/** One answer of a poll; a tap on it goes to [onVote] while answers can be chosen. */
class QuestionPresenter(private val onVote: (QuestionModel) -> Unit) {
    private val mutableState = MutableLiveData<QuestionState>()
    private var question: QuestionModel? = null

    fun state(): LiveData<QuestionState> = mutableState

    fun bind(question: QuestionModel, percentage: Float) {
        this.question = question
        mutableState.value = QuestionState(question.question, percentage, question.voted, mutableState.value?.enabled ?: true)
    }

    fun enable() {
        mutableState.value = mutableState.value?.copy(enabled = true)
    }

    fun disable() {
        mutableState.value = mutableState.value?.copy(enabled = false)
    }

    fun onClicked() {
        question?.let(onVote)
    }
}
