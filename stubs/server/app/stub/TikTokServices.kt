// Part of the stand-in web server: TikTok (www.tiktok.com, vm.tiktok.com, m.tiktok.com), snaptik.app, savett.cc, ttdownloader.com, musicallydown.com, tikmate.app.
package app.stub

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Answers requests to the TikTok hosts and five downloader sites with canned pages built from a
 * video link. video() pulls the handle and numeric id out of a link, and author, title and file
 * turn them into the name, caption and file addresses that every response reuses. The three sites
 * backed by Sessions hand out a token on GET / and answer the later POST only when that token and
 * its session come back, so a client must fetch the start page first. The other sites answer a
 * single request, and every handler returns null for a path it does not match.
 */
object TikTokServices {
    private val ttDownloader = Sessions("PHPSESSID")
    private val musicallyDown = Sessions("musicallydown_session")
    private val tikMate = Sessions("tikmate_session")

    fun register() {
        StubWebServer.register(StubWebServer.Service { tiktok(it) }, "www.tiktok.com")
        StubWebServer.register(StubWebServer.Service { shortLink(it) }, "vm.tiktok.com")
        StubWebServer.register(StubWebServer.Service { mobile(it) }, "m.tiktok.com")
        StubWebServer.register(StubWebServer.Service { snapTik(it) }, "snaptik.app")
        StubWebServer.register(StubWebServer.Service { saveTt(it) }, "savett.cc")
        StubWebServer.register(StubWebServer.Service { ttDownloader(it) }, "ttdownloader.com")
        StubWebServer.register(StubWebServer.Service { musicallyDown(it) }, "musicallydown.com")
        StubWebServer.register(StubWebServer.Service { tikMate(it) }, "tikmate.app")
    }

    private val PAGE = Regex("https://www\\.tiktok\\.com/@([A-Za-z0-9_.]*)/video/([0-9]+)")

    /** (handle, video id) of a video link; the handle is empty for m.tiktok.com/v/<id>.html links. */
    fun video(link: String?): Pair<String, String>? {
        PAGE.find(link ?: return null)?.let { return it.groupValues[1] to it.groupValues[2] }
        val url = link.toHttpUrlOrNull()?.takeIf { it.host == "m.tiktok.com" } ?: return null
        val id = url.pathSegments.lastOrNull { it.isNotEmpty() }?.removeSuffix(".html")
        return id?.takeIf { it.matches(DIGITS) }?.let { "" to it }
    }

    /**
     * Where the link carries no handle, this stub makes up the author from the id's last four
     * digits, so id 123456789 gives user6789, whereas TikTok reports the real account.
     */
    fun author(handle: String, id: String) = handle.ifEmpty { "user" + id.takeLast(4) }

    /** The video's files on the CDN: video.mp4 (watermarked), nowm.mp4, hd.mp4, music.mp3, cover.jpg. */
    fun file(id: String, name: String) = "https://v16-webapp.tiktok.com/$id/$name"

    private fun title(handle: String, id: String) = "Video $id by @${author(handle, id)}"

    /** www.tiktok.com: the node/share/video/@<handle>/<id> JSON, and the video page itself. */
    private fun tiktok(request: RecordedRequest): MockResponse? {
        val s = request.segments
        if (s.size == 5 && s.take(3) == listOf("node", "share", "video") && s[3].startsWith("@")) {
            val (handle, id) = video("https://www.tiktok.com/${s[3]}/video/${s[4]}")
                ?.takeIf { it.second == s[4] } ?: return status(404)
            // Any numeric id is served as an existing video with the same fixed size, 15-second
            // duration and sound title, whereas TikTok answers only for videos that exist and
            // gives each one its own values.
            val item = JSONObject().put("id", id).put("desc", title(handle, id))
                .put("author", JSONObject().put("uniqueId", author(handle, id)))
                .put("music", JSONObject().put("title", "original sound").put("playUrl", file(id, "music.mp3")))
                .put("video", JSONObject().put("id", id).put("downloadAddr", file(id, "video.mp4"))
                    .put("cover", file(id, "cover.jpg")).put("width", 576).put("height", 1024)
                    .put("duration", 15).put("ratio", "720p"))
            return json(JSONObject().put("statusCode", 0).put("itemInfo", JSONObject().put("itemStruct", item)))
        }
        if (s.size == 3 && s[0].startsWith("@") && s[1] == "video") {
            val (handle, id) = video("https://www.tiktok.com/${s[0]}/video/${s[2]}") ?: return status(404)
            return page(title(handle, id) + " | TikTok", "<video poster=\"${file(id, "cover.jpg")}\"></video>")
        }
        return null
    }

    /**
     * vm.tiktok.com/<code>/: a code of digits is the video id and goes, as older links did, to the
     * mobile page m.tiktok.com/v/<id>.html; any other code goes to the video page of a number drawn
     * from it.
     */
    private fun shortLink(request: RecordedRequest): MockResponse {
        val code = request.segments.singleOrNull()?.takeIf { it.matches(ID) } ?: return status(404)
        if (code.matches(DIGITS)) return redirect("https://m.tiktok.com/v/$code.html?_r=1", 301)
        return redirect("https://www.tiktok.com/@user/video/7${number(code).padStart(18, '0')}?_r=1&_t=$code", 301)
    }

