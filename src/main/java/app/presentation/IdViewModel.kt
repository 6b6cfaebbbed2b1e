/*
 * An Identifiable whose id is fixed at construction, "EMPTY_VM" by default.
 */
package app.presentation

import app.viewmodel.Identifiable

class IdViewModel(private val vmId: String = "EMPTY_VM") : Identifiable {

  override val id: String get() = vmId

}
