/*
 * One poll option whose vote fields PollModel.applyVotes updates in place.
 */
package app.poll

data class QuestionModel(
    val id: Long,
    val question: String,
    var voted: Boolean,
    var votesCount: Int
)
