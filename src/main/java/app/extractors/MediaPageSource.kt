package app.extractors

import app.downloader.model.MediaResult
import app.downloader.model.UrlItem
import app.downloader.model.WebSource

/**
 * A media extractor for one site. getAlternateSource may return null.
 */
interface MediaPageSource {

    suspend fun getMedia(urlItem: UrlItem, alternate: Boolean): MediaResult
    fun getDefaultSource(): WebSource
    fun getAlternateSource(): WebSource?
}
