/*
 * Single-method callback with no arguments, invoked when something is discarded.
 */
package interfaces

interface DiscardFileListener {
    fun onDiscard()
}
