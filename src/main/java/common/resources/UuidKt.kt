/*
 * Gives random version-4 UUID text, the default tag for the dialog launchers.
 */
package common.resources

import java.util.UUID

fun randomId(): String {
  return UUID.randomUUID().toString()
}
