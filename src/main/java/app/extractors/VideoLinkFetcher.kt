/*
 * Turns a TikTok page URL into downloadable video links by querying the tikmate site. getMedia
 * strips the query, expands vm.tiktok.com short links and reads the user handle and video id from
 * the URL. fetchSessionData then loads the tikmate start page to collect its hidden form fields
 * and cookies. getMedia posts the page URL and those fields to abc.php on the same client, parses
 * the HTML held in the JSON "data" field, and turns each "download server" button into a
 * MediaItem. Failures are logged and give back the starting result with success left false.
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
import app.downloader.model.WebSource
import app.files.UserAgents
import java.text.DecimalFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import timber.log.Timber

/**
 * TikTok is reported as the default source, but every request goes to the tikmate source.
 */
class VideoLinkFetcher : MediaPageSource {
    private val tikmateSite = Site.TIKMATE.webSource
    private val tiktokSite = Site.TIKTOK.webSource

    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        val mediaList: MutableList<MediaItem> = mutableListOf()
        // Every early return hands back this object. mediaList is the same list that later
        // receives the items.
        val res = MediaResult(urlItem.pageUrl, "", "", "", 0, null, mediaList, false)
        val referer = tikmateSite.baseUrl + "/"
        var url = urlItem.pageUrl
        val index = url.indexOf("?")
        if (index > -1) url = url.substring(0, index)
        urlItem.pageUrl = url
        try {
            // Only short links go through resolveTikTokUrl, and a failure there returns the empty
            // result.
            if (urlItem.pageUrl.contains("vm.tiktok.com")) {
                urlItem.pageUrl = resolveTikTokUrl(urlItem.pageUrl)
            }
            url = urlItem.pageUrl
        } catch (e: Exception) {
            Timber.d(e)
            return res
        }
        val data = mutableListOf<String>()
        try {
            val pattern: Pattern = Pattern.compile("https:\\/\\/www\\.tiktok\\.com\\/@(.*?)\\/video\\/([0-9]+)")
            val matcher: Matcher = pattern.matcher(url)
            matcher.find()
            matcher.group(0)
            val uniqueId = matcher.group(1)
            val videoId = matcher.group(2)
            data.add(uniqueId)
            data.add(videoId)
        } catch (e: Exception) {
            try {
                e.printStackTrace()
                // The fallback handles m.tiktok hosts only. For example, "m.tiktok.com/v/123.html"
                // leaves an empty handle and id "123". Any other URL leaves data empty, so data[0]
                // throws and the outer catch returns res.
                url = url.replace("https://", "")
                url = url.replace("http://", "")
                url = url.replace(".html", "")
                if (url.contains("m.tiktok")) {
                    val urlData = url.split("/")
                    data.add("")
                    data.add(urlData.last())
                }
            } catch (e: Exception) {
                Timber.d(e)
                return res
            }
        }
        return try {
            val uniqueId = data[0]
            val videoId = data[1]
            // The hidden fields, cookie text and client come from one start-page visit, and the post must
            // reuse that client so its cookie jar still holds those cookies.
            val sessionData = fetchSessionData()
            val hiddenFields = sessionData.first
            val cookieText = sessionData.second
            val client = sessionData.third
            var reqBuilder = Request.Builder()
                .addHeader("User-Agent", UserAgents.userAgent())
                .addHeader("Referer", referer)
                .addHeader("Cookie", cookieText)
                .addHeader("cache-control", "no-cache")
                .url(tikmateSite.baseUrl + "/abc.php")
            val builder = FormBody.Builder()
            builder.add("url", urlItem.pageUrl)
            // Each hidden field from the start page is posted alongside "url".
            hiddenFields.keys().forEach {
                val value = hiddenFields.getString(it)
                builder.add(it, value)
            }
            val request = reqBuilder.post(builder.build()).build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // The response is JSON whose "data" string is an HTML fragment holding the
                // download buttons.
                val resp = JSONObject(response.body?.string())
                val doc = Jsoup.parse(resp.getString("data"))
                response.body?.close()
                val links = doc.select(".videotikmate-right .abutton")
                // With no buttons, the result keeps success false.
                if (links.size < 1) return res
                for (link in links) {
                    try {
                        // Only anchors whose nested span text contains "download server", in any
                        // case, are kept. An anchor without that span throws and is skipped by the
                        // inner catch.
                        val text = link.select("span span").first()!!.text()
                            .lowercase(Locale.ENGLISH)
                        if (text.contains("download server")) {
                            var url = link.attr("href")
                            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                                if (!url.contains(tikmateSite.baseUrl)) url = tikmateSite.baseUrl + url
                                else {
                                    url = "https://$url"
                                }
                            }
                            val extension = try {
                                if (url == null) "" else MimeTypeMap.getFileExtensionFromUrl(url)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                            val allowExt = arrayOf(
                                "mp4",
                            )
                            // Any extension other than mp4, including an empty one, is replaced,
                            // so fileExt always ends up "mp4".
                            val fileExt = if (allowExt.contains(extension)) {
                                extension
                            } else {
                                "mp4"
                            }
                            // Items are numbered by position, so the second one is "MP4 - No
                            // Watermark 02" and the tenth is "...010".
                            val name = "MP4 - No Watermark 0${mediaList.size + 1}"
                            val size = if (0L >= 1048576) DecimalFormat("0.0#").format(0L / (1024.0 * 1024)) + "MB" else try {
                                "${(0L / 1024).toInt()}KB"
                            } catch (e: Exception) {
                                Timber.d(e)
                                DecimalFormat("0.0#").format(0L / (1024.0 * 1024)) + "MB"
                            }
                            val mediaFormat = MediaKind.VIDEO.format
                            // The Referer and cookie string travel with the item so the download
                            // request repeats the session that produced the link.
                            val headers = JSONObject()
                            headers.put("Referer", referer)
                            headers.put("Cookie", cookieText)
                            val entity = MediaItem(url, name, mediaFormat, fileExt, size, 0, "", headers)
                            mediaList.add(entity)
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
                // The title comes from the page text. Failing that it is "@handle id", e.g. "@user
                // 123". Failing that it is a random UUID, which is what m.tiktok links get, since
                // their handle is empty.
                var title: String = try {
                    doc.select(".videotikmate-middle p span").first()!!.text()
                } catch (e: Exception) {
                    ""
                }
                if (title.isEmpty() && uniqueId.isNotEmpty()) title = "@$uniqueId $videoId"
                if (title.isEmpty()) title = UUID.randomUUID().toString()
                res.id = videoId
                res.title = title
                res.thumbnail = ""
                res.duration = 0
                val duration = 0L
                // Values of 1 or below give an empty text. Otherwise milliseconds become h:m:ss
                // with only seconds padded, e.g. 3725000 gives "1:2:05".
                res.durationText = if (duration <= 1) "" else {
                    var durationString = ""
                    val hours = (duration / 3600000).toInt()
                    val minutes = (duration % 3600000).toInt() / 60000
                    var seconds = (duration % 3600000).toInt() % 60000 / 1000
                    if (hours > 0) durationString = "$hours:"
                    durationString + minutes + ":" + if (seconds < 10) "0$seconds" else "$seconds"
                }
                res.items = mediaList
                res.success = true
                res
            } else {
                // A non-success response is closed here; on success the body is closed after
                // reading.
                response.close()
                res
            }
        } catch (e: Exception) {
            Timber.d(e)
            res
        }
    }

    override fun getDefaultSource(): WebSource {
        return tiktokSite
    }

    override fun getAlternateSource(): WebSource {
        return tikmateSite
    }

    // Loads the start page to collect its hidden form fields and the cookies it sets
    fun fetchSessionData(): Triple<JSONObject, String, OkHttpClient> {
        // The text is built from every cookie the jar saves. The Triple captures its value at
        // return, so cookies set by later responses reach only the jar, not this string.
        var cookieText: String = ""
        val cookieStore = HashMap<String, List<Cookie>>()
        val cookieJar = object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Cookies are keyed by host, and each response replaces that host's list instead
                // of merging into it.
                cookieStore[url.host] = cookies
                cookies.forEach {
                    cookieText += "${it.name}=${it.value};"
                }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return cookieStore[url.host] ?: arrayListOf()
            }
        }
        // The client is derived from the shared app client but gets its own cookie jar and shorter
        // timeouts. Reusing it keeps the session cookies for the post.
        val client = AppConfig.httpClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .cookieJar(cookieJar)
            .build()
        val request = Request.Builder()
            .addHeader("User-Agent", UserAgents.userAgent())
            .addHeader("Referer", tikmateSite.baseUrl + "/")
            .addHeader("cache-control", "no-cache")
            .url("${tikmateSite.baseUrl}")
            .build()
        val response = client.newCall(request).execute()
        // A null body, or a page without form#get_video, throws here. getMedia calls this inside
        // its try, so the error is logged and the empty result is returned.
        val doc = Jsoup.parse(response.body?.string()!!)
        response.body?.close()
        val forms = doc.select("form#get_video")
        val inputs = forms.first()!!.select("input[type='hidden']")
        val data = JSONObject()
        // A repeated input name overwrites the earlier value in the JSONObject.
        inputs.forEach {
            val name = it.attr("name")
            val value = it.attr("value")
            data.put(name, value)
        }
        return Triple(data, cookieText, client)
    }
}
