/*
 * Turns an incoming push intent into deep-link arguments and routes them: to live
 * account-notification observers when any are registered, otherwise to a system notification if
 * the payload carries a message.
 */
package uk.co.valroro.gcm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.account.AccountNotificationsRepository
import app.gcm.BaseGcmReceiver
import app.gcm.PushNotifier
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import javax.inject.Inject

class GcmReceiver : BaseGcmReceiver() {

    @Inject
    lateinit var accountNotificationsRepository: AccountNotificationsRepository

    @Inject
    lateinit var notificationFactory: PushNotifier

    @Inject
    lateinit var deepLinkArgumentsFactory: DeepLinkArgumentsFactory

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        if (context == null || intent == null) {
            return
        }

        val bundle = intent.extras
        // An absent or empty extras bundle, or a null result from the factory, ends handling with
        // nothing shown.
        val args = bundle?.takeIf { !it.isEmpty }
            ?.let { deepLinkArgumentsFactory.fromPushNotification(it) } ?: return

        when {
            // Live observers take precedence, so the arguments are posted to them and no system
            // notification appears, even when a message is present.
            accountNotificationsRepository.hasObservers() -> accountNotificationsRepository.post(args)
            !args.message.isNullOrEmpty() -> handleNotification(bundle, args)
        }
    }

    fun handleNotification(bundle: Bundle?, args: DeepLinkArguments) {
        // A collapse_key extra selects a grouped notification keyed by that value; without it a
        // standalone one is shown.
        val collapseKey = bundle?.getString("collapse_key")

        if (collapseKey == null) {
            notificationFactory.showNotification(args)
        } else {
            notificationFactory.showGroupNotification(args, collapseKey)
        }
    }
}
