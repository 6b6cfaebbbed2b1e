package app.bus

/** Asks the screen that is shown to go back to its top and load again. */
class RefreshEvent
