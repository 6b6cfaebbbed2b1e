package settingsbackend

import android.app.Application
import uk.co.valroro.disciple.backend.service.settings.SettingsServiceRetrofit
import uk.co.valroro.disciple.core.service.settings.SettingsService

/** SettingsService over HTTP; the application that ServiceModule hands it is not needed. */
class SettingsServiceImpl(app: Application, settingsServiceRetrofit: SettingsServiceRetrofit) :
    SettingsService by settingsServiceRetrofit
