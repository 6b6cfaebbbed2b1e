/*
 * Pairs a view with the binder that attaches view models to it.
 */
package app.recycler

import android.view.View
import app.mvvm.Bindable
import app.viewmodel.Identifiable

interface ViewWrapper {

    fun getView(): View
    fun getBinder(): Bindable<Identifiable>
}
