package billing2

import androidx.work.Constraints

/**
 * Supplies a fresh [Constraints.Builder] for each scheduled request.
 */
internal class DefaultConstraintsFactory : () -> Constraints.Builder {

    override fun invoke(): Constraints.Builder {
        return Constraints.Builder()
    }

    companion object {

        /**
         * Holds no state, so one instance is shared by every caller.
         */
        val instance = DefaultConstraintsFactory()
    }
}
