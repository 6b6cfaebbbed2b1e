/*
 * Wraps restoreOwnedSubscriptions in a WorkManager RxWorker. The Completable it returns maps to
 * Result.success when it completes and to Result.failure on any error, so every run ends in a
 * definite result.
 */
package uk.co.valroro.feature.paywall.data.verify

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import io.reactivex.Single
import billing.RestoreOwnedSubscriptions

/**
 * Runs [restoreOwnedSubscriptions] once. This job does not have retry logic on failure.
 */
internal class VerifyPurchasesRxWorker(
    context: Context,
    workParams: WorkerParameters,
    private val restoreOwnedSubscriptions: RestoreOwnedSubscriptions,
) : RxWorker(context, workParams) {

    private val appContext: Context = context

    override fun createWork(): Single<Result> {
        return restoreOwnedSubscriptions()
            .toSingleDefault(Result.success())
            .onErrorReturn { Result.failure() }
    }
}
