package app.extractors

import app.downloader.model.MediaResult
import app.downloader.model.UrlItem
import app.downloader.model.WebSource

/**
 * Extracts downloadable media for one page URL, exposing two web sources.
 */
interface MediaPageSource {

    suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult

    fun getDefaultSource(): WebSource

    fun getAlternateSource(): WebSource
}
