/*
 * Turns a TikTok video page URL into a MediaResult that lists downloadable items: the video, its
 * music track when one is given, and the cover image. getMedia trims the URL, rewrites
 * vm.tiktok.com links through resolveTikTokUrl, and takes the username and video id from the path.
 * It then fetches JSON from the node share endpoint using a per-call OkHttp client whose cookie
 * jar records each cookie it receives. The Referer and the collected cookies go into a headers
 * JSON attached to the video and music items. Any exception is logged and leaves success false.
 */
package app.extractors

import android.webkit.MimeTypeMap
import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.files.UserAgents
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

class TikTokExtractor : MediaPageSource {

    /**
     * Both sources resolve to the same Site.TIKTOK web source.
     */
    private val alternateSource: WebSource = Site.TIKTOK.webSource

    private val defaultSource: WebSource = Site.TIKTOK.webSource

    override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {
        val items = arrayListOf<MediaItem>()
        // Starts out empty with success false, so each early return hands back a result with no
        // metadata.
        val result = MediaResult(item.pageUrl, "", "", "", 0, null, items, false, false)
        val origin = alternateSource.baseUrl + "/"

        // Dropping the query string keeps tracking parameters out of the regex match and the id
        // taken from the path.
        item.pageUrl = item.pageUrl.substringBefore("?")

        // Captured by the cookie jar below; it gathers "name=value;" pairs from every response in
        // this call and is later sent as the Cookie header.
        var cookie = ""
        try {
            val cookieStore = HashMap<String, List<Cookie>>()
            val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cookieJar(object : CookieJar {
                    override fun saveFromResponse(
                        url: HttpUrl,
                        cookies: List<Cookie>,
                    ) {
                        // Each response replaces the host's list, while the string below keeps
                        // appending, so it can hold cookies the map no longer has.
                        cookieStore[url.host] = cookies
                        cookies.forEach { cookie += it.name + "=" + it.value + ";" }
                    }

                    override fun loadForRequest(url: HttpUrl): List<Cookie> {
                        // Hosts with nothing stored get an empty list, so the first request
                        // carries no cookies.
                        return cookieStore[url.host] ?: ArrayList()
                    }

                }).build()

            // Only vm.tiktok.com links are rewritten; any other host is parsed as it stands.
            when {
                item.pageUrl.contains("vm.tiktok.com") -> {
                    item.pageUrl = resolveTikTokUrl(item.pageUrl)
                }
            }

            // Username and video id from the page URL; mobile links only yield the id
            val (username, videoID) = item.pageUrl.run {
                val list = arrayListOf<String>()
                try {
                    val patternString = "https:\\/\\/www\\.tiktok\\.com\\/@(.*?)\\/video\\/([0-9]+)"
                    val pattern = Pattern.compile(patternString)
                    val matcher = pattern.matcher(this)
                    // When find fails, the group calls below throw IllegalStateException, which
                    // sends control to the fallback in the catch block.
                    matcher.find()
                    matcher.group(0)
                    val username = matcher.group(1)
                    val videoID = matcher.group(2)
                    list.add(username!!)
                    list.add(videoID!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    val videoID =
                        replace("https://", "").replace("http://", "").replace(".html", "")
                    // An m.tiktok link yields an empty username and its last path segment as the
                    // id; any other host leaves the list empty.
                    if (videoID.contains("m.tiktok")) {
                        val array = videoID.split("/")
                        list.add("")
                        list.add(array.last())
                    }
                }
                // An empty list makes the destructuring throw IndexOutOfBoundsException, which the
                // outer catch logs.
                return@run list
            }

            // When the username is empty, the path becomes "@/<id>".
            val apiUrl =
                "https://www.tiktok.com/node/share/video/@$username/$videoID"

            val req = Request.Builder().apply {
                header("User-Agent", UserAgents.userAgent())
                header("Referer", origin)
                header("cache-control", "no-cache")
                url(apiUrl)
            }.build()

            val resp = client.newCall(req).execute()

            // Any non-2xx status closes the response and returns the empty result.
            if (resp.isSuccessful.not()) {
                resp.close()
                return result
            }

            val text = resp.body?.string()
            resp.body?.close()

            // A null body fails on text!!, and any missing key throws JSONException; both end in
            // the outer catch.
            val videoMeta = JSONObject(text!!).getJSONObject("itemInfo").getJSONObject("itemStruct")

            // getString throws when the key is absent, so the check below only catches an empty
            // address.
            val url = videoMeta.getJSONObject("video").getString("downloadAddr")
            val uniqueId = videoMeta.getJSONObject("author").getString("uniqueId")
            val musicUrl = videoMeta.getJSONObject("music").optString("playUrl")

            if (url.isNullOrEmpty()) {
                return result
            }
            val title: String = videoMeta.getString("desc").trim().replace("\n", " ")

            val formats = arrayOf("mp4", "gif")
            // Only mp4 or gif is kept from the URL; anything else, including an empty result,
            // falls back to mp4.
            val urlExtension = try {
                MimeTypeMap.getFileExtensionFromUrl(url)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            val extension =
                if (formats.contains(urlExtension)) {
                    urlExtension
                } else {
                    "mp4"
                }

            // The size is fixed at 0, so fileSize always reads "0KB".
            val videoSize = 0L

            val thumb = videoMeta.getJSONObject("video").getString("cover")
            val fileSize =
                if (videoSize >= 1048576) DecimalFormat("0.0#").format((videoSize / 1048576.0)) + "MB" else "${videoSize / 1024}KB"
            val width = videoMeta.getJSONObject("video").getString("width")
            val height = videoMeta.getJSONObject("video").getString("height")
            val resolution = "${width}x${height}"
            // The duration is read in seconds and multiplied into milliseconds, e.g. 65 becomes
            // 65000.
            val duration = videoMeta.getJSONObject("video").getInt("duration") * 1000
            // Uses the ratio field when present and otherwise falls back to the width-by-height
            // string, e.g. "720x1280".
            val quality = videoMeta.getJSONObject("video").optString("ratio", resolution)

            items.add(
                MediaItem(
                    url,
                    "MP4 Original - $quality",
                    MediaKind.VIDEO.format,
                    extension,
                    fileSize,
                    videoSize,
                    resolution,
                    JSONObject().apply {
                        put("Referer", origin)
                        put("Cookie", cookie)
                    },
                    thumb,
                )
            )

            if (musicUrl.isNullOrEmpty().not()) {
                val musicSize = 0L
                val mformats = arrayOf("mp3")
                val mtype = try {
                    MimeTypeMap.getFileExtensionFromUrl(musicUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                // extension is always mp4 or gif at this point, so the result comes from the music
                // URL's extension when it is mp3, otherwise the literal "mp3".
                val mextension = if (mformats.contains(extension)) {
                    extension
                } else {
                    if (mformats.contains(mtype)) {
                        mtype
                    } else {
                        "mp3"
                    }
                }

                items.add(
                    MediaItem(
                        musicUrl,
                        "Music",
                        MediaKind.AUDIO.format,
                        mextension,
                        "",
                        musicSize,
                        "",
                        JSONObject().apply {
                            put("Referer", origin)
                            put("Cookie", cookie)
                        },
                    )
                )
            }

            // The cover photo is only offered when at least one video item is listed.
            var videoCount = 0
            items.forEach {
                if (it.format == MediaKind.VIDEO.format) {
                    ++videoCount
                }
            }
            if (videoCount > 0) {
                try {
                    val photoSize = 0L
                    val photoUrl = thumb
                    // photoSize is 0, so the label is "0KB".
                    val photoSizeLabel = if (photoSize < 1048576) {
                        "${(photoSize / 1024).toInt()}KB"
                    } else {
                        DecimalFormat("0.0#").format((photoSize / 1048576.0)) + "MB"
                    }
                    items.add(
                        MediaItem(
                            photoUrl,
                            "Video Cover Photo",
                            MediaKind.IMAGE.format,
                            "webp",
                            photoSizeLabel,
                            photoSize,
                            "")
                    )
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }

            // Builds a name such as "alice_123" from the author's uniqueId and the video id.
            result.title = "${uniqueId}_${videoID}"
            result.id = videoID
            result.description = title
            result.thumbnail = thumb
            result.duration = duration.toLong()
            // For 3725000 ms this gives hours 1, minutes 2 and seconds 5, so "1:2:05"; for 65000
            // ms it gives "1:05". Minutes are never zero-padded, and a duration of 1 ms or less
            // gives an empty string.
            result.durationText = when {
                duration <= 1 -> ""
                else -> {
                    val hours = (duration / (1000 * 60 * 60)).toInt()
                    val minutes = (duration % (1000 * 60 * 60) / (1000 * 60)).toInt()
                    val seconds = (duration % (1000 * 60 * 60) % (1000 * 60) / 1000).toInt()
                    "${if (hours > 0) "$hours:" else ""}$minutes:${if (seconds < 10) "0$seconds" else "$seconds"}"
                }
            }
            result.items = items
            // Set last, so success is true only when every earlier step finished without an
            // exception.
            result.success = true
        } catch (e: Exception) {
            Timber.d(e)
        }
        return result
    }

    override fun getDefaultSource() = defaultSource

    override fun getAlternateSource() = alternateSource
}
