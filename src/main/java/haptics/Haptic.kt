/*
 * Gives HapticFeedback a second, shorter name for the same interface.
 */
package haptics

typealias Haptic = HapticFeedback
