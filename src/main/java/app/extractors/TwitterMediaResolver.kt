/*
 * Turns a tweet page URL into a list of downloadable media for one tweet. getMedia strips the
 * query, takes the last path segment as the tweet id, gets a guest token from fetchGuestToken,
 * then calls the conversation timeline API with the bearer and guest tokens. It reads that tweet's
 * extended_entities media. It adds one image item per photo, and for a video it adds one item per
 * mp4 variant plus a cover photo. Title, duration text and success are filled in last. Every
 * item's size label comes from formatSize(0).
 */
package app.extractors

import android.webkit.MimeTypeMap
import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.files.UserAgents
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

class TwitterMediaResolver : MediaPageSource {

    /**
     * Both fields hold the same source, so getDefaultSource and getAlternateSource return the same
     * value.
     */
    val config = Site.TWITTER.webSource
    val alternateConfig = Site.TWITTER.webSource


    override fun getDefaultSource() = alternateConfig

    override fun getAlternateSource() = config

    /**
     * Any failure leaves success false and returns what was filled in so far. Exceptions are
     * caught here, not thrown to the caller.
     */
    override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {

        val files = ArrayList<MediaItem>()
        val bearerToken = AppConfig.bearerToken
        // Built up front with success false so each early return and the outer catch hand back
        // this object. Any items added before a failure stay in it.
        val videoInfo = MediaResult(item.pageUrl, "", "", "", 0, null, files, false)
        // Assigns back to item.pageUrl, so the caller's item also loses its query string, and the
        // later Referer header uses the stripped URL.
        val idx = item.pageUrl.indexOf("?")
        if (idx > -1) {
            item.pageUrl = item.pageUrl.substring(0, idx)
        }
        try {
            var id = item.pageUrl
            id = id.replace("https://", "").replace("http://", "")
            id = id.split("/").last()
            val clientBuilder = AppConfig.httpClient
                .newBuilder().apply {
                    connectTimeout(8, TimeUnit.SECONDS)
                    readTimeout(10, TimeUnit.SECONDS)
                }
            val httpClient = clientBuilder.build()
            val userAgent = UserAgents.userAgent()
            // A null token ends the lookup before the API call, leaving success false.
            val guestToken = fetchGuestToken(httpClient, item, bearerToken, userAgent) ?: return videoInfo
            val apiUrl = "https://twitter.com/i/api/2/timeline/conversation/" +
                    "$id.json?include_entities=true&tweet_mode=extended&count=1"
            val request = Request.Builder().apply {
                addHeader("User-Agent", userAgent)
                addHeader("Authorization", bearerToken)
                addHeader("x-guest-token", guestToken)
                addHeader("Referer", item.pageUrl)
                addHeader("cache-control", "no-cache")
                url(apiUrl)
            }.build()

            val response = httpClient.newCall(request).execute()
            // A non-2xx reply closes the response and returns the unsuccessful result.
            if (!response.isSuccessful) return videoInfo.also { response.close() }
            val data = response.body?.string()
            response.body?.close()
            // A null body or a missing globalObjects, tweets or id key throws here. The outer
            // catch turns that into success false.
            val tweetNode = JSONObject(data!!).getJSONObject("globalObjects")
                .getJSONObject("tweets").getJSONObject(id)
            // A tweet with no extended_entities throws here, so a text-only tweet yields no items
            // and success false.
            val imageVideoInfo = tweetNode.getJSONObject("extended_entities")
            val mediaArray = imageVideoInfo.getJSONArray("media")
            val info = (0 until mediaArray.length()).map {
                mediaArray[it] as JSONObject
            }
            info.forEachIndexed { index, node ->

                val type = node.optString("type", "video")
                // A missing type defaults to "video", so anything that is not "photo" (including
                // "animated_gif") takes the video branch and needs video_info.
                if (type == "photo") {
                    // Only the first photo sets the thumbnail, and only if nothing set it earlier.
                    if (videoInfo.thumbnail.isNullOrEmpty()) {
                        videoInfo.thumbnail = node.getString("media_url_https")
                    }
                    val url = node.getString("media_url_https")
                    val fileType = try {
                        MimeTypeMap.getFileExtensionFromUrl(url)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                    // Gives e.g. "1200x800", or "" without original_info. The trim below then
                    // drops the trailing space from "Image-1 ".
                    val qualityLabel = try {
                        node.getJSONObject("original_info").getString("width") + "x" +
                                node.getJSONObject("original_info").getString("height")
                    } catch (e: Exception) {
                        Timber.d(e)
                        ""
                    }

                    files.add(
                        MediaItem(
                            url,
                            "Image-${index + 1} $qualityLabel".trim(),
                            MediaKind.IMAGE.format,
                            fileType,
                            formatSize(0),
                            0,
                            qualityLabel
                        )
                    )
                } else {
                    val videoJson = node.getJSONObject("video_info")
                    val videoFormatsInfo = videoJson.getJSONArray("variants")
                    // The duration and the thumbnail are overwritten by each video node, so the
                    // last video in the array wins.
                    val duration = videoJson.optInt("duration_millis", 0)


                    val videoFormats = (0 until videoFormatsInfo.length()).map {
                        videoFormatsInfo.getJSONObject(it)
                    }.filter {
                        it.optString("content_type") == "video/mp4"
                    }

                    val thumbnail = node.getString("media_url_https")
                    videoInfo.thumbnail = thumbnail
                    videoInfo.duration = duration.toLong()
                    // Highest bitrate first. A variant with no bitrate makes getLong throw, which
                    // fails the whole result through the outer catch.
                    videoFormats.sortedWith(compareByDescending<JSONObject> { it.getLong("bitrate") })
                        .forEachIndexed { index, variant ->
                            if (variant.getString("content_type") != "video/mp4") return@forEachIndexed
                            // Any extension other than mp4 or gif, or a failed lookup, is labelled
                            // "mp4".
                            val formats = arrayOf("mp4", "gif")
                            val formatUrl = variant.getString("url")
                            val format = try {
                                MimeTypeMap.getFileExtensionFromUrl(formatUrl)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }.let { if (it in formats) it else "mp4" }
                            // The resolution is the path segment right after "vid/"
                            val quality = try {
                                // For ".../vid/1280x720/a.mp4" this yields "1280x720". Without
                                // "vid/", indexOf gives -1 and startIndex is 3, hence the > 3
                                // check. With no slash after it, endIndex is -1 and substring
                                // throws, giving "".
                                val startIndex = formatUrl.indexOf("vid/") + 4
                                val endIndex = formatUrl.indexOf("/", startIndex)
                                if (startIndex > 3) {
                                    formatUrl.substring(startIndex, endIndex)
                                } else ""
                            } catch (e: Exception) {
                                ""
                            }

                            // Animated GIF URLs without a resolution segment fall back to the
                            // original width x height, or to "" if that is missing too.
                            val qualityLabel = if (type == "animated_gif" && quality.isEmpty()) {
                                try {
                                    node.getJSONObject("original_info").getString("width") + "x" +
                                            node.getJSONObject("original_info")
                                                .getString("height")
                                } catch (e: Exception) {
                                    Timber.d(e)
                                    quality
                                }
                            } else quality
                            val gifFormat = if (type.contains("gif")) {
                                // GIF variants are named by sorted position: "gif", "gif_1",
                                // "gif_2" and so on.
                                if (index == 0) "gif" else "gif_$index"
                            } else qualityLabel
                            files.add(
                                MediaItem(
                                    formatUrl,
                                    gifFormat,
                                    MediaKind.VIDEO.format,
                                    format,
                                    formatSize(0),
                                    0,
                                    qualityLabel,
                                    thumbnail = videoInfo.thumbnail
                                )
                            )
                        }
                    // The cover photo is added after the variants of each video node. A failure
                    // here is only logged and does not stop the result.
                    try {
                        val alternateThumbnail = node.getString("media_url_https")
                        files.add(
                            MediaItem(
                                alternateThumbnail,
                                "Video Cover Photo",
                                MediaKind.IMAGE.format,
                                try {
                                    MimeTypeMap.getFileExtensionFromUrl(alternateThumbnail)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    ""
                                },
                                formatSize(0),
                                0,
                                try {
                                    node.getJSONObject("original_info").getString("width") + "x" +
                                            node.getJSONObject("original_info")
                                                .getString("height")
                                } catch (e: Exception) {
                                    ""
                                }
                            )
                        )
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
            }
            videoInfo.id = id
            // A missing full_text throws here after all items were added, so the result keeps its
            // items but success stays false.
            videoInfo.title = tweetNode.getString("full_text").trim().replace("\n", " ")
            // The duration is in milliseconds. For example 125000 gives "2:05" and 3725000 gives
            // "1:2:05", because minutes are not zero-padded. A value of 1 or less gives "".
            videoInfo.durationText = when {
                videoInfo.duration <= 1 -> ""
                else -> {
                    var seconds = videoInfo.duration
                    val hours = (seconds / (1000 * 60 * 60)).toInt()
                    seconds %= (1000 * 60 * 60)
                    val minutes = (seconds / (1000 * 60)).toInt()
                    seconds %= (1000 * 60)
                    seconds /= 1000
                    val sec = seconds.toInt()
                    val text = if (hours > 0) "$hours:" else ""
                    "${text}$minutes:" + if (sec < 10) "0$sec" else sec
                }
            }
            videoInfo.items = files
            videoInfo.success = true

        } catch (e: Exception) {
            Timber.d(e)
        }
        return videoInfo
    }

    /**
     * Posts a form to the guest activate endpoint with the bearer token and reads guest_token from
     * the JSON reply. It returns null on a non-2xx reply or on any exception, which is logged.
     */
    fun fetchGuestToken(
        client: OkHttpClient,
        urlItem: UrlItem,
        bearerToken: String,
        userAgent: String
    ): String? {
        var guestToken: String? = null
        val request = Request.Builder().apply {
            addHeader("Referer", "${config.baseUrl}/")
            addHeader("User-Agent", userAgent)
            addHeader("cache-control", "no-cache")
            url("https://api.twitter.com/1.1/guest/activate.json")
            addHeader("authorization", bearerToken)
        }.post(
            FormBody.Builder().add(
                "URL",
                "https://api.twitter.com/1.1/guest/activate.json"
            ).build()
        ).build()
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val guestInfo = response.body?.string()
                guestToken = JSONObject(guestInfo!!).getString("guest_token")
            }
            response.close()
        } catch (e: Exception) {
            Timber.d(e)
        }
        return guestToken
    }

    // Below 1 MB the size is shown in KB, otherwise in MB
    private fun formatSize(size: Long): String {
        // 1048576 is 1024 * 1024. For example 512000 gives "500KB" and 0 gives "0KB".
        if (size < 1048576L) {
            try {
                return "${(size / 1024).toInt()}KB"
            } catch (e: Exception) {
                Timber.d(e)
            }
        }
        // For example 1572864 / 1048576.0 = 1.5 gives "1.5MB". The pattern keeps one or two
        // decimals.
        return DecimalFormat("0.0#").format(size / 1048576.0) + "MB"
    }

}
