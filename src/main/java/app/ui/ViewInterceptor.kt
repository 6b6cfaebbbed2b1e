/*
 * A ViewPump interceptor that lets inflation proceed, then hands the inflated view to onView when
 * it is an expectedType instance, returning the result unchanged.
 */
package app.ui

import android.view.View
import io.github.inflationx.viewpump.InflateResult
import io.github.inflationx.viewpump.Interceptor

class ViewInterceptor<V : View>(val expectedType: Class<V>, val onView: (View) -> Unit) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): InflateResult {

        val response = chain.proceed(chain.request())
        // Inflation without a view is returned untouched.
        val view = response.view ?: return response

        // isAssignableFrom also matches subclasses of expectedType.
        if (expectedType.isAssignableFrom(view::class.java)) {
            onView(view)
        }

        return response
    }
}
