/*
 * Turns a TikTok page link into MP4 download entries by going through musicallySite rather than
 * TikTok itself. getMedia cleans up the link and pulls a username and numeric video id from it. It
 * then calls fetchFormParams, which loads musicallySite's home page through a SessionCookieJar to
 * collect the inputs of #submit-form and any cookies the site sets. Those inputs and cookies are
 * posted to the /download page, and its MP4 buttons become MediaItems that carry the same Referer
 * and Cookie. A failure at any step returns the unfilled MediaResult instead of throwing.
 */
package app.extractors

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
import java.util.regex.Pattern
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import timber.log.Timber

class TikTokResolver : MediaPageSource {

    /**
     * All scraping requests go to this source; tiktokSite is only reported through
     * getDefaultSource.
     */
    val musicallySite = Site.MUSICALLYDOWN.webSource
    val tiktokSite = Site.TIKTOK.webSource

    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        val mediaItems = ArrayList<MediaItem>()
        // This starts empty with success false. Only the full success path sets it true, so every early
        // return hands back this unfilled result.
        val mediaResult = MediaResult(urlItem.pageUrl, "", "", "", 0, null, mediaItems, false)
        val referer = musicallySite.baseUrl + "/"

        var url = urlItem.pageUrl
        // The query string is dropped from urlItem.pageUrl itself, so the caller's item keeps
        // the shortened URL. The local url keeps the query until it is reassigned below.
        val indexOfQMark = url.indexOf("?")
        if (indexOfQMark > -1)
            urlItem.pageUrl = url.substring(0, indexOfQMark)

        val idParts = ArrayList<String>()

        try {

            // Short links are replaced by whatever resolveTikTokUrl returns, and the regex below
            // then runs on that value. An exception here ends in the empty result.
            if (urlItem.pageUrl.contains("vm.tiktok.com"))
                urlItem.pageUrl = resolveTikTokUrl(urlItem.pageUrl)


        } catch (e: Exception) {
            Timber.d(e)
            return mediaResult
        }

        url = urlItem.pageUrl

        try {
            val matched = Pattern.compile("https:\\/\\/www\\.tiktok\\.com\\/@(.*?)\\/video\\/([0-9]+)").matcher(url)
            matched.find()
            matched.group(0)
            val unique = matched.group(1)
            val videoId = matched.group(2)
            idParts.add(unique)
            idParts.add(videoId)

        } catch (ew: Exception) {
            try {
                ew.printStackTrace()
                // Fallback form: the last path segment becomes the id and the username stays
                // empty. If neither form matches, idParts stays empty and idParts[0] throws, which
                // ends in the empty result.
                val mUrl = url.replace("https://", "").replace("http://", "").replace(".html", "")
                if (mUrl.contains("m.tiktok")) {
                    val split = mUrl.split("/")
                    // username is not part of this URL form
                    val unique = ""
                    val videoId = split.last()
                    idParts.add(unique)
                    idParts.add(videoId)
                }
            } catch (e: Exception) {
                Timber.d(e)
                return mediaResult
            }
        }

