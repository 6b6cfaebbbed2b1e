package usecase

import javax.inject.Inject

/** The e-mail confirmation check that EmailConfirmationFragment.EmailConfirmationProvider hands out. */
class ConfirmationUseCase @Inject constructor()
