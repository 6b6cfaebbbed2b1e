/*
 * Reduces a poll's finished state, vote status and two result-visibility flags to one of five
 * display states. The UI can use it to choose between a voting form, visible results and a notice
 * that results are hidden.
 */
package uk.co.valroro.disciple.core.repository.posts.model.value

import androidx.annotation.Keep

import app.posts.Poll

@Keep
enum class PollDisplayState {
    VOTE_FOR,
    VOTED_RESULTS,
    CANT_SEE_RESULTS_UNTIL_VOTE,
    FINISHED,
    VOTED_NO_RESULTS;


    companion object {
        fun decideState(poll: Poll): PollDisplayState {
            val resultsHiddenUntilFinished = poll.resultsHiddenUntilFinished
            val resultsHiddenUntilVoted = poll.resultsHiddenUntilVoted
            // Order matters: a finished poll is FINISHED whatever its flags. For example, results
            // hidden until finished and no vote yet gives CANT_SEE_RESULTS_UNTIL_VOTE, the same
            // state as results hidden until voted with no vote.
            return when {
                poll.isFinished -> FINISHED
                resultsHiddenUntilFinished && !poll.isFinished && poll.hasVoted() -> VOTED_NO_RESULTS
                resultsHiddenUntilFinished && !poll.isFinished && !poll.hasVoted() -> CANT_SEE_RESULTS_UNTIL_VOTE
                resultsHiddenUntilVoted && !poll.hasVoted() -> CANT_SEE_RESULTS_UNTIL_VOTE
                poll.hasVoted() -> VOTED_RESULTS
                else -> VOTE_FOR
            }
        }
    }
}
