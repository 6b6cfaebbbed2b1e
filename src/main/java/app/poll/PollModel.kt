/*
 * Holds a poll's options and end time, and derives display values from them: vote shares, whether
 * the user voted, whether the poll ended and a printable end time. applyVotes changes the existing
 * QuestionModel objects in place and skips DTOs whose ids are not in the list.
 */
package app.poll

import kotlin.math.abs
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.service.posts.dto.QuestionDto

data class PollModel(
        val id: Long,
        val endsAt: DateTime?,
        val resultsHiddenUntilFinished: Boolean,
        val resultsHiddenUntilVoted: Boolean,
        val questionModels: List<QuestionModel>
) {

    val endTime: String
        get() = endsAt?.let { dateFormat.print(it) } ?: ""

    fun getVotePercentage(option: QuestionModel): Float {
        findQuestion(option.id)?.let {
            val x = abs(it.votesCount)
            // Shares use absolute counts. Counts 3, 1 and 0 give 3/4 = 0.75 for the first option,
            // and an all-zero total returns 0 rather than dividing by zero.
            val y = questionModels.sumOf { abs(it.votesCount) }

            if (y == 0) {
                return 0f
            }

            return (x.toDouble() / y.toDouble()).toFloat()

        }

        return 0f
    }

    val hasVoted: Boolean
        get() = questionModels.any { it.voted }

    /**
     * A poll without an end time never counts as ended.
     */
    val isEnded: Boolean
        get() = endsAt?.isBeforeNow ?: false

    fun findQuestion(id: Long): QuestionModel? {
        return questionModels.firstOrNull { it.id == id }
    }

    fun applyVotes(questions: List<QuestionDto>) {
        questions.forEach {
            questionModels.firstOrNull { model -> model.id == it.id }?.let { question ->
                question.votesCount = it.votesCount
                question.voted = it.voted
            }
        }
    }

    companion object

}
