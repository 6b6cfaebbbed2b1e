/*
 * Returns a ViewPump interceptor for ViewPager2 views whose callback applies the shared pager edge
 * effect to each pager.
 */
package app.pager

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import io.github.inflationx.viewpump.Interceptor
import app.ui.ViewInterceptor

fun edgeEffectInstaller(): Interceptor =
    ViewInterceptor(ViewPager2::class.java, { view: View ->
        (view as? ViewPager2)?.let {
            EdgeEffectInitializer.applyEdgeEffect(it)
        }
    })
