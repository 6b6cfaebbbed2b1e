package app.fragment

import uk.co.valroro.disciple.core.repository.startup.model.StartupResponse

interface StartupCallback {
    fun onStartupLoaded(startup: StartupResponse)
}
