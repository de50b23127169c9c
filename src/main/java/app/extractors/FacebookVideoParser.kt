/*
 * Extracts video, audio and cover links directly from a Facebook page's HTML. getMedia normalizes
 * the URL, turning /posts/ links into a story.php query, and fetches the page through requestPage.
 * A failed status, a redirect to a login path or a login form all set requiresLogin. Otherwise it
 * cuts out the script block holding the player data, unescapes it, and finds the HD, SD and audio
 * URLs, duration, id, thumbnail and title by plain string search. It falls back to an older key
 * set and to og: meta tags. Video and audio items carry a Referer and the cookie string that
 * requestPage and PageCookieJar collect in urlItem.cookie.
 */
package app.extractors

import android.webkit.MimeTypeMap
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.downloader.model.Site
import app.files.UserAgents
import app.AppConfig
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.apache.commons.text.StringEscapeUtils
import org.jsoup.Jsoup
import timber.log.Timber
import java.util.concurrent.TimeUnit

class FacebookVideoParser: MediaPageSource {

    private val facebookSource: WebSource = Site.FACEBOOK.webSource
    /**
     * storySource points at the same site as facebookSource; it builds rebuilt story URLs and is
     * reported as the default source.
     */
    private val storySource: WebSource = Site.FACEBOOK.webSource

    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        val formats = ArrayList<MediaItem>()
        val result = MediaResult(urlItem.pageUrl, "", "", "", 0, null, formats, false)
        // The trailing-slash base URL is the Referer attached to every video and audio item.
        val baseUrl = "${facebookSource.baseUrl}/"

