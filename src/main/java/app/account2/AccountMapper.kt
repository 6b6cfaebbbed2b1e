/*
 * Converts the app's Account to and from AccountDto2, its cached form on the device, field by
 * field. Reading fills a cache's missing fields with defaults, so an older cache still reads.
 */
package app.account2

import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.AgreedLegal
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import javax.inject.Inject
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi

/** The account as it is cached on the device ([AccountDto2]) and back. */
class AccountMapper @Inject constructor() {

    /**
     * Null groups become an empty list, null custom values a new empty ArrayList, and a null
     * emailConfirmed reads as confirmed. A cache written by mapToDto keeps every value as it was.
     */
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
        groups = dto.groups.orEmpty(),
        agreedLegal = dto.agreedLegal,
        emailConfirmed = dto.emailConfirmed != false,
        customValues = dto.customValues ?: arrayListOf()
    )

    /**
     * Arguments go by position, so their order must match AccountDto2's constructor. Swapping
     * fields of the same type (the four Booleans, or the nullable Strings) would still compile but
     * store values in the wrong fields.
     */
    fun mapToDto(account: Account) = AccountDto2(
        account.id, account.email, account.username, account.displayName, account.avatar, account.roleType,
        account.isSuperUser, account.isStaff, account.canGoLive, account.canSetPostOptions, account.groups,
        account.agreedLegal, account.emailConfirmed, account.customValues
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
    val groups: List<Group>?,
    val agreedLegal: AgreedLegal?,
    /** Null in a cache written before it was kept: read as confirmed, as the account's default. */
    val emailConfirmed: Boolean?,
    val customValues: ArrayList<CustomValue>?
)
