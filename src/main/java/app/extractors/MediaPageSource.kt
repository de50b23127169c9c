package app.extractors

import app.downloader.model.MediaResult
import app.downloader.model.UrlItem
import app.downloader.model.WebSource

/**
 * A media extractor for one site.
 * Extracts downloadable media for one page URL, exposing two web sources.
 * getDefaultSource is the platform of the page, getAlternateSource the service that extracts it.
 */
interface MediaPageSource {

    suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult

    fun getDefaultSource(): WebSource

    fun getAlternateSource(): WebSource
}
