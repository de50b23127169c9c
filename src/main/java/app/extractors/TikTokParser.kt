/*
 * Resolves a TikTok page URL to no-watermark MP4 download links by submitting it to the alternate
 * web source rather than reading TikTok directly. getMedia strips the query, expands vm.tiktok.com
 * short links and pulls the user name and numeric video id from the URL. It then calls
 * fetchTokenAndCookies, which loads the alternate source's main page to collect its hidden form
 * inputs and the cookies it sets. Those fields and the URL are posted to the /req/ endpoint, and
 * each "no watermark" block in the returned HTML becomes a MediaItem that carries the same Referer
 * and Cookie as download headers. Failures are logged and yield a MediaResult with success false.
 */
package app.extractors

import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import app.AppConfig
import app.downloader.model.MediaFormat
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
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup.parse
import timber.log.Timber

/**
 * Keeps no per-call state, so each getMedia call fetches a fresh set of form tokens and cookies.
 */
class TikTokParser : MediaPageSource {
    private val defaultSource: WebSource = Site.TIKTOK.webSource

    private val alternateSource: WebSource = Site.TTDOWNLOADER.webSource

    override fun getDefaultSource() = defaultSource

    override fun getAlternateSource() = alternateSource

    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        val mItems = arrayListOf<MediaItem>()
        // Starts as an empty failure result, and every early return hands back this object
        // unchanged.
        val result = MediaResult(urlItem.pageUrl, "", "", "", 0, null, mItems, false)

        val mainUrl = alternateSource.baseUrl + "/"

        var siteUrl = urlItem.pageUrl
        if (siteUrl.indexOf("?") > -1) {
            siteUrl = siteUrl.substring(0, siteUrl.indexOf("?"))
        }

        // Writes the cleaned URL back into the caller's UrlItem, so the caller also sees the
        // stripped or resolved form.
        urlItem.pageUrl = siteUrl

        try {

            // Short links are expanded first so the pattern below can find a user name and id. An
            // exception here ends the call with the empty result.
            if (urlItem.pageUrl.contains("vm.tiktok.com")) {
                urlItem.pageUrl = resolveTikTokUrl(urlItem.pageUrl)
            }

            // Re-read because resolving may have replaced pageUrl.
            siteUrl = urlItem.pageUrl
        } catch (exception: Exception) {
            Timber.e(exception)
            return result
        }

        // try to extract username and video id from public URL: https://www.tiktok.com/@{userName}/video/ID....
        var userName = ""
        var videoId = ""

        try {
            val pattern = Pattern.compile("https:\\/\\/www\\.tiktok\\.com\\/@(.*?)\\/video\\/([0-9]+)")
            val matcher = pattern.matcher(siteUrl)
            matcher.find()

            // throws when the URL did not match
            matcher.group(0)
            userName = matcher.group(1)
            videoId = matcher.group(2)

        } catch (exception: Exception) {
            try {
                exception.printStackTrace()

                // Fallback for URLs the pattern rejects. Only m.tiktok hosts are accepted, and the
                // id is the last path segment, so "m.tiktok.com/v/6789.html" gives "6789". With no
                // user name, the title later becomes a random UUID.
                videoId = siteUrl.replace("https://", "")
                    .replace("http://", "")
                    .replace(".html", "")

                userName = ""

                if (videoId.contains("m.tiktok")) {
                    val groups = videoId.split("/")
                    videoId = groups.last()
                } else {
                    return result
                }
            } catch (ex: Exception) {
                Timber.e(ex)
                return result
            }
        }

