// Part of the stand-in web server: Facebook (www.facebook.com video and login pages, fb.watch short links), getfvid.com.
package app.stub

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.net.URLEncoder

object FacebookServices {
    private const val WEB = "https://www.facebook.com"

    fun register() {
        StubWebServer.register(StubWebServer.Service { web(it) }, "www.facebook.com", "facebook.com", "m.facebook.com")
        StubWebServer.register(StubWebServer.Service { shortLink(it) }, "fb.watch")
        StubWebServer.register(StubWebServer.Service { fvid(it) }, "www.getfvid.com")
    }

    /**
     * The video id of a link: watch/?v=, video.php?v=, story.php?story_fbid=, .../videos|posts|reel/<id>,
     * fb.watch/<id>. An id starting with "private" needs a login.
     */
    fun videoId(url: HttpUrl): String? {
        val s = url.pathSegments.filter { it.isNotEmpty() }
        val id = when {
            url.host == "fb.watch" -> s.singleOrNull()
            s.firstOrNull() == "watch" || s.firstOrNull() == "video.php" -> url.queryParameter("v")
            s.firstOrNull() == "story.php" -> url.queryParameter("story_fbid")
            s.size >= 2 && s[s.size - 2] in setOf("videos", "posts", "reel") -> s.last()
            else -> null
        }
        return id?.takeIf { it.matches(ID) }
    }

    private fun loggedIn(request: RecordedRequest) =
        !request.cookie("c_user").isNullOrEmpty() && !request.cookie("xs").isNullOrEmpty()

    /** www.facebook.com: a video page, the login wall for a private one without the session, the login page. */
    private fun web(request: RecordedRequest): MockResponse? {
        val url = request.url
        if (request.segments == listOf("login")) {
            return page("Log in to Facebook", "<form id=\"login_form\" method=\"post\" action=\"/login/\">" +
                "<input name=\"email\"><input name=\"pass\" type=\"password\"></form>")
        }
        val id = videoId(url)
            ?: return page("Facebook", "<div id=\"content\">This content isn't available right now.</div>")
        if (id.startsWith("private") && !loggedIn(request)) {
            return redirect("$WEB/login/?next=" + URLEncoder.encode(url.toString(), "UTF-8"))
        }
        val cdn = "https:\\/\\/video.xx.fbcdn.net\\/v\\/$id"
        val data = "{\"__typename\":\"Video\",\"videoId\":\"$id\",\"playable_duration_in_ms\":15000," +
            "\"playable_url\":\"$cdn\\/sd.mp4\",\"playable_url_quality_hd\":\"$cdn\\/hd.mp4\"," +
            "\"preferred_thumbnail\":{\"image\":{\"uri\":\"$cdn\\/thumb.jpg\"}}," +
            "\"dash_audio\":{\"audio\":[{\"url\":\"$cdn\\/audio.mp3\"}]}," +
            "\"message\":{\"text\":\"Video $id\"},\"creation_story\":{\"id\":\"$id\"}}"
        return html("<!DOCTYPE html><html><head><title>Video $id | Facebook</title>" +
            "<meta property=\"og:title\" content=\"Facebook video $id\">" +
            "<meta property=\"og:image\" content=\"https://video.xx.fbcdn.net/v/$id/thumb.jpg\"></head>" +
            "<body><div id=\"content\"></div><script type=\"application/json\">$data</script></body></html>")
    }

    /** fb.watch/<id>/: to the watch page of that video. */
    private fun shortLink(request: RecordedRequest): MockResponse {
        val id = videoId(request.url) ?: return status(404)
        return redirect("$WEB/watch/?v=$id")
    }

    /** getfvid.com: the video link posted in "url" to /downloader, its files as download buttons. */
    private fun fvid(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/downloader") return null
        val url = request.field("url")?.toHttpUrlOrNull()?.takeIf { it.host.endsWith("facebook.com") || it.host == "fb.watch" }
        val id = url?.let { videoId(it) }?.takeUnless { it.startsWith("private") }
            ?: return page("Getfvid", "<div class=\"alert alert-danger\">Sorry, this video is private or the link is wrong.</div>")
        val cdn = "https://video.xx.fbcdn.net/v/$id"
        val buttons = listOf("Download in HD Quality" to "hd.mp4", "Download in Normal Quality" to "sd.mp4",
            "Download Audio Only" to "audio.mp3").joinToString("") { (label, name) ->
            "<p><a class=\"btn btn-download\" href=\"$cdn/$name\" download>$label</a></p>"
        }
        return page("Getfvid", "<div class=\"card-title\"><a href=\"$WEB/watch/?v=$id\">Facebook video $id</a></div>" +
            "<a class=\"img-video\" style=\"background-image: url($cdn/thumb.jpg);\"></a>" +
            "<div class=\"btns-download\">$buttons</div>")
    }
}
