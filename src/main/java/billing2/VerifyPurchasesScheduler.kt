/*
 * Schedules background purchase verification through WorkManager as one unique job named
 * VERIFY_PURCHASES. enqueue builds a one-time request for VerifyPurchasesRxWorker that waits one
 * minute, needs a connected network and retries with linear backoff. REPLACE cancels any
 * unfinished job of that name, so repeated calls keep only the latest. cancel removes the job by
 * the same name.
 */
package billing2

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import verification.VerifyPurchaseJob
import uk.co.valroro.feature.paywall.data.verify.VerifyPurchasesRxWorker

class VerifyPurchasesScheduler(
    private val workManager: WorkManager
) : VerifyPurchaseJob {

    private var constraintsFactory: () -> Constraints.Builder = DefaultConstraintsFactory.instance

    private var requestFactory: (Class<out ListenableWorker?>) -> OneTimeWorkRequest.Builder = DefaultRequestFactory.instance

    constructor(context: Application) : this(WorkManager.getInstance(context))

    override fun enqueue() {
        val constraints = constraintsFactory()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = requestFactory(VerifyPurchasesRxWorker::class.java)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
            .build()

        workManager.enqueueUniqueWork("VERIFY_PURCHASES", ExistingWorkPolicy.REPLACE, request)
    }

    override fun cancel() {
        workManager.cancelUniqueWork("VERIFY_PURCHASES")
    }

}
