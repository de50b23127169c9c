/*
 * Delegates page parsing to MediaPageParser with the Twitter source, then overwrites the id and,
 * if empty, the title. The id is the last path segment of the page URL after its query is removed.
 * A parser failure returns an empty result with success false. A failure while deriving the id
 * still returns the parser's result.
 */
package app.extractors

import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import timber.log.Timber

class TwitterExtractor: MediaPageSource {
    private val botDownloaderSource: WebSource = Site.BOTDOWNLOADER_TWITTER.webSource
    private val twitterSource: WebSource = Site.TWITTER.webSource

    override fun getAlternateSource(): WebSource = botDownloaderSource

    override fun getDefaultSource(): WebSource = twitterSource

    override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {
        val result = MediaResult(item.pageUrl, "", "", "", 0, null, ArrayList(), false, false)
        var mediaResult: MediaResult


        try {
            // The parser receives the original URL, since the query is removed only afterwards.
            mediaResult = MediaPageParser.parseMedia(item, twitterSource)
            try {
                // drop the query part of the url
                var pageUrl = item.pageUrl
                val queryIndex = pageUrl.indexOf("?")
                if (queryIndex > -1) {
                    pageUrl = pageUrl.substring(0, queryIndex)
                }
                item.pageUrl = pageUrl
                val id = item.pageUrl.replace("https://", "").replace("http://", "").split("/").last()
                mediaResult.id = id
                // A parsed title is kept, and only a null or empty one becomes "twitter_123".
                mediaResult.title = if (mediaResult.title.isNullOrEmpty()) "twitter_$id" else mediaResult.title
            } catch (e: Exception) {
                Timber.d(e)
            }
        }catch (e: Exception){
            mediaResult = result
            Timber.d(e)
        }

        return mediaResult
    }
}
