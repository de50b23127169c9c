/*
 * A shared callback with no arguments that does nothing when invoked.
 */
package app.download.extract.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
