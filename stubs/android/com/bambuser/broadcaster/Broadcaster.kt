// Stand-in for the Bambuser broadcaster SDK's broadcaster (not served by a registry that this build
// reaches). A plain broadcaster: it captures and sends nothing; starting a broadcast tells the
// observer that it connects, then captures with a new broadcast id, and stopping it that it is idle.
// The uplink test reports no speed of its own: the app reads its bandwidth elsewhere.
package com.bambuser.broadcaster

import android.content.Context
import android.view.SurfaceView
import java.util.UUID

enum class BroadcastStatus { IDLE, CONNECTING, CAPTURING, RECONNECTING, FINISHING }

enum class CameraError { VIDEO_UNAVAILABLE, AUDIO_UNAVAILABLE }

enum class ConnectionError { NETWORK_UNAVAILABLE, SERVER_UNAVAILABLE, UNAUTHORIZED }

class Broadcaster(private val context: Context, private val applicationId: String, private val observer: Observer) {

    interface Observer {
        fun onConnectionError(connectionError: ConnectionError, errorMessage: String?)
        fun onCameraError(cameraError: CameraError)
        fun onBroadcastInfoAvailable(key: String, value: String)
        fun onBroadcastIdAvailable(broadcastId: String)
        fun onConnectionStatusChange(status: BroadcastStatus)
        fun onChatMessage(message: String)
        fun onStreamHealthUpdate(percent: Int)
        fun onResolutionsScanned()
        fun onCameraPreviewStateChanged()
    }

    interface ViewerCountObserver {
        fun onTotalViewersUpdated(viewerCount: Long)
        fun onCurrentViewersUpdated(viewerCount: Long)
    }

    private var status = BroadcastStatus.IDLE
    private var viewerCountObserver: ViewerCountObserver? = null
    private var surface: SurfaceView? = null

    fun setViewerCountObserver(observer: ViewerCountObserver?) {
        viewerCountObserver = observer
    }

    fun setCameraSurface(surfaceView: SurfaceView?) {
        surface = surfaceView
        observer.onCameraPreviewStateChanged()
    }

    fun switchCamera() = observer.onCameraPreviewStateChanged()

    fun startBroadcast() {
        if (status != BroadcastStatus.IDLE) return
        change(BroadcastStatus.CONNECTING)
        change(BroadcastStatus.CAPTURING)
        observer.onBroadcastIdAvailable(UUID.randomUUID().toString())
        viewerCountObserver?.onCurrentViewersUpdated(0)
    }

    fun stopBroadcast() {
        if (status == BroadcastStatus.IDLE) return
        change(BroadcastStatus.FINISHING)
        change(BroadcastStatus.IDLE)
    }

    fun startUplinkTest() = Unit

    fun onActivityResume() = Unit

    fun onActivityPause() = stopBroadcast()

    fun onActivityDestroy() {
        stopBroadcast()
        surface = null
    }

    private fun change(newStatus: BroadcastStatus) {
        status = newStatus
        observer.onConnectionStatusChange(newStatus)
    }
}
