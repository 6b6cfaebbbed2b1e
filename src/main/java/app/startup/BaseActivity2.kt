package app.startup

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the screens that a member sees before the home shell: the start and the welcome.
 */
abstract class BaseActivity2 : AppCompatActivity()
