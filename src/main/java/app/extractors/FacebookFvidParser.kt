/*
 * Turns a Facebook page URL into downloadable items by posting it to a third-party downloader
 * site's form and scraping the HTML it returns. getMedia first rewrites the mobile host to www,
 * then sends the POST with short timeouts. From the reply it reads the download buttons, a
 * background-image thumbnail and a card title. Buttons whose extension maps to neither video nor
 * image, or whose text mentions audio, are dropped. Any exception or early exit leaves success
 * false and returns whatever fields were already filled.
 */
package app.extractors

import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.downloader.model.Site
import app.files.UserAgents
import app.files.getFileExtension
import app.files.getMediaFormat
import okhttp3.FormBody
import okhttp3.Request
import org.jsoup.Jsoup
import timber.log.Timber
import java.util.concurrent.TimeUnit

class FacebookFvidParser: MediaPageSource {

    /**
     * fvidSource is the host every request goes to; facebookSource is only reported back through
     * getDefaultSource.
     */
    private val fvidSource: WebSource = Site.GETFVID_FACEBOOK.webSource
    private val facebookSource: WebSource = Site.FACEBOOK.webSource

    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        val formats = ArrayList<MediaItem>()
        // success starts false, and formats is the list filled below, so every early return hands
        // back an empty item list.
        val result = MediaResult(urlItem.pageUrl, "", "", "", 0, null, formats, false)

        try {
            // This mutates the caller's UrlItem, so the www form of the URL persists after this
            // method returns.
            urlItem.pageUrl = urlItem.pageUrl.replace("m.facebook.com", "www.facebook.com")

            val clientBuilder = AppConfig.httpClient.newBuilder()
            clientBuilder.apply {
                // callTimeout bounds the whole exchange, so the 8-second limit ends a call before
                // the 10-second read limit can be reached.
                callTimeout(8, TimeUnit.SECONDS)
                readTimeout(10, TimeUnit.SECONDS)
            }
            val client = clientBuilder.build()

            val request = Request.Builder()
                .addHeader("User-Agent", UserAgents.userAgent())
                .addHeader("Referer", "${fvidSource.baseUrl}/")
                .addHeader("cache-control", "no-cache")
                .url("${fvidSource.baseUrl}/downloader")
                .post(FormBody.Builder().apply {
                    // The page URL is posted as the "url" form field to the fvidSource downloader
                    // page.
                    add("url", urlItem.pageUrl)
                }.build())

            val resp = client.newCall(request.build()).execute()
            // A non-2xx status returns the unsuccessful result and closes the response first,
            // since nothing else will.
            if (!resp.isSuccessful) return result.also { resp.close() }
            val body = resp.body?.string()
            resp.body?.close()

            // A null body makes body!! throw; the outer catch logs it and the result stays
            // unsuccessful.
            val doc = Jsoup.parse(body!!)

            val media = doc.select(".btns-download .btn-download")
            // A page without download buttons means the site found no media, and the result is
            // returned with success false.
            if (media.size < 1) {
                return result
            }

            try {
                val thumbnailUrl = doc.select("a.img-video").attr("style")
                result.thumbnail = thumbnailUrl.substringAfter("background-image: url(").substringBefore(");")
            }
            catch (e: Exception) {
                Timber.d(e)
            }

            media.forEachIndexed { _, el ->
                try {
                    // Each button's href is the direct file URL, and its extension decides below
                    // whether it is kept.
                    val file_url = el.attr("href")

                    val ext = getFileExtension(file_url)

                    val mediaFormat = getMediaFormat(ext)
                    var filename = el.text()

                    try {
                        // Only extensions that map to video or image formats pass; any other kind
                        // skips this button.
                        if (!listOf(MediaKind.VIDEO.format, MediaKind.IMAGE.format).contains(mediaFormat)) {
                            return@forEachIndexed
                        }
                        // Buttons labelled with "audio" are skipped in any letter case, even when
                        // their extension passes the format check.
                        if (filename.contains("audio", true)) {
                            return@forEachIndexed
                        }
                    }
                    catch (e: Exception) {}

                    val videoFormat = MediaKind.VIDEO.format
                    // Every kept item carries the page thumbnail found above, or "" when none was
                    // found.
                    val thumbnailUrl = result.thumbnail
                    formats.add(MediaItem(file_url, filename, videoFormat, ext, "", 0L, "", thumbnail = thumbnailUrl))
                }
                catch (e: Exception) {
                    Timber.d(e)
                }
            }

            result.id = ""

            try {
                // When no ".card-title a" exists, selectFirst!! throws and the title stays "".
                result.title = doc.selectFirst(".card-title a")!!.text()
            }
            catch (e: Exception) {}

            result.run {
                // This source gives no duration, so duration is 0 and durationText becomes "".
                duration = 0
                // Formats milliseconds as [h:]m:ss
                val ms = duration
                // The formula still runs when a duration exists: 3725000 ms gives hours 1, rest
                // 125000, minutes 2, seconds 5, so "1:2:05"; minutes are not zero-padded.
                durationText = if (ms <= 1L) {
                    ""
                } else {
                    val hours = (ms / 3600000).toInt()
                    val rest = ms % 3600000
                    val minutes = rest.toInt() / 60000
                    val seconds = (rest % 60000 / 1000).toInt()
                    (if (hours > 0) "$hours:" else "") + minutes + ":" + (if (seconds < 10) "0$seconds" else seconds.toString())
                }
            }

            result.items = formats

            // This line is reached only when no step above threw outside its own try.
            result.success = true

        }
        catch (e: Exception) {
            Timber.d(e)
        }

        return result
    }

    /**
     * Facebook is reported as the default source, while the downloader site is the alternate one.
     */
    override fun getDefaultSource(): WebSource = facebookSource

    override fun getAlternateSource(): WebSource = fvidSource

}