        try {
            //Get token and cookies
            val authInfoResponse = fetchTokenAndCookies()

            val authInfo = authInfoResponse.first
            val cookieHeader = authInfoResponse.second

            // Derived from the shared client with shorter timeouts. It has no cookie jar, so
            // cookies travel only in the explicit Cookie header.
            var client: OkHttpClient =
                AppConfig.httpClient.newBuilder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
                    .build()

            var request: Request.Builder = Request.Builder()
            request.header("User-Agent", UserAgents.userAgent())
            request.header("Referer", mainUrl)
            request.header("Cookie", cookieHeader)
            request.header("cache-control", "no-cache")

            request.url(alternateSource.baseUrl + "/req/")

            val formBody = FormBody.Builder()

            // The page URL is sent as the "url" field, followed by every hidden input collected
            // from the main page.
            formBody.add("url", urlItem.pageUrl)

            //Set POST request payload
            authInfo.keys().forEach { propertyName ->

                val propertyValue = authInfo.getString(propertyName)

                formBody.add(propertyName, propertyValue)
            }

            request.post(formBody.build())


            // get video detail requesr
            var response = client.newCall(request.build()).execute()

            // A non-success status leaves success false and mItems empty.
            if (response.isSuccessful) {

                val responseBody = response.body?.string()
                // Reads the whole body as text and parses it with Jsoup. A null body throws here,
                // and the outer catch leaves success false.
                val requestDoc = responseBody!!.let { parse(it) }
                response.body?.close()

                // Each div.result block is one candidate download.
                var lstResults = requestDoc.select("div.result")

                if (lstResults.size < 1) {
                    return result
                }

                // The title is "@user id" when the user name is known, for example "@some.user
                // 7012345678", and otherwise a random UUID.
                var dirName = UUID.randomUUID().toString()
                if (userName.isNotEmpty()) {
                    dirName = "@$userName $videoId"
                }

                // Size, thumbnail and duration are fixed at zero or empty, because the result page
                // is not read for them.
                val maxFileSizeBytes = 0L
                val thumbnail = ""

                val duration = 0

                for (resultDiv in lstResults) {
                    try {

                        // Throws when a block has no div.size, which the per-item catch absorbs.
                        // Only labels containing "no watermark", in any case, are kept.
                        val sizeLabel = resultDiv.select("div.size").first()!!.text().lowercase(Locale.ENGLISH)

                        if (!sizeLabel.contains("no watermark")) {
                            continue
                        }

                        var downloadUrl = resultDiv.select(".download-link").attr("href")

                        if (!URLUtil.isHttpUrl(downloadUrl) && !URLUtil.isHttpsUrl(downloadUrl)) {
                            if (!downloadUrl.contains(alternateSource.baseUrl)) {
                                downloadUrl = alternateSource.baseUrl + downloadUrl
                            } else {
                                downloadUrl = "https://$downloadUrl"
                            }
                        }

                        // Only "mp4" is accepted from the URL. An empty or other extension falls
                        // back to "mp4", so every item ends up as mp4.
                        var urlExtension = try {
                            MimeTypeMap.getFileExtensionFromUrl(downloadUrl) ?: ""
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }
                        var extension = "mp4"

                        if (arrayOf("mp4").contains(urlExtension)) {
                            extension = urlExtension
                        }

                        // One-based and counted over kept items, so the second kept item is titled
                        // "MP4 - No Watermark 02" and the tenth "MP4 - No Watermark 010".
                        val idx = mItems.size + 1

                        val itemTitle = "MP4 - No Watermark 0" + idx

                        // KB below one megabyte, MB otherwise or when the KB text fails
                        val sizeText = if (maxFileSizeBytes < 1048576L) {
                            try {
                                "${(maxFileSizeBytes / 1024).toInt()}KB"
                            } catch (e: Exception) {
                                Timber.e(e)
                                null
                            }
                        } else {
                            // The MB branch formats bytes / 1048576 with one to two decimals, so
                            // 2621440 gives "2.5MB". With maxFileSizeBytes at 0, the KB branch
                            // gives "0KB".
                            null
                        } ?: (DecimalFormat("0.0#").format(maxFileSizeBytes / 1048576.0) + "MB")

                        val mediaFormat: MediaFormat = MediaKind.VIDEO.format
                        val fileSize = 0L

                        // Stored so the download replays the same Referer and cookie session under
                        // which the link was issued.
                        val downloadHeaders = JSONObject()

                        downloadHeaders.put("Referer", mainUrl)
                        downloadHeaders.put("Cookie", cookieHeader)

                        val mediaItem = MediaItem(
                            url = downloadUrl,
                            title = itemTitle,
                            format = mediaFormat,
                            extension = extension,
                            sizeText = sizeText,
                            fileSize = fileSize,
                            resolution = "",
                            thumbnail = thumbnail,
                            headers = downloadHeaders
                        )

                        mItems.add(mediaItem)

                    } catch (ex: Exception) {
                        Timber.e(ex)
                    }
                }

                // Set only on a 2xx response with at least one result block. Success is true even
                // when no block was labelled "no watermark" and items is empty.
                result.id = videoId
                result.title = dirName
                result.thumbnail = thumbnail
                result.duration = duration.toLong()
                result.durationText = ""
                result.items = mItems

                result.success = true
            }
            response.close()

        } catch (exception: Exception) {
            Timber.e(exception)
        }

        return result
    }


    /**
     * Makes one GET to the alternate source's base URL. It returns the hidden inputs of the first
     * form.relative as a name-to-value JSON object, where a repeated name keeps its last value. It
     * also returns every cookie set during the request as "name=value;" pairs, for example
     * "a=1;b=2;". A missing body or form throws, and getMedia catches that.
     */
    fun fetchTokenAndCookies(): Pair<JSONObject, String> {
        var cookies = StringBuilder()

        // Local to each call, so cookies never carry over from one token fetch to the next.
        val cookieStore = HashMap<String, List<Cookie>>()

        val cookieJar = object : CookieJar {
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return cookieStore[url.host] ?: ArrayList()
            }

            override fun saveFromResponse(url: HttpUrl, iCookies: List<Cookie>) {
                // The map keeps only the latest list for each host, but the string keeps
                // appending, so cookies from redirects along the way all end up in the header
                // text.
                cookieStore[url.host] = iCookies
                for (item in iCookies) {
                    cookies.append(item.name).append("=").append(item.value).append(";")
                }
            }
        }



        // The cookie jar is attached here so Set-Cookie headers on this request, including on
        // redirects, are captured.
        var client: OkHttpClient =
            AppConfig.httpClient.newBuilder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build()

        // Create request for remote resource.
        var request: Request.Builder = Request.Builder()
        request.header("User-Agent", UserAgents.userAgent())
        request.header("Referer", alternateSource.baseUrl + "/")
        request.header("cache-control", "no-cache")

        // GET the site's main page
        request.url(alternateSource.baseUrl)

        // Get the request object from the builder
        val okRequest = request.build()
        // Execute HTTP request and read response
        val response = client.newCall(okRequest).execute()

        val responseBody = response.body?.string()
        val requestDoc = responseBody!!.let { parse(it) }
        response.body?.close()

        // Only the first matching form is read. If there is none, tokens is null.
        val tokens = requestDoc.select("form.relative")
            .first()
            ?.select("input[type='hidden']")

        var jsObj = JSONObject()

        // Throws when no form.relative exists on the page.
        for (item in tokens!!) {
            jsObj.put(item.attr("name"), item.attr("value"))
        }

        return Pair(jsObj, cookies.toString())
    }

}
