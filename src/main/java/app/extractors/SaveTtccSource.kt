/*
 * Turns a TikTok page link into a MediaResult by asking the SAVETTCC site's download page about it
 * and reading the HTML it returns. getMedia first cuts off the query string and passes
 * vm.tiktok.com links through resolveTikTokUrl. It then takes the author handle and numeric video
 * id from the URL, fetches the page, and builds one MediaItem for each URL in the JSON held by
 * each select option. The result starts with success false and comes back unchanged on any early
 * failure; only a fully handled successful response marks it successful. item.pageUrl is rewritten
 * in place, so the caller sees the trimmed or resolved link afterwards.
 */
package app.extractors

import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.files.UserAgents
import app.files.getMediaFormat
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.Request
import org.apache.commons.text.StringEscapeUtils
import org.json.JSONObject
import org.jsoup.Jsoup
import timber.log.Timber

class SaveTtccSource : MediaPageSource {

    val saveTtccSite = Site.SAVETTCC.webSource
    val tiktokSite = Site.TIKTOK.webSource

    override fun getDefaultSource() = tiktokSite
    override fun getAlternateSource() = saveTtccSite

    override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {
        val mediaList = mutableListOf<MediaItem>()
        // Every early return hands back this result with success still false.
        val mediaResult = MediaResult(item.pageUrl, "", "", "", 0, null, mediaList, false)

        val thumbnail: String
        val title: String

        val sourceUrl = saveTtccSite.baseUrl + "/"

        val pageUrlValue = item.pageUrl
        val pageUrlQueryIndex = pageUrlValue.indexOf("?")
        if (pageUrlQueryIndex > -1) {
            item.pageUrl = pageUrlValue.substring(0, pageUrlQueryIndex)
        }

        try {

            val pageUrl = item.pageUrl
            // An exception from resolving a short link ends the call with the unsuccessful result.
            if (pageUrl.contains("vm.tiktok.com")) {
                item.pageUrl = resolveTikTokUrl(pageUrl)
            }

        } catch (e: Exception) {
            Timber.d(e)
            return mediaResult
        }

        val authorAndVideoId = arrayListOf<String>()
        try {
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
                    // For example, m.tiktok.com/v/6981.html is stripped to m.tiktok.com/v/6981, so
                    // the id is "6981" and the author stays empty.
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

        try {
            // If neither the pattern nor the mobile fallback filled the list, indexing throws here
            // and the outer catch returns the unsuccessful result.
            val author = authorAndVideoId[0]
            val videoId = authorAndVideoId[1]

            // Derives a client from the shared AppConfig.httpClient, so only this call gets the 8
            // s connect and 10 s read timeouts.
            val clientBuilder = AppConfig.httpClient.newBuilder()
            clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
            clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
            val response = clientBuilder.build().newCall(
                Request.Builder().run {
                    header("User-Agent", UserAgents.userAgent())
                    header("Referer", sourceUrl)
                    header("cache-control", "no-cache")
                    url("${saveTtccSite.baseUrl}/en/download?url=${item.pageUrl}")
                    build()
                }
            ).execute()

            // A non-2xx status skips all parsing, which leaves success false.
            if (response.isSuccessful) {
                val body = response.body
                val doc = Jsoup.parse(body?.string()!!)
                body?.close()

                // A missing cover image gives an empty thumbnail instead of a failure.
                thumbnail = try {
                    doc.selectFirst(".video-details img.figure-img")!!.attr("src")

                } catch (e: Exception) {
                    ""
                }


                // Each option of select.custom-select carries a JSON object in its value attribute
                // whose "URL" array lists download links, and the option's text decides how they
                // are labelled.
                val areas = try {
                    doc.select("select.custom-select option")
                } catch (e: Exception) {
                    Timber.d(e)
                    return mediaResult
                }

                // With no options, nothing can be downloaded, so the unsuccessful result is
                // returned.
                if (areas.size < 1) {
                    return mediaResult
                }

                for (area in areas) {
                    // A malformed option is logged and skipped, so the other options can still
                    // produce items.
                    try {

                        val jsonData = StringEscapeUtils.unescapeJava(area.attr("value"))
                        val jsonObject = JSONObject(area.attr("value"))
                        val jsonUrlData = jsonObject.getJSONArray("URL")
                        val downloadText = area.text()
                        var name = ""
                        var extension = "mp4"

                        jsonUrlData.let {
                            var len = jsonUrlData.length()
                            if (len > 0) {
                                for (i in 0 until len) {

                                    val handledCount = i + 1

                                    val urlId = jsonUrlData.getString(i)

                                    // Checked in order, so text containing "mp4 watermark" is
                                    // labelled Original even though it also contains MP4; the
                                    // number comes from the list size, e.g. a third item becomes
                                    // "MP4 - No Watermark 03", and text matching no case keeps
                                    // name "" and extension "mp4".
                                    if (downloadText.contains("mp4 watermark", true)) {
                                        val number = mediaList.size + 1
                                        name = "MP4 - Original 0$number"
                                    } else if (downloadText.contains("MP4", true)) {
                                        val number = mediaList.size + 1
                                        name = "MP4 - No Watermark 0$number"
                                    } else if (downloadText.contains("MP3", true)) {
                                        name = "Music"
                                        extension = "mp3"
                                    }

                                    val format = getMediaFormat(extension)

                                    // Each item carries a Referer set to TikTok's base URL with a
                                    // trailing slash.
                                    val headers = JSONObject()
                                    headers.put("Referer", tiktokSite.baseUrl + "/")

                                    val mediaItem = MediaItem(urlId, name, format, extension, "", 0L, "", headers)
                                    mediaList.add(mediaItem)

                                    if (handledCount >= len) {
                                        break
                                    }
                                }
                            }
                        }


                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }

                val randomTitle = UUID.randomUUID().toString()
                // The title is "@handle id", e.g. "@user.name 7012", but mobile links have no
                // handle, so they get a random UUID.
                val displayTitle = if (author.isNotEmpty() && videoId.isNotEmpty()) {
                    "@$author $videoId"
                } else {
                    randomTitle
                }

                title = displayTitle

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
                // This line is only reached after a successful response with at least one option,
                // even if every option was skipped.
                mediaResult.success = true


            }
            // This line is reached for both successful and non-2xx statuses.
            response.close()

        } catch (e: Exception) {
            // Network, parsing and indexing errors all end here with success still false.
            Timber.d(e)
            return mediaResult
        }


        return mediaResult
    }


}