        try {

            var username = idParts[0]
            val videoId = idParts[1]


            // The cookies must come from the same session that served these form values, so this
            // call has to come before the POST is built.
            val formDataPair = fetchFormParams()
            val params = formDataPair.first
            val cookie = formDataPair.second

            // A derived client, so these timeouts apply only to this call and the shared
            // AppConfig.httpClient is left as it is.
            val clientBuilder = AppConfig.httpClient.newBuilder()
            clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
            clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
            val httpClient = clientBuilder.build()

            val requestBuilder = Request.Builder()
            requestBuilder.header("User-Agent", UserAgents.userAgent())
            requestBuilder.header("Referer", referer)
            requestBuilder.header("Cookie", cookie)
            requestBuilder.header("cache-control", "no-cache")
            requestBuilder.url(musicallySite.baseUrl + "/download")


            val formBodyBuilder = FormBody.Builder()

            // url is the query-stripped, resolved page URL from above.
            formBodyBuilder.add("url", url)

            params.keys().forEach {
                val key = it
                var value = params.getString(key)
                // Form inputs that had no value are filled with the page URL rather than sent
                // empty.
                if (value.isNullOrEmpty()) {
                    value = urlItem.pageUrl
                }
                formBodyBuilder.add(key, value)
            }

            requestBuilder.post(formBodyBuilder.build())

            val response = httpClient.newCall(requestBuilder.build()).execute()

            if (!response.isSuccessful)
                return mediaResult.also { response.close() }

            // A null body makes the !! throw, and the outer catch turns that into the empty
            // result.
            val docHtml = Jsoup.parse(response.body?.string()!!)
            response.body?.close()
            // These elements are the download buttons; if there are none, the page gave no links
            // and the empty result is returned.
            val divElements = docHtml.select(".col.s12.l8 .waves-effect")
            if (divElements.size < 1)
                return mediaResult

            val displayTitle = run {

                // A random UUID is the title only in the m.tiktok fallback, where the username is
                // empty. Otherwise the title reads "@abc 123".
                var title = UUID.randomUUID().toString()
                if (username.isNotEmpty()) {
                    title = "@$username $videoId"
                }

                title
            }

            var thumbnailUrl = ""
            try {
                // If no .responsive-img exists, the index throws, and thumbnailUrl stays empty.
                thumbnailUrl = docHtml.select(".responsive-img")[0].attr("src")
            } catch (e: Exception) {
                Timber.d(e)
            }

            divElements.forEach {
                try {

                    val linkEl = it
                    val linkText = linkEl.text().toUpperCase(Locale.ENGLISH)

                    // Define link format based on button text
                    val linkFormat = when {
                        // Only buttons whose text contains MP4 become items; the return@forEach
                        // skips every other button.
                        linkText.contains("MP4") -> {
                            MediaKind.VIDEO.format
                        }
                        else -> return@forEach
                    }

                    var videoPath = linkEl.attr("href")


                    var extension = "mp4"

                    if (!URLUtil.isHttpUrl(videoPath) && !URLUtil.isHttpsUrl(videoPath)) {
                        videoPath = if (!videoPath.contains(musicallySite.baseUrl)) {
                            musicallySite.baseUrl + videoPath
                        } else {
                            "https://$videoPath"
                        }
                    }


                    // Buttons pointing at the same href add only one item.
                    val exists = mediaItems.any { it.url == videoPath }
                    if (!exists) {
                        // Items are numbered from the current list size, so the first is "MP4 - No
                        // Watermark 01".
                        var title = "MP4 - No Watermark 0${mediaItems.size + 1}"

                        if (linkFormat.isAudio()) {
                            title = "MP3 -  0${mediaItems.size + 1}"
                        }


                        var fileSize = ""
                        var videoSize = 0L

                        // videoSize is 0 here, so the else branch gives 0 / 1024 = 0, that is
                        // "0KB".
                        fileSize = if (videoSize >= 1024 * 1024) {
                            val df = DecimalFormat("0.0#")
                            "${df.format(videoSize.toDouble() / (1024 * 1024))}MB"
                        } else {
                            val size = (videoSize / 1024).toInt()
                            "$size" + "KB"
                        }

                        // Each item carries the session's Referer and Cookie, so whoever reads the
                        // item gets the same session that produced the link.
                        val headerExtras = JSONObject()
                        headerExtras.put("Referer", referer)
                        headerExtras.put("Cookie", cookie)

                        // The thumbnail is attached only when the format's keepsThumbnail() is
                        // true.
                        var thumbnail = if (linkFormat.keepsThumbnail()) {
                            thumbnailUrl
                        } else {
                            ""
                        }

                        mediaItems.add(MediaItem(videoPath, title, linkFormat, extension, fileSize, videoSize, "", headerExtras, thumbnail))
                    }


                } catch (e: Exception) {
                    Timber.d(e)
                }
            }

            val durationMs = 0L
            // With durationMs at 0 this yields "". For 3725000 ms the steps give hr 1, min 2, sec
            // 5 and the text "1:2:05"; only seconds are zero-padded.
            val finalDurationMs = if (durationMs <= 1) "" else {
                val ss = durationMs
                val hr = (ss / (1000 * 60 * 60)).toInt()
                val min = ((ss % (1000 * 60 * 60)) / (1000 * 60)).toInt()
                val sec = (((ss % (1000 * 60 * 60)) % (1000 * 60)) / 1000).toInt()

                StringBuilder().apply {
                    if (hr > 0)
                        append("$hr:")

                    append("$min:")

                    if (sec < 10)
                        append("0$sec") else append(sec.toString())
                }.toString()
            }


            mediaResult.apply {
                // Gives "abc_123" when a username exists, otherwise just "123".
                slug = if (!username.isNullOrEmpty()) "${username}_$videoId" else videoId
                title = displayTitle
                thumbnail = thumbnailUrl
                duration = 0
                durationText = finalDurationMs
                items = mediaItems
                success = true
            }

            return mediaResult


        } catch (e: Exception) {
            Timber.d(e)
        }

        return mediaResult
    }

    override fun getDefaultSource(): WebSource = tiktokSite
    override fun getAlternateSource(): WebSource = musicallySite


    /**
     * Fetches musicallySite's home page and returns the name to value map of the #submit-form
     * inputs, together with the cookie header text gathered while loading it. The response status
     * is not checked. If the form is missing, first()!! throws to the caller, where getMedia's
     * outer catch handles it.
     */
    fun fetchFormParams(): Pair<JSONObject, String> {
        var cookieBuffer = StringBuilder()
        val cookieStore = HashMap<String, List<Cookie>>()

        val clientBuilder = AppConfig.httpClient.newBuilder()
        clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        // Cookies set during this request, including on redirects, are appended to cookieBuffer,
        // which is read after the call finishes.
        clientBuilder.cookieJar(SessionCookieJar(cookieStore, cookieBuffer))
        val httpClient = clientBuilder.build()


        val requestBuilder = Request.Builder()
        requestBuilder.header("User-Agent", UserAgents.userAgent())
        requestBuilder.header("Referer", musicallySite.baseUrl)
        requestBuilder.header("cache-control", "no-cache")
        requestBuilder.header("Connection", "keep-alive")
        requestBuilder.url(musicallySite.baseUrl)

        val response = httpClient.newCall(requestBuilder.build()).execute()

        val html = Jsoup.parse(response.body?.string()!!)
        response.body?.close()

        var formParamsJSON = JSONObject()
        val forms = html.select("#submit-form")
        val inputElements = forms.first()!!.select("input")
        inputElements.forEach {
            formParamsJSON.put(it.attr("name"), it.attr("value"))
        }


        return Pair(formParamsJSON, cookieBuffer.toString())
    }

    // Keeps the cookies the site sets and collects them into a Cookie header value.
    class SessionCookieJar(val cookieStore: HashMap<String, List<Cookie>>, val cookieBuffer: StringBuilder) : CookieJar {

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Each response replaces the stored list for its host, while the buffer keeps
            // appending. A cookie set on two responses therefore appears twice in the header text,
            // as "a=1;a=1;".
            cookieStore.put(url.host, cookies)

            for (cookie in cookies) {
                cookieBuffer.append(cookie.name).append("=").append(cookie.value).append(";")
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Cookies go back only to the same host they came from; any other host gets an empty
            // list.
            val cookies = cookieStore[url.host]
            return cookies ?: ArrayList()
        }
    }


}
