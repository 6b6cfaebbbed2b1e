package app.changename

/**
 * What an input dialog shows, as it reads the settings' state: the field's check (with the update
 * button's state and the error or helper text), a message to toast, or the value that closes it.
 */
interface SettingsUiEvent {
    interface ValidationResult : SettingsUiEvent {
        val isUpdateEnabled: Boolean
        val errorMessage: String?
        val helperMessage: String?
    }

    interface ShowToast : SettingsUiEvent {
        val message: String
    }

    interface Close : SettingsUiEvent {
        val result: String
    }
}

/** The state of a setting being changed; the dialogs read it as their [SettingsUiEvent]s. */
sealed class SettingsState : SettingsUiEvent {
    class Idle(
        override val isUpdateEnabled: Boolean,
        override val errorMessage: String? = null,
        override val helperMessage: String? = null
    ) : SettingsState(), SettingsUiEvent.ValidationResult

    class Loading(val text: String) : SettingsState()

    class Updated(override val result: String) : SettingsState(), SettingsUiEvent.Close

    class Failed(override val message: String) : SettingsState(), SettingsUiEvent.ShowToast
}

/** What happens to a setting being changed: checked (with an error and a helper text), sent, changed or refused. */
sealed class SettingsEvent {
    open class Done(val first: String? = null, val second: String? = null) : SettingsEvent()

    class Pending(val value: String) : SettingsEvent()

    class Changed(val value: String) : SettingsEvent()

    class Failed(val message: String?) : SettingsEvent()
}

/** The dialogs' names for the events that they dispatch. */
interface SettingsAction {
    /** The field's check failed: [message] shows as its error. */
    class ShowError(message: String) : SettingsEvent.Done(first = message)
}
