/*
 * Turns a TikTok page link into a MediaResult by posting it to the SNAPTIK site's action.php and
 * scraping the HTML fragment it returns. getMedia trims the query string, passes vm.tiktok.com
 * links through resolveTikTokUrl, and extracts the author and numeric video id. It then reads the
 * download buttons, title and cover image from the response. Each button becomes a video
 * MediaItem, and the cover image is appended last as an image item. The result starts with success
 * false and is marked successful only after a successful response yields at least one button and a
 * title; item.pageUrl is rewritten in place along the way.
 */
package app.extractors

import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.files.UserAgents
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.FormBody
import okhttp3.Request
import org.jsoup.Jsoup
import timber.log.Timber

class SnapTikSource : MediaPageSource {

    val snapTikSite = Site.SNAPTIK.webSource
    val tiktokSite = Site.TIKTOK.webSource

    override fun getDefaultSource() = tiktokSite
    override fun getAlternateSource() = snapTikSite

    override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {
        val mediaList = mutableListOf<MediaItem>()
        val mediaResult = MediaResult(item.pageUrl, "", "", "", 0, null, mediaList, false)

        val thumbnail: String
        val title: String

        // This value is sent as the Referer header of the POST request.
        val sourceUrl = snapTikSite.baseUrl + "/"

        val pageUrlValue = item.pageUrl
        val pageUrlQueryIndex = pageUrlValue.indexOf("?")
        if (pageUrlQueryIndex > -1) {
            item.pageUrl = pageUrlValue.substring(0, pageUrlQueryIndex)
        }

        try {

            val pageUrl = item.pageUrl
            // A failure while resolving a short link returns the unsuccessful result at once.
            if (pageUrl.contains("vm.tiktok.com")) {
                item.pageUrl = resolveTikTokUrl(pageUrl)
            }

        } catch (e: Exception) {
            Timber.d(e)
            return mediaResult
        }


        try {

            val authorAndVideoId = arrayListOf<String>()
            try {
                // Group 1 takes the handle up to the first "/video/" and group 2 the trailing
                // digits; with no match, group(0) throws, which switches to the mobile-link
                // fallback.
                val pattern = Pattern.compile("https:\\/\\/www\\.tiktok\\.com\\/@(.*?)\\/video\\/([0-9]+)")
                val matcher = pattern.matcher(item.pageUrl)
                matcher.find()
                matcher.group(0)
                val author = matcher.group(1)
                val videoId = matcher.group(2)

                authorAndVideoId.add(author)
                authorAndVideoId.add(videoId)

            } catch (e: Exception) {

                try {

                    e.printStackTrace()

                    val pageUrl = item.pageUrl
                    val bareUrl = pageUrl.replace("https://", "").replace("http://", "").replace(".html", "")

                    // Mobile links only carry the id as their last path segment
                    if (bareUrl.contains("m.tiktok")) {
                        // For example, m.tiktok.com/v/6981.html is stripped to
                        // m.tiktok.com/v/6981, giving id "6981" and an empty author.
                        val segments = bareUrl.split("/")
                        val videoId: String = segments.last()
                        authorAndVideoId.add("")
                        authorAndVideoId.add(videoId)
                    }

                } catch (e: Exception) {
                    Timber.d(e)
                    return mediaResult
                }
            }

            // When neither branch added values, this throws and the outer catch takes over, so no
            // request is made.
            val author = authorAndVideoId[0]
            val videoId = authorAndVideoId[1]

            // A per-call copy of the shared client gets 8 s connect and 10 s read timeouts without
            // changing AppConfig.httpClient.
            val clientBuilder = AppConfig.httpClient.newBuilder()
            clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
            clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
            val response = clientBuilder.build().newCall(
                Request.Builder().run {
                    header("User-Agent", UserAgents.userAgent())
                    header("Referer", sourceUrl)
                    header("cache-control", "no-cache")
                    url("${snapTikSite.baseUrl}/action.php")
                    // Form-encoded POST body with the single "url" field
                    post(FormBody.Builder().add("url", item.pageUrl).build())
                    build()
                }
            ).execute()

            if (response.isSuccessful) {
                val body = response.body
                val bodyText = body?.string()
                body?.close()

                // The returned fragment is wrapped in a div before Jsoup parses it into a full
                // document.
                val wrappedHtml = "<div>" + bodyText + "</div>"

                val doc = Jsoup.parse(wrappedHtml)
                // Each matched anchor is a download button and becomes one video item; if there
                // are none, nothing is returned as successful.
                val areas = try {
                    doc.select(".zhay .zhay-right div.abuttons a.abutton")
                } catch (e: Exception) {
                    Timber.d(e)
                    return mediaResult
                }

                if (areas.size < 1) {
                    return mediaResult
                }

                // The title is the text of the first span in the middle column; if it is missing,
                // indexing throws and the unsuccessful result is returned.
                title = try {
                    doc.select(".zhay .zhay-middle.center p span")[0].text()
                } catch (e: Exception) {
                    Timber.d(e)
                    return mediaResult
                }


                // A missing cover image gives an empty thumbnail but does not stop the call.
                thumbnail = try {
                    doc.select(".zhay .zhay-left img")[0].attr("src")

                } catch (e: Exception) {
                    Timber.d(e)
                    ""
                }


                for (area in areas) {
                    try {
                        // If a button lacks the nested span, this throws and only that button is
                        // skipped.
                        val downloadText = area.select("span span")[0].text()

                        var url = area.attr("href")

                        if (!(URLUtil.isHttpUrl(url)) && !(URLUtil.isHttpsUrl(url))) {
                            url = if (!(url.contains(snapTikSite.baseUrl))) snapTikSite.baseUrl + url else "https://$url"
                        }

                        val allowedExtensions = arrayOf("mp4", "gif")

                        // Only mp4 and gif are kept from the URL's extension; anything else,
                        // including an empty result or an exception, falls back to mp4.
                        val urlExtension = try {
                            MimeTypeMap.getFileExtensionFromUrl(url)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }


                        val isAllowedExtension = urlExtension in allowedExtensions
                        val extension = if (isAllowedExtension) urlExtension else "mp4"
                        // The resolution field receives the same label text as the button.
                        val resolution = area.select("span span")[0].text()
                        val number = mediaList.size + 1
                        // The number comes from the list size, so the second button becomes "MP4 -
                        // No Watermark 02".
                        val name = "MP4 - No Watermark 0$number"
                        val sizeBytes = 0L
                        // Below 1 MiB the size is shown as whole KB, and at or above it as MB with
                        // up to two decimals, e.g. 1572864 bytes gives "1.5MB"; sizeBytes is 0, so
                        // this always yields "0KB".
                        val structuredSize: String = if (sizeBytes < 1048576L) {
                            "${(sizeBytes / 1024).toInt()}KB"
                        } else {
                            DecimalFormat("0.0#").format(sizeBytes / 1.048576E06) + "MB"
                        }
                        val format = MediaKind.VIDEO.format

                        val mediaItem = MediaItem(url, name, format, extension, structuredSize, 0L, resolution)
                        mediaList.add(mediaItem)


                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }

                // The cover image is appended after all buttons, in its own try block, so a
                // failure here keeps the video items.
                try {
                    val sizeBytes = 0L
                    val structuredSize: String = if (sizeBytes < 1048576L) {
                        "${(sizeBytes / 1024).toInt()}KB"
                    } else {
                        DecimalFormat("0.0#").format(sizeBytes / 1.048576E06) + "MB"
                    }
                    val format = MediaKind.IMAGE.format
                    // The extension comes from the thumbnail URL, so an empty thumbnail gives an
                    // empty extension.
                    val urlExtension = try {
                        MimeTypeMap.getFileExtensionFromUrl(thumbnail)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }

                    // This item is added even when no cover was found, in which case its URL is
                    // empty.
                    val mediaItem = MediaItem(thumbnail, "Video Cover Photo", format, urlExtension, structuredSize, 0L, "")
                    mediaList.add(mediaItem)
                } catch (e: Exception) {
                    Timber.d(e)
                }

                // The id field receives the numeric video id, not the handle.
                mediaResult.id = videoId
                mediaResult.title = title
                mediaResult.thumbnail = thumbnail
                mediaResult.duration = 0
                // No duration is reported by this source, so the text stays empty
                val durationMillis = 0L
                mediaResult.durationText = if (durationMillis <= 1L) {
                    ""
                } else {
                    val hours = (durationMillis / 3600000).toInt()
                    val remainder = durationMillis % 3600000
                    val minutes = remainder.toInt() / 60000
                    val seconds = (remainder % 60000 / 1000).toInt()
                    (if (hours > 0) "$hours:" else "") + minutes + ":" +
                            (if (seconds < 10) "0$seconds" else seconds.toString())
                }
                mediaResult.items = mediaList
                // success is set only here, after the title and at least one button were found.
                mediaResult.success = true

            }
            // This runs after both successful and non-2xx responses.
            response.close()
        } catch (e: Exception) {
            // Failures here are not rethrown, and the result is returned with success still false.
            Timber.d(e)
        }


        return mediaResult
    }


}
