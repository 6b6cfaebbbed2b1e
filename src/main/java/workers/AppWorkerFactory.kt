package workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import billing.RestoreOwnedSubscriptions
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import uk.co.valroro.feature.paywall.data.verify.VerifyPurchasesRxWorker

/**
 * Makes the app's workers with their dependencies. A class that it does not know is left to
 * WorkManager's default factory.
 */
@Singleton
class AppWorkerFactory @Inject constructor(
    private val restoreOwnedSubscriptions: Provider<RestoreOwnedSubscriptions>
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? = when (workerClassName) {
        VerifyPurchasesRxWorker::class.java.name ->
            VerifyPurchasesRxWorker(appContext, workerParameters, restoreOwnedSubscriptions.get())
        else -> null
    }
}
