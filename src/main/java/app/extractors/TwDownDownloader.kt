/*
 * Implements MediaPageSource for tweets by scraping the HTML reply of the service's download.php
 * form. getMedia strips the query from the page URL and posts the URL with a browser user agent
 * and the service as referer. It parses the reply with Jsoup and keeps only links whose extension
 * maps to video or image. Every HTTP or parsing failure is logged and returns the unsuccessful
 * result built before the request.
 */
package app.extractors

import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.files.UserAgents
import app.files.getFileExtension
import app.files.getMediaFormat
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Request
import org.jsoup.Jsoup
import timber.log.Timber

/**
 * Tweet media through the twdown.net form: the tweet URL is posted to its download page, and each
 * link of the reply marked for download becomes one option, named by the first cell of its row.
 */
class TwDownDownloader : MediaPageSource {

    private val twDownSource = Site.TWDOWN.webSource
    private val twitterSource = Site.TWITTER.webSource

    /**
     * Twitter is reported as the default source, while every request here goes to the twdown
     * alternate.
     */
    override fun getDefaultSource(): WebSource = twitterSource

    override fun getAlternateSource(): WebSource = twDownSource

    override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {
        val items = ArrayList<MediaItem>()
        // Built first so every early exit returns the same empty, unsuccessful result; it keeps
        // the page URL as it was before the query is stripped.
        val result = MediaResult(item.pageUrl, "", "", "", 0, null, items, false)
        // This changes the caller's UrlItem: ".../status/123?s=20" becomes ".../status/123", which
        // both the form post and the id below use.
        item.pageUrl = item.pageUrl.substringBefore("?")
        try {
            // A per-call client derived from the shared one, keeping its setup but with 8 s to
            // connect and 10 s to read.
            val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .header("User-Agent", UserAgents.userAgent())
                .header("Referer", "${twDownSource.baseUrl}/")
                .header("cache-control", "no-cache")
                .url("${twDownSource.baseUrl}/download.php")
                .post(FormBody.Builder().add("URL", item.pageUrl).build())
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string()
            // The body is already in memory as a string, so closing here is safe, and isSuccessful
            // still reads the status code afterwards.
            response.close()
            // A non-2xx reply returns the empty result with success false.
            if (!response.isSuccessful || body == null) return result

            val doc = Jsoup.parse(body, "${twDownSource.baseUrl}/")
            // Only anchors that have both a download attribute and an href are taken.
            for (link in doc.select("a[download][href]")) {
                // Relative links are resolved against the service's base URL.
                val url = link.absUrl("href")
                val ext = getFileExtension(url)
                val format = getMediaFormat(ext)
                // Links of any other kind, audio included, are skipped.
                if (format != MediaKind.VIDEO.format && format != MediaKind.IMAGE.format) continue
                // The first cell of the row names the quality, e.g. "1280x720".
                val quality = link.closest("tr")?.selectFirst("td")?.text() ?: ""
                // Without a quality cell the title falls back to the extension and a 1-based
                // count, so the third item kept becomes "mp4 - 3".
                val title = quality.ifEmpty { "$ext - ${items.size + 1}" }
                items.add(MediaItem(url, title, format, ext, "", 0L, quality))
            }

            // The tweet id is the last path piece of ".../status/<id>".
            val id = item.pageUrl.trimEnd('/').substringAfterLast('/')
            result.id = id
            // For example, id 123 gives the title "twitter_123".
            result.title = "twitter_$id"
            result.items = items
            // success is set even when no link matched, so an empty item list can come back marked
            // successful.
            result.success = true
        } catch (e: Exception) {
            Timber.d(e)
        }
        return result
    }
}
