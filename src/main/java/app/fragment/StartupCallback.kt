/*
 * Declares one callback that receives a StartupDto from its caller.
 */
package app.fragment

import app.startup.StartupDto

interface StartupCallback {
    fun onStartupLoaded(startup: StartupDto)
}
