package app.account2

import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import javax.inject.Inject
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi

/** The account as it is cached on the device ([AccountDto2]) and back. */
class AccountMapper @Inject constructor() {

    fun map(dto: AccountDto2): Account = Account(
        id = dto.id,
        email = dto.email,
        username = dto.username,
        displayName = dto.displayName,
        avatar = dto.avatar,
        roleType = dto.roleType,
        isSuperUser = dto.isSuperUser,
        isStaff = dto.isStaff,
        canGoLive = dto.canGoLive,
        canSetPostOptions = dto.canSetPostOptions,
        groups = dto.groups.orEmpty()
    )

    fun mapToDto(account: Account) = AccountDto2(
        account.id, account.email, account.username, account.displayName, account.avatar, account.roleType,
        account.isSuperUser, account.isStaff, account.canGoLive, account.canSetPostOptions, account.groups
    )
}

/** The cached form of an [Account]. */
class AccountDto2(
    val id: String,
    val email: String?,
    val username: String?,
    val displayName: String?,
    val avatar: ImageFromApi?,
    val roleType: String?,
    val isSuperUser: Boolean,
    val isStaff: Boolean,
    val canGoLive: Boolean,
    val canSetPostOptions: Boolean,
    val groups: List<Group>?
)
