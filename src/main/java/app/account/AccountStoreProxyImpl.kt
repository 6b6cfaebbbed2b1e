/*
 * Satisfies AccountStoreProxy by forwarding all AccountCache calls to accountStore.
 */
package app.account

import accounts.AccountCache

internal class AccountStoreProxyImpl(private val accountStore: AccountCache) : AccountCache by accountStore, AccountStoreProxy