    /** m.tiktok.com/v/<id>.html: the mobile video page. */
    private fun mobile(request: RecordedRequest): MockResponse? {
        val (handle, id) = video(request.url.toString()) ?: return null
        return page(title(handle, id) + " | TikTok", "<video poster=\"${file(id, "cover.jpg")}\"></video>")
    }

    private fun notFound() = html("<div class=\"error\">Video not found, please check the link.</div>")

    /** A start page whose form hands out a token in the hidden input [name]. */
    private fun form(attribute: String, action: String, name: String, token: String) =
        page("Download", "<form $attribute method=\"post\" action=\"$action\"><input type=\"text\" name=\"link\" value=\"\">" +
            "<input type=\"hidden\" name=\"$name\" value=\"$token\"></form>")

    /** snaptik.app: the link posted in "url" to /action.php, answered with a fragment of buttons. */
    private fun snapTik(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/action.php") return null
        val (handle, id) = video(request.field("url")) ?: return notFound()
        return html("<div class=\"zhay\"><div class=\"zhay-left\"><img src=\"${file(id, "cover.jpg")}\"></div>" +
            "<div class=\"zhay-middle center\"><p><span>${title(handle, id)}</span></p></div>" +
            "<div class=\"zhay-right\"><div class=\"abuttons\">" +
            "<a class=\"abutton\" href=\"${file(id, "hd.mp4")}\"><span><span>MP4 HD</span></span></a>" +
            "<a class=\"abutton\" href=\"/dl/$id/nowm.mp4\"><span><span>MP4</span></span></a></div></div></div>")
    }

    /** savett.cc: /en/download?url=<link>, the files in a select whose option values are JSON. */
    private fun saveTt(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/en/download") return null
        val (handle, id) = video(request.url.queryParameter("url")) ?: return notFound()
        val options = listOf("MP4 No Watermark" to "nowm.mp4", "MP4 Watermark" to "video.mp4", "MP3" to "music.mp3")
            .joinToString("") { (label, name) -> "<option value='{\"URL\":[\"${file(id, name)}\"]}'>$label</option>" }
        return page("SaveTT", "<div class=\"video-details\"><img class=\"figure-img\" src=\"${file(id, "cover.jpg")}\">" +
            "<p>${title(handle, id)}</p></div><select class=\"custom-select\">$options</select>")
    }

    /** ttdownloader.com: GET / hands out a token with a session; POST /req/ wants both back. */
    private fun ttDownloader(request: RecordedRequest): MockResponse? = when (request.url.encodedPath) {
        "/" -> ttDownloader.open { form("class=\"relative\"", "/req/", "token", it) }
        "/req/" -> if (!ttDownloader.valid(request, request.field("token"))) status(403) else {
            video(request.field("url"))?.let { (_, id) ->
                html(listOf("No Watermark" to "/dl/$id/nowm.mp4", "Watermark" to file(id, "video.mp4"),
                    "Audio" to file(id, "music.mp3")).joinToString("") { (label, href) ->
                    "<div class=\"result\"><div class=\"size\">$label</div><a class=\"download-link\" href=\"$href\">Download</a></div>"
                })
            } ?: notFound()
        }
        else -> null
    }

    /** musicallydown.com: GET / hands out a form token with a session; POST /download wants both back. */
    private fun musicallyDown(request: RecordedRequest): MockResponse? = when (request.url.encodedPath) {
        "/" -> musicallyDown.open { form("id=\"submit-form\"", "/download", "_token", it) }
        "/download" -> if (!musicallyDown.valid(request, request.field("_token"))) status(419, "Page Expired") else {
            video(request.field("link"))?.let { (handle, id) ->
                val buttons = listOf("Download MP4 Now" to "nowm.mp4", "Download MP4 [HD]" to "hd.mp4", "Download MP3" to "music.mp3")
                    .joinToString("") { (label, name) -> "<a class=\"waves-effect btn\" href=\"${file(id, name)}\">$label</a>" }
                page("MusicallyDown", "<div class=\"col s12 l8\"><img class=\"responsive-img\" src=\"${file(id, "cover.jpg")}\">" +
                    "<h2>${title(handle, id)}</h2>$buttons</div>")
            } ?: notFound()
        }
        else -> null
    }

    /** tikmate.app: GET / hands out a token with a session; POST /abc.php answers JSON holding HTML. */
    private fun tikMate(request: RecordedRequest): MockResponse? = when (request.url.encodedPath) {
        "/" -> tikMate.open { form("id=\"get_video\"", "/abc.php", "token", it) }
        "/abc.php" -> if (!tikMate.valid(request, request.field("token"))) status(403) else {
            video(request.field("url"))?.let { (handle, id) ->
                json(JSONObject().put("data", "<div class=\"videotikmate-middle\"><p><span>${title(handle, id)}</span></p></div>" +
                    "<div class=\"videotikmate-right\">" +
                    "<a class=\"abutton\" href=\"${file(id, "nowm.mp4")}\"><span><span>Download Server 01</span></span></a>" +
                    "<a class=\"abutton\" href=\"/download/$id/hd.mp4\"><span><span>Download Server 02</span></span></a></div>"))
            } ?: json(JSONObject().put("error", "Video not found"))
        }
        else -> null
    }
}
