/*
 * Turns the backend's answers (a user, a login's session, the mailing lists and the custom field
 * JSON) into the app's model objects. Each function stands alone and shares no state.
 */
package app.account.mapper

import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import auth.LoginResponse
import com.google.gson.Gson
import com.google.gson.JsonElement
import session.Session
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.repository.account.model.entity.MailingItem
import uk.co.valroro.disciple.core.service.account.dto.MailingResponseDto
import uk.co.valroro.disciple.core.service.account.dto.UserDto

/** Turns the backend's account answers into the app's model. */
object AccountMapper {

    /**
     * An avatar URL becomes an image keyed by the user's id with one "original" version, and no
     * URL gives no avatar. Only an explicit false for emailConfirmed marks the address
     * unconfirmed, so null reads as confirmed. Groups come from the caller and default to none.
     */
    fun toAccount(user: UserDto, groups: List<Group> = emptyList()) = Account(
        id = user.id,
        email = user.email,
        username = user.username,
        displayName = user.displayName,
        avatar = user.avatarUrl?.let { ImageFromApi(user.id, ImageVersions2(mapOf("original" to ImageVersion2(it)))) },
        roleType = user.roleType,
        isSuperUser = user.isSuperUser,
        isStaff = user.isStaff,
        canGoLive = user.canGoLive,
        canSetPostOptions = user.canSetPostOptions,
        groups = groups,
        agreedLegal = user.agreedLegal,
        emailConfirmed = user.emailConfirmed != false,
        customValues = CustomValue.fromMap(user.customUserValues)
    )

    /**
     * The session keeps the login answer's secret id and secret, in that order.
     */
    fun convertDto(dto: LoginResponse.SessionDto) = Session(dto.secretId, dto.secret)

    /**
     * A response with no mailing lists gives an empty list.
     */
    fun toMailingItems(response: MailingResponseDto): List<MailingItem> = response.mailingLists.orEmpty()

    /** The fields of a JSON array of field objects; anything else gives none. */
    fun toCustomUserFields(json: JsonElement): ArrayList<CustomUserField> = ArrayList(
        (json.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList())
            .filter { it.isJsonObject }
            .map { Gson().fromJson(it, CustomUserField::class.java) }
    )
}
