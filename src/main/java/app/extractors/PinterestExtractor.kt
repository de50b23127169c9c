/*
 * Gets Pinterest media by posting the pin URL to a downloader site's form and scraping the
 * returned HTML for download links. getMedia first normalizes the URL by dropping the query and
 * resolving pin.it short links. It then calls fetchCsrfToken, which loads the same form page to
 * read the form's CSRF token and any cookies; PinterestCookieJar writes those cookies into the
 * UrlItem. The POST response is scanned in three passes that all append to one list, and the first
 * entries of that list pick the thumbnail. Most failures are logged and return the result as far
 * as it got.
 */
package app.extractors

import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.files.UserAgents
import app.files.getFileExtension
import app.files.getMediaFormat
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import timber.log.Timber

class PinterestExtractor : MediaPageSource {

    private val botSource = Site.BOTDOWNLOADER_PINTEREST.webSource

    private val pinterestSource = Site.PINTEREST.webSource

    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        val mediaArrayList = ArrayList<MediaItem>()
        // mediaResult holds mediaArrayList from the start, so an early return or the outer catch
        // still hands back any items added so far, with success left false.
        val mediaResult = MediaResult(urlItem.pageUrl, "", "", "", 0, null, mediaArrayList, false)
        val questionMarkIdx: Int = urlItem.pageUrl.indexOf("?")
        if (questionMarkIdx > -1) {
            urlItem.pageUrl = urlItem.pageUrl.substring(0, questionMarkIdx)
        }
        try {
            if (urlItem.pageUrl.contains("pin.it")) {
                // A null from resolveShortUrl throws here and ends in the outer catch with the
                // blank result.
                urlItem.pageUrl = resolveShortUrl(urlItem.pageUrl)!!
            }
            var pinId = urlItem.pageUrl.trimEnd('/').substringAfterLast('/')
                .replace("https://", "")
                .replace("http://", "")
                .split("/")
                .last()
            // Keeps only the text before the first hyphen, so "12345-abc" gives "12345".
            if(pinId.contains("-")){
                pinId = pinId.substringBefore("-", pinId)
            }

            val client = AppConfig.httpClient.newBuilder().apply {
                connectTimeout(8, TimeUnit.SECONDS)
                readTimeout(10, TimeUnit.SECONDS)
            }.build()
            val reqBuilder = Request.Builder().apply {
                header("User-Agent", UserAgents.userAgent())
                header("Referer", "${botSource.baseUrl}/pinterest-video-downloader")
                header("cache-control", "no-cache")
            }
            reqBuilder.url("${botSource.baseUrl}/pinterest-video-downloader")
            // fallback token, used when fetching a fresh one fails
            var csrf = "CSRF_TOKEN_PLACEHOLDER"
            // A network error or a missing token input makes fetchCsrfToken throw, which keeps the
            // fallback token. A non-success page does not throw and returns an empty token, which
            // replaces the fallback.
            try {
                val (token, cookie) = fetchCsrfToken(urlItem)
                csrf = token
                // An empty cookie string sends no Cookie header, so the POST goes out without
                // session cookies.
                if (cookie.isNotEmpty()) {
                    reqBuilder.header("Cookie", cookie)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            val formBody = FormBody.Builder()
                .add("download", urlItem.pageUrl)
                .add("csrfmiddlewaretoken", csrf)
                .build()

            reqBuilder.post(formBody)
            val response = client.newCall(reqBuilder.build()).execute()

            // A non-success status returns the empty result with its body closed.
            if (!response.isSuccessful) return mediaResult.also { response.close() }

            val contentStr = response.body?.string()
            response.body?.close()
            val typeArray = arrayOf("mp4", "jpg", "jpeg", "gif", "png")

            // A null body throws here and falls through to the outer catch.
            val doc: Document = Jsoup.parse(contentStr!!)
            try {
                // First pass: the main download block. A missing container, link or span skips
                // this pass without touching the passes below.
                val downContainer = doc.select(".down_file_container").first()!!
                try {
                    val titleDiv = downContainer.selectFirst("h3")!!
                    mediaResult.title = titleDiv.text()
                } catch (e: Exception) {
                }
                val downUrl = downContainer.select("a#main_down_btn").attr("href")
                // This span's text becomes the item label. If the block has no span, the index
                // throws, and the main item is lost even when its href was found.
                val previewTxt = downContainer.select("span")[0].text()

                val formatExt = getFileExtension(downUrl)
                // Items default to IMAGE and become VIDEO only when getMediaFormat maps the
                // extension to the video format. A lookup that throws leaves IMAGE.
                var mediaFormat = MediaKind.IMAGE.format
                try {
                    val format = getMediaFormat(formatExt)
                    if (format == MediaKind.VIDEO.format) {
                        mediaFormat = MediaKind.VIDEO.format
                    }
                } catch (_: Exception) {
                }

                // Links whose extension is not in typeArray are silently skipped.
                if (typeArray.contains(formatExt)) {
                    mediaArrayList.add(
                        MediaItem(
                            downUrl,
                            previewTxt,
                            mediaFormat,
                            formatExt,
                            "",
                            0L,
                            ""
                        )
                    )
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            try {
                // Second pass: each preview box's download button. A failing box is logged and
                // skipped, and the loop goes on.
                val previewBoxes = doc.select(".container .preview_box")
                for (box in previewBoxes) {
                    try {
                        val downBtn = box.select("a.download_button").first()!!
                        val downUrl = downBtn.attr("href")
                        val previewTxt = downBtn.text()
                        val formatExt = getFileExtension(downUrl)
                        var mediaFormat = MediaKind.IMAGE.format
                        try {
                            val format = getMediaFormat(formatExt)
                            if (format == MediaKind.VIDEO.format) {
                                mediaFormat = MediaKind.VIDEO.format
                            }
                        } catch (_: Exception) {
                        }
                        if (typeArray.contains(formatExt)) {
                            mediaArrayList.add(
                                MediaItem(
                                    downUrl,
                                    previewTxt,
                                    mediaFormat,
                                    formatExt,
                                    "",
                                    0L,
                                    ""
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            try {
                // Third pass: table rows. The first cell gives the label and the row's download
                // button gives the URL.
                val rows = doc.select(".table-responsive tbody tr")
                for (row in rows) {
                    try {
                        val downUrl =
                            row.select("a.table_down_btn").first()!!.attr("href")
                        val previewTxt = row.select("td")[0].text()
                        val formatExt = getFileExtension(downUrl)
                        var mediaFormat = MediaKind.IMAGE.format
                        try {
                            val format = getMediaFormat(formatExt)
                            if (format == MediaKind.VIDEO.format) {
                                mediaFormat = MediaKind.VIDEO.format
                            }
                        } catch (_: Exception) {
                        }
                        if (typeArray.contains(formatExt)) {
                            mediaArrayList.add(
                                MediaItem(
                                    downUrl,
                                    previewTxt,
                                    mediaFormat,
                                    formatExt,
                                    "",
                                    0L,
                                    ""
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            try {   // todo make it better
                // List order decides the thumbnail. [mp4, jpg] makes the jpg URL both the video's
                // thumbnail and the result's. [jpg, ...] uses the first image. A lone video gets
                // no thumbnail.
                if (mediaArrayList.size > 1 && mediaArrayList[0].format == MediaKind.VIDEO.format
                    && mediaArrayList[1].format == MediaKind.IMAGE.format
                ) {
                    mediaArrayList[0].thumbnail = mediaArrayList[1].url
                    mediaResult.thumbnail = mediaArrayList[1].url
                } else if (mediaArrayList.size > 0
                    && mediaArrayList[0].format == MediaKind.IMAGE.format
                ) {
                    mediaResult.thumbnail = mediaArrayList[0].url
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            mediaResult.id = pinId
            // This replaces any title read from the h3 in the first pass.
            mediaResult.title = "pin_$pinId"
            // With durationMs at 0, the formatting branch below is skipped and durationText stays
            // empty.
            val durationMs: Long = 0
            mediaResult.duration = durationMs

            var duration = ""
            // durationMs is read as milliseconds: 3,725,000 gives h=1, m=2, s=5, shown as "1:2:05".
            // Hours appear only when non-zero, and only seconds are zero-padded.
            if (durationMs > 1L) {
                val h = (durationMs / (1000 * 60 * 60)).toInt()
                val m = ((durationMs % (1000 * 60 * 60)).toInt() / (1000 * 60))
                val s = ((durationMs % (1000 * 60 * 60)) % (1000 * 60) / 1000).toInt()
                duration = (if (h > 0) "$h:" else "") + "$m:" + (if (s < 10) "0$s" else s)
            }
            mediaResult.durationText = duration

            mediaResult.items = mediaArrayList
            mediaResult.success = true
            return mediaResult
        } catch (ex: Exception) {
            Timber.d(ex)
            return mediaResult
        }
    }

    override fun getDefaultSource() = pinterestSource

    override fun getAlternateSource() = botSource

    /**
     * Loads the downloader's form page and returns the form's CSRF token paired with
     * urlItem.cookie. That cookie string is read after the request, so it includes any cookies the
     * jar stored during it.
     */
    fun fetchCsrfToken(urlItem: UrlItem): Pair<String, String> {
        val client = AppConfig.httpClient.newBuilder().apply {
            connectTimeout(8, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
            // The jar is only installed when there is no stored cookie; otherwise the stored
            // string is sent as a header and not updated.
            if (urlItem.cookie.isEmpty()) {
                cookieJar(PinterestCookieJar(hashMapOf(), urlItem))
            }
        }.build()
        val reqBuilder: Request.Builder = Request.Builder().apply {
            header("User-Agent", UserAgents.userAgent())
            header("Referer", "${botSource.baseUrl}/pinterest-video-downloader")
            header("cache-control", "no-cache")
        }
        reqBuilder.url("${botSource.baseUrl}/pinterest-video-downloader")
        if (urlItem.cookie.isNotEmpty()) {
            reqBuilder.header("Cookie", urlItem.cookie)
        }

        val response: Response = client.newCall(reqBuilder.build()).execute()
        // A non-success status returns an empty token and cookie instead of throwing.
        if (!response.isSuccessful) return Pair("", "").also { response.close() }

        val contentStr = response.body?.string()
        response.body?.close()

        val doc: Document = Jsoup.parse(contentStr!!)
        // A page without the csrfmiddlewaretoken input makes first() null and throws, leaving
        // getMedia with its fallback token.
        return Pair(
            doc.select("input[name=\"csrfmiddlewaretoken\"]").first()!!.attr("value"),
            urlItem.cookie
        )
    }

    /**
     * Keeps response cookies per host for this client and mirrors them into urlItem.cookie, so
     * they can be sent later as a plain header.
     */
    private class PinterestCookieJar(
        private val cookieMap: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem
    ) : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Cookies are stored per host, and each response replaces that host's previous list.
            // Meanwhile urlItem.cookie keeps growing with each cookie's name=value followed by
            // ";".
            cookieMap[url.host] = cookies
            for (c in cookies) {
                urlItem.cookie += "${c.name}=${c.value};"
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Unknown hosts get an empty list, so no cookies are attached.
            return cookieMap[url.host] ?: ArrayList()
        }
    }
}
