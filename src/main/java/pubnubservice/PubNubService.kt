package pubnubservice

/** The backend's realtime channels' keys, as ServiceModule names the endpoints' interface. */
typealias PubNubService = pubnub.PubNubService
