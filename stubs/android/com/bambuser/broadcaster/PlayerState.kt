// Stand-in for the Bambuser broadcaster SDK's player state (the SDK is not served by a registry
// that this build reaches). Only the states that the app reads.
package com.bambuser.broadcaster

enum class PlayerState {
    CONSTRUCTION, LOADING, BUFFERING, PLAYING, PAUSED, COMPLETED, ERROR, CLOSED
}
