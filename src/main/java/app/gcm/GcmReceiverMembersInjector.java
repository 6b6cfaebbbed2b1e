/*
 * Static setters that write a GcmReceiver's dependencies directly into its fields: the account
 * notifications repository, the deep-link argument factory and a PushNotifier. Each method sets a
 * single field and checks nothing.
 */
package app.gcm;

import app.account.AccountNotificationsRepository;

import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory;
import uk.co.valroro.gcm.GcmReceiver;

public final class GcmReceiverMembersInjector {
  public static void injectCallback(GcmReceiver instance,
      AccountNotificationsRepository accountNotificationsRepository) {
    instance.accountNotificationsRepository = accountNotificationsRepository;
  }

  public static void injectDeepLinkArgumentsFactory(GcmReceiver instance,
      DeepLinkArgumentsFactory deepLinkArgumentsFactory) {
    instance.deepLinkArgumentsFactory = deepLinkArgumentsFactory;
  }

  /**
   * The PushNotifier argument is stored in the notificationFactory field.
   */
  public static void injectDeepLinkExecutor(GcmReceiver instance,
      PushNotifier notificationFactory) {
    instance.notificationFactory = notificationFactory;
  }
}