        try {
            urlItem.pageUrl = urlItem.pageUrl.replace("m.facebook.com", "www.facebook.com")
            try {
                // Obtain id and story id etc.
                if (urlItem.pageUrl.contains("/posts/")) {
                    val parts = urlItem.pageUrl
                        .replace("https://", "")
                        .replace("http://", "")
                        .split("/")

                    // A URL with too few segments throws here; the empty catch leaves pageUrl
                    // unchanged.
                    val id = parts[1]
                    val story = parts[3]

                    urlItem.pageUrl = "${storySource.baseUrl}/story.php?story_fbid=$story&id=$id"
                }
            } catch (e: Exception) {}

            // Request video contents
            val (resp, cookies) = requestPage(urlItem)
            // A null response means a non-2xx status. Like a login redirect or login form, it is
            // reported as requiresLogin rather than as an error.
            if (resp == null) {
                result.requiresLogin = true
                return result
            }

            // resp.request is the last request after redirects, so a redirect to a login page is
            // caught here.
            if (resp.request.url.toString().contains("/login/")) {
                result.requiresLogin = true
                resp.close()
                return result
            }

            val body = resp.body?.string()
            resp.body?.close()
            // A missing body returns an unsuccessful result without setting requiresLogin.
            if (body == null) return result

            val doc = Jsoup.parse(body)

            if (doc.select("#login_form").size > 0) {
                result.requiresLogin = true
                return result
            }

            // Takes the script block holding the first "playable_url" (from the preceding
            // "<script" to the next "</script>", with the marker itself). If that marker is
            // absent, the same is done around "sd_src_no_ratelimit". Either part is "" when its
            // delimiter is missing.
            val json = (body.substringBefore("playable_url", "").substringAfterLast("<script", "")
                    + body.substringAfter("playable_url", "").substringBefore("</script>", "").let { if (it.isEmpty()) it else "playable_url$it" })
                .let { s ->
                    if (s.isEmpty()) {
                        (body.substringBefore("sd_src_no_ratelimit", "").substringAfterLast("<script", "")
                                + body.substringAfter("sd_src_no_ratelimit", "").substringBefore("</script>", "").let { if (it.isEmpty()) it else "sd_src_no_ratelimit$it" })
                    }
                    else s
                }
                .let { StringEscapeUtils.unescapeJava(it) }

            // Each lookup takes the text between the quoted key and the next quote, with
            // backslashes removed; a missing key yields "".
            var hdFormat = json.substringAfter("playable_url_quality_hd\":\"", "").substringBefore("\"", "").replace("\\", "")
            // The key ends in a quote, so it cannot match the start of "playable_url_quality_hd"
            // and finds the SD URL only.
            var sdFormat = json.substringAfter("playable_url\":\"", "").substringBefore("\"", "").replace("\\", "")
            // Only the first entry of the audio array is taken.
            val musicFormat = json.substringAfter("audio\":[{\"url\":\"", "").substringBefore("\"", "").replace("\\", "")

            if (hdFormat.isNotEmpty() || sdFormat.isNotEmpty()) {
                try {
                    // toLong throws when the key is missing. Because id is in the same try,
                    // it is then left unset too.
                    result.duration = json.substringAfter("playable_duration_in_ms\":", "")
                        .substringBefore(",", "")
                        .toLong()

                    // Formats milliseconds as [h:]m:ss
                    val ms = result.duration
                    // With a duration of 83500 ms: hours 0, rest 83500, minutes 1, seconds 23, so
                    // "1:23"; 0 or 1 ms gives "".
                    result.durationText = if (ms <= 1L) {
                        ""
                    } else {
                        val hours = (ms / 3600000).toInt()
                        val rest = ms % 3600000
                        val minutes = rest.toInt() / 60000
                        val seconds = (rest % 60000 / 1000).toInt()
                        (if (hours > 0) "$hours:" else "") + minutes + ":" + (if (seconds < 10) "0$seconds" else seconds.toString())
                    }

                    result.id = json.substringAfter("videoId\":\"", "").substringBefore("\"", "").replace("\\", "")
                }
                catch (e: Exception) {}

                try {
                    // The thumbnail is the uri of the preferred_thumbnail image, or "" when that
                    // key is absent.
                    result.thumbnail = json.substringAfter("preferred_thumbnail\":{\"image\":{\"uri\":\"", "").substringBefore("\"", "").replace("\\", "")
                }
                catch (e: Exception) {}
            }
            else {
                // The older markup writes the keys unquoted (hd_src:"…"), so these lookups omit
                // the quote before the colon and trim the values.
                hdFormat = json.substringAfter("hd_src:\"", "").substringBefore("\"", "").trim().replace("\\", "")
                sdFormat = json.substringAfter("sd_src_no_ratelimit:\"", "").substringBefore("\"", "").trim().replace("\\", "")

                try {
                    result.thumbnail = json.substringAfter("thumbnailUrl\":\"", "").substringBefore("\"", "").replace("\\", "")
                }
                catch (e: Exception) {}
            }

            try {
                // This takes the last "text" value that appears before the creation_story key;
                // without that key substringBefore yields "", so the title becomes "".
                result.title = json.substringBefore("\"},\"creation_story", "").substringAfterLast("\"text\":\"", "").replace("\\", "")
            }
            catch (e: Exception) {}

            // A null or empty title falls back to the og:title content, or else to the document's
            // <title>.
            if (result.title?.isEmpty() != false) {
                try {
                    val ogTitle = doc.select("meta[property=\"og:title\"]").first()
                    if (ogTitle != null) {
                        val text = ogTitle.attr("content")
                        result.title = text
                    }
                    else {
                        result.title = doc.title()
                    }
                }
                catch (e: Exception) {}
            }

            try {
                // The video id is the last resort, and it can itself be "".
                if (result.title?.isEmpty() != false) result.title = result.id
            }
            catch (e: Exception) {}

            // HD is added before SD, so items list HD first when both exist.
            val videos = JSONArray()

            if (hdFormat.isNotEmpty()) {
                val item = JSONObject()
                item.put("url", hdFormat)
                item.put("label", "HD Quality")
                videos.put(item)
            }

            if (sdFormat.isNotEmpty()) {
                val item = JSONObject()
                item.put("url", sdFormat)
                item.put("label", "SD Quality")
                videos.put(item)
            }

            val videoCount = videos.length()
            if (videoCount > 0) {
                repeat(videoCount) { i ->
                    val item = videos.get(i) as JSONObject
                    val url = item.getString("url")
                    val ext = try {
                        // The extension comes from the URL's path, so it can be "" when the path
                        // has none.
                        if (url == null) "" else MimeTypeMap.getFileExtensionFromUrl(url)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                    val label = item.getString("label")
                    val mediaFormat = MediaKind.VIDEO.format
                    val headers = JSONObject()
                    headers.put("Referer", baseUrl)
                    // cookies is urlItem.cookie as read after the call, so it includes any cookies
                    // the jar saved during redirects.
                    headers.put("Cookie", cookies)
                    val thumbnailUrl = result.thumbnail
                    formats.add(MediaItem(url, label, mediaFormat, ext, "", 0L, "", headers, thumbnailUrl))
                }
            }

            if (musicFormat.isNotEmpty()) {
                val url = musicFormat

                // Audio is always labelled mp3, whatever the URL's own extension is.
                val ext = "mp3"
                val label = "Music"
                val mediaFormat = MediaKind.AUDIO.format
                val headers = JSONObject()
                headers.put("Referer", baseUrl)
                headers.put("Cookie", cookies)
                formats.add(MediaItem(url, label, mediaFormat, ext, "", 0L, "", headers))
            }

            // A cover image is offered only alongside at least one video item, and only when no
            // image item exists yet.
            val hasVideos = result.items.count { it.format == MediaKind.VIDEO.format } > 0
            if (hasVideos) {
                try {
                    val imageCount = formats.count { it.format == MediaKind.IMAGE.format }
                    if (result.thumbnail?.isNotEmpty() == true && imageCount < 1) {
                        val imgUrl = result.thumbnail
                        val mediaFormat = MediaKind.IMAGE.format
                        val thumbnailUrl = result.thumbnail

                        val ext = try {
                            if (thumbnailUrl == null) "" else MimeTypeMap.getFileExtensionFromUrl(thumbnailUrl)
                        }
                        catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }

                        // Unlike the video and audio items, the cover item is added without
                        // Referer or Cookie headers.
                        formats.add(MediaItem(imgUrl!!, "Video Cover Photo", mediaFormat, ext, "", 0L, ""))
                    }
                }
                catch (e: Exception) {
                    Timber.d(e)
                }
            }

            // The og:image fallback runs after the cover step, so it sets thumbnail but never
            // adds a cover format.
            if (result.thumbnail?.isNotEmpty() != true) {
                val cover = doc.select("meta[property=\"og:image\"]").first()
                if (cover != null) {
                    val coverUrl = cover.attr("content")
                    result.thumbnail = coverUrl
                }
            }

            // Assigned here so the result holds every video, audio and cover item added above.
            result.items = formats

            result.success = true
        }
        catch (e: Exception) {
            Timber.d(e)
        }
        return result
    }

    /**
     * storySource is reported as the default and facebookSource as the alternate, although both
     * come from the same Site entry.
     */
    override fun getDefaultSource(): WebSource = storySource

    override fun getAlternateSource(): WebSource = facebookSource

    /**
     * Returns the open response together with the cookie string, or (null, "") after closing it on
     * a non-2xx status. The caller must close a non-null response.
     */
    fun requestPage(urlItem: UrlItem): Pair<Response?, String> {
        // Obtain media contents to download
        val clientBuilder = AppConfig.httpClient.newBuilder().apply {
            callTimeout(8, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
            // With no stored cookie, a fresh PageCookieJar records the cookies set during this
            // call. With a stored cookie, that string is sent as a header, and the jar is left as
            // inherited from AppConfig.httpClient.
            if (urlItem.cookie.isEmpty()) {
                cookieJar(PageCookieJar(HashMap(), urlItem))
            }
        }

        val client = clientBuilder.build()

        val request = Request.Builder().apply {
            addHeader("Referer", "${facebookSource.baseUrl}/")
            addHeader("User-Agent", UserAgents.userAgent())
            addHeader("authority", "www.facebook.com")
            addHeader("cache-control", "max-age=0")
            addHeader("upgrade-insecure-requests", "1")
            addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
            addHeader("sec-fetch-site", "none")
            addHeader("sec-fetch-mode", "navigate")
            addHeader("sec-fetch-user", "?1")
            addHeader("sec-fetch-dest", "document")
            url(urlItem.pageUrl)

            if (urlItem.cookie.isNotEmpty()) {
                addHeader("Cookie", urlItem.cookie)
            }
        }

        val response = client.newCall(request.build()).execute()
        if (!response.isSuccessful) return Pair(null, "").also { response.close() }
        // urlItem.cookie is read only after execute, so it already holds anything the jar appended
        // during redirects.
        return Pair(response, urlItem.cookie)
    }

    /**
     * map keeps the latest cookies per host so that later requests in the same call, such as
     * redirects, send them back.
     */
    private class PageCookieJar(private val map: HashMap<String, List<Cookie>>,
                                private val urlItem: UrlItem): CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Each save replaces the host's list in map, but the loop below only appends to
            // urlItem.cookie. For example, cookies a=1 and b=2 add "a=1;b=2;", and a repeated
            // cookie is appended again.
            map[url.host] = cookies
            for (c in cookies) {
                urlItem.cookie += c.name + "=" + c.value + ";"
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // A host with no saved cookies gets an empty list, so no Cookie header is added for
            // it.
            return map[url.host] ?: mutableListOf()
        }
    }

}
