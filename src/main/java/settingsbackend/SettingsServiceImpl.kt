package settingsbackend

import android.app.Application
import uk.co.valroro.disciple.backend.service.settings.SettingsServiceRetrofit
import uk.co.valroro.disciple.core.service.settings.SettingsService

/** SettingsService over HTTP. */
class SettingsServiceImpl(private val app: Application, settingsServiceRetrofit: SettingsServiceRetrofit) :
    SettingsService by settingsServiceRetrofit
