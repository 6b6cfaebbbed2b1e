/*
 * Lets a row item expose the Identifiable view model behind it.
 */
package app.recycler

import app.viewmodel.Identifiable

interface HasViewModel {
    fun getViewModel(): Identifiable
}
