/*
 * Wraps a runtime permission request so a caller runs a callback once the permissions are held. A
 * Builder registers a multiple-permissions launcher on an activity or fragment and forwards full
 * grants into a subject; request then either runs the callback at once or launches the system
 * prompt and waits for the first grant. When a request is not fully granted and no rationale
 * should be shown, a dialog offers to open the app's settings page.
 */
package app.permission

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import common.resources.DialogBuilderScope
import common.resources.showDialog as showAlertDialog
import common.resources.showDialogFragment
import logging.logError
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.subjects.PublishSubject

class PermissionRequest(
    private val permissionVerifier: PermissionVerifier,
    private val launcher: ActivityResultLauncher<Array<String>>,
    private val results: Observable<Boolean>,
    private val permissions: Array<String>
    ) {

    /**
     * Starts out disposed, so the first request and cancel have nothing live to end.
     */
    private var subscription: Disposable = Disposable.disposed()

    fun request(onGranted: () -> Unit) {
        // Ends any earlier wait, so only the latest callback can fire.
        subscription.dispose()
        if (permissionVerifier.hasPermissions(permissions)) {
            return onGranted()
        }
        // Launching inside doOnSubscribe means the subject already has this observer when the
        // result arrives; take(1) with ignoreElements completes on the first grant, which runs
        // onGranted. Denials emit nothing, so the wait stays open until cancel or the next
        // request.
        subscription = results.take(1)
            .ignoreElements()
            .doOnSubscribe { launcher.launch(permissions) }
            .subscribeBy(RequestErrorHandler) {
                onGranted()
            }
    }

    fun cancel() {
        subscription.dispose()
    }

    object RequestErrorHandler : (Throwable) -> Unit {
        override fun invoke(th: Throwable) {
            logError(PermissionRequest::class, th, "PermissionRequest#RequestPermission")
        }
    }

    class Builder(private val permissionVerifier: PermissionVerifier) {

        /**
         * Must be called before the activity is started, since androidx only accepts
         * registerForActivityResult before that point.
         */
        fun forActivity(activity: ComponentActivity, permissions: Array<String>): PermissionRequest {
            val results = PublishSubject.create<Boolean>()
            val launcher = activity
                .registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
                    val result = map.isNotEmpty() && map.values.reduce { acc, granted -> acc && granted }
                    if (result) {
                        results.onNext(result)
                    } else if (!permissionVerifier.shouldShowRationale(activity, permissions)) {
                        activity.showAlertDialog(builder = rationaleDialog(activity)).show()
                    }
                }

            return PermissionRequest(
                permissionVerifier, launcher, results, permissions
            )
        }

        fun forFragment(fragment: Fragment, permissions: Array<String>): PermissionRequest {
            val results = PublishSubject.create<Boolean>()
            val launcher = fragment
                .registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
                    val result = map.isNotEmpty() && map.values.reduce { acc, granted -> acc && granted }
                    if (result) {
                        results.onNext(result)
                    } else if (!permissionVerifier.shouldShowRationale(
                            fragment.requireActivity(),
                            permissions
                        )
                    ) {
                        fragment.showDialogFragment(builder = rationaleDialog(fragment.requireActivity())).show()
                    }
                }

            return PermissionRequest(
                permissionVerifier, launcher, results, permissions
            )
        }

        /**
         * The positive button opens the settings screen; the trailing Unit makes the lambda return
         * Unit whatever the setters return.
         */
        private fun rationaleDialog(activity: Activity) = { d: DialogBuilderScope ->
            d.setMessage(activity.getString(R.string.permission_rationale_message))
            d.title = activity.getString(R.string.permission_rationale_title)
            d.setPositiveClickListener {
                openAppSettings(activity)
            }
            d.setPositiveText(activity.getString(android.R.string.ok))
            d.setNegativeText(activity.getString(android.R.string.cancel))

            Unit
        }

        fun openAppSettings(activity: Activity) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI names this app, so the details page for this app opens.
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
        }

    }

    companion object

}
