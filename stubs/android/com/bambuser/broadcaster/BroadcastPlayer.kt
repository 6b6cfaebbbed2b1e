// Stand-in for the Bambuser broadcaster SDK's player (not served by a registry that this build
// reaches). A plain player: it draws nothing; loading a stream tells the observer, once the load
// has begun (as a player that fetches the stream does, on the main thread), that it loaded at the
// surface's size and is playing, and closing it that it closed.
package com.bambuser.broadcaster

import android.content.Context
import android.view.SurfaceView

class BroadcastPlayer(private val context: Context, private val url: String, private val observer: Observer) {

    interface Observer {
        fun onStateChange(state: PlayerState?)
        fun onBroadcastLoaded(live: Boolean, width: Int, height: Int)
    }

    private var surfaceView: SurfaceView? = null

    fun setSurfaceView(surfaceView: SurfaceView?) {
        this.surfaceView = surfaceView
    }

    fun load() {
        observer.onStateChange(PlayerState.LOADING)
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            observer.onBroadcastLoaded(true, DEFAULT_WIDTH, DEFAULT_HEIGHT)
            observer.onStateChange(PlayerState.PLAYING)
        }
    }

    fun close() {
        surfaceView = null
        observer.onStateChange(PlayerState.CLOSED)
    }

    private companion object {
        const val DEFAULT_WIDTH = 1280
        const val DEFAULT_HEIGHT = 720
    }
}
