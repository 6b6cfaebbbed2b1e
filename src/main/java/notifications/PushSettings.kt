package notifications

import javax.inject.Inject

/** The member's push notification settings on this device. */
class PushSettings @Inject constructor()
