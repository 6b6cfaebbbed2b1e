/*
 * Wraps the OneTimeWorkRequest.Builder constructor as a function value, so a scheduler can pass in
 * a worker class and get a fresh builder on each call.
 */
package billing2

import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest

/**
 * Supplies a [OneTimeWorkRequest.Builder] for the given worker class.
 */
internal class DefaultRequestFactory : (Class<out ListenableWorker?>) -> OneTimeWorkRequest.Builder {

    override fun invoke(worker: Class<out ListenableWorker?>): OneTimeWorkRequest.Builder {
        return OneTimeWorkRequest.Builder(worker)
    }

    companion object {

        val instance = DefaultRequestFactory()
    }
}
