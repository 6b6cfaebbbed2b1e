package app.account

import accounts.AccountCache

/** Where the last known account is kept between starts of the app. */
interface AccountStoreProxy : AccountCache
