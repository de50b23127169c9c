/*
 * Singleton supplier that builds a new DownloadedItemsFragment(true) on each call.
 */
package app.ui.handlers

import app.download.extract.ui.DownloadedItemsFragment

object AdFreeModelFactory : () -> Any {
    override fun invoke(): Any = DownloadedItemsFragment(true)
}
