package calligraphy

import android.content.Context
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/** Inflates the views of this context through ViewPump, so that the app's view interceptors run. */
fun Context.wrapCalligraphy(): Context = ViewPumpContextWrapper.wrap(this)
