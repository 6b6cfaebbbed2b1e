package app.ui

import android.view.View
import md.c_2
import md.d_2

class ViewInterceptor<V : View>(val expectedType: Class<V>, val onView: (View) -> Unit) : d_2 {

    override fun intercept(chain: d_2.a_2): c_2 {

        val response = chain.a(chain.request())
        val view = response.e() ?: return response

        // Subclasses of the expected type also match, and other views are returned untouched.
        if (expectedType.isAssignableFrom(view::class.java)) {
            onView(view)
        }

        return response
    }
}
