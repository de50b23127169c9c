/*
 * Fetches Instagram media by handing the page URL to MediaPageParser with the Instagram web
 * source, and offers a downloader-site source as the alternate. The caller's page URL is trimmed
 * only after a successful parse, so the parser always sees the URL as given.
 */
package app.extractors

import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import timber.log.Timber

class InstagramExtractor : MediaPageSource {

    private val botSource = Site.BOTDOWNLOADER_INSTAGRAM.webSource

    private val instagramSource = Site.INSTAGRAM.webSource

    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        var mediaResult = MediaResult(
            urlItem.pageUrl, "",
            "", "", 0, null, ArrayList(), false
        )
        try {
            mediaResult = MediaPageParser.parseMedia(urlItem, instagramSource)
        } catch (e: Exception) {
            Timber.d(e)
            // If parsing throws, the blank result built above comes back and pageUrl is left
            // unchanged.
            return mediaResult
        }
        try {
            // Drops the query string and any "comments/" text, so ".../p/abc/comments/?x=1"
            // becomes ".../p/abc/"; this rewrites the caller's UrlItem.
            var questionMarkIdx: Int = urlItem.pageUrl.indexOf("?")
            if (questionMarkIdx > -1) {
                urlItem.pageUrl = urlItem.pageUrl.substring(0, questionMarkIdx)
            }
            urlItem.pageUrl = urlItem.pageUrl.replace("comments/","")
        } catch (e: Exception) {
            Timber.d(e)
        }
        return mediaResult
    }

    override fun getDefaultSource(): WebSource = instagramSource

    override fun getAlternateSource(): WebSource = botSource

}
