package uk.co.valroro.disciple.core.repository.account.model.value

import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Why a registration failed. */
class RegisterError(val error: BasicError?)
