/*
 * Follows a short TikTok link with a one-off client (8 s connect, 10 s read) and returns the URL
 * of the last request OkHttp made, without its query string. Mobile "/v/" links are rebuilt as a
 * canonical video URL on the site's base.
 */
package app.extractors

import app.AppConfig
import app.downloader.model.Site
import app.files.UserAgents
import java.util.concurrent.TimeUnit
import okhttp3.Request

fun resolveTikTokUrl(shortUrl: String): String {
    val tiktokSource = Site.TIKTOK.webSource
    val clientBuilder = AppConfig.httpClient
        .newBuilder().apply {
            connectTimeout(8, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
        }
    val httpClient = clientBuilder.build()
    val request = Request.Builder().apply {
        addHeader("Referer", "${tiktokSource.baseUrl}/")
        addHeader("User-Agent", UserAgents.userAgent())
        addHeader("cache-control", "no-cache")
        url(shortUrl)
    }.build()


    val response = httpClient.newCall(request).execute()
    // The body is closed right away because only the final request URL is read afterwards.
    response.close()
    return if (response.request.url.toString()
            .contains("m.tiktok.com/v/")
    ) {
        var url = response.request.url.toString()
        val idx = url.indexOf("?")
        if (idx > -1) {
            url = url.substring(0, idx)
        }
        // The video id is the last path segment without its extension
        url = url.trimEnd('/')
        url = url.replace("https://", "").replace("http://", "")
        // For example, "m.tiktok.com/v/6812345.html" splits to "6812345.html", which becomes
        // "6812345".
        url = url.split("/").last().substringBefore(".")
        "${tiktokSource.baseUrl}/@v/video/$url"
    } else {
        var url = response.request.url.toString()
        val idx = url.indexOf("?")
        if (idx > -1) {
            url = url.substring(0, idx)
        }
        url
    }
}
