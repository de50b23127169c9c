// Part of the stand-in web server: botdownloader.com, the site behind BOTDOWNLOADER_PINTEREST, _INSTAGRAM and _TWITTER.
package app.stub

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap

object BotDownloaderServices {
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    fun register() = StubWebServer.register(StubWebServer.Service { answer(it) }, "botdownloader.com")

    /**
     * "/" and "/pinterest-video-downloader": a GET hands out a csrf token (form field and csrftoken
     * cookie); a POST of "download" (the link) and "csrfmiddlewaretoken" lists the link's files.
     */
    private fun answer(request: RecordedRequest): MockResponse? {
        val path = request.url.encodedPath
        if (path != "/" && path != "/pinterest-video-downloader") return null
        if (request.method != "POST") {
            val token = newId() + newId()
            tokens.add(token)
            return page("Bot Downloader", "<form method=\"post\"><input type=\"hidden\" name=\"csrfmiddlewaretoken\" " +
                "value=\"$token\"><input type=\"text\" name=\"download\"><button>Download</button></form>")
                .addHeader("Set-Cookie", "csrftoken=$token; Path=/; Max-Age=31449600; SameSite=Lax")
        }
        // As Django checks it, except that a POST without the cookie passes with a token handed out
        // (the app does not send the cookie back when its item already has one).
        val token = request.field("csrfmiddlewaretoken")
        val cookie = request.cookie("csrftoken")
        if (token == null || token !in tokens || (cookie != null && cookie != token)) {
            return status(403, "<h1>Forbidden (403)</h1><p>CSRF verification failed. Request aborted.</p>")
        }
        val link = request.field("download")
        val host = link?.toHttpUrlOrNull()?.host.orEmpty()
        val found: Pair<String, List<Medium>>? = when {
            host.endsWith("pinterest.com") -> PinterestServices.pinId(linkSegments(link, "pinterest.com"))
                ?.let { "Pin $it" to PinterestServices.media(it) }
            host.endsWith("instagram.com") -> InstagramServices.post(link)?.takeUnless { it.isPrivate }
                ?.let { "Post ${it.code}" to it.media }
            host.endsWith("twitter.com") -> TwitterServices.tweetId(link)
                ?.let { "Tweet $it" to TwitterServices.media(it) }
            else -> null
        }
        val (title, media) = found ?: return page("Bot Downloader",
            "<div class=\"container\"><p class=\"error\">Sorry, no media was found at this link.</p></div>")
        // The first video (else the first file) is the main button, other images preview boxes,
        // other videos rows of the table.
        val main = media.firstOrNull { it.isVideo } ?: media.first()
        val boxes = media.filter { !it.isVideo && it !== main }.joinToString("") {
            "<div class=\"preview_box\"><img src=\"${it.url}\"><a class=\"download_button\" href=\"${it.url}\">${it.label}</a></div>"
        }
        val rows = media.filter { it.isVideo && it !== main }.joinToString("") {
            "<tr><td>${it.label}</td><td><a class=\"table_down_btn\" href=\"${it.url}\">Download</a></td></tr>"
        }
        return page("Bot Downloader", "<div class=\"container\"><div class=\"down_file_container\"><h3>$title</h3>" +
            "<a id=\"main_down_btn\" href=\"${main.url}\">Download</a><span>${main.label}</span></div>$boxes" +
            (if (rows.isEmpty()) "" else "<div class=\"table-responsive\"><table><tbody>$rows</tbody></table></div>") +
            "</div>")
    }
}
