// Part of the stand-in web server: Pinterest (pin pages, pin.it short links) and the expertstool.com pin downloader.
package app.stub

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object PinterestServices {
    fun register() {
        StubWebServer.register(StubWebServer.Service { pinPage(it) }, "www.pinterest.com", "pinterest.com")
        StubWebServer.register(StubWebServer.Service { shortLink(it) }, "pin.it")
        StubWebServer.register(StubWebServer.Service { expertsTool(it) }, "www.expertstool.com")
    }

    /** The id of a pin link /pin/<id>/: for a slugged id ("a-title-123") the part after the last '-'. */
    fun pinId(segments: List<String>?): String? {
        val at = segments?.indexOf("pin") ?: return null
        if (at < 0) return null
        return segments.getOrNull(at + 1)?.substringAfterLast('-')?.takeIf { it.matches(ID) }
    }

    /** A pin's videos: two qualities, none for an image pin (an id ending in 0). */
    private fun videos(id: String) = if (id.endsWith("0")) emptyList() else listOf(
        Medium("Video 720p", "https://v.pinimg.com/videos/$id/720p.mp4", 720, 1280),
        Medium("Video 480p", "https://v.pinimg.com/videos/$id/480p.mp4", 480, 854))

    private fun images(id: String) = listOf(
        Medium("Image", "https://i.pinimg.com/originals/$id/pin.jpg", 600, 800),
        Medium("Image 236x", "https://i.pinimg.com/236x/$id/pin.jpg", 236, 314))

    /** The pin's files as the downloader sites list them: its videos, then its original image. */
    fun media(id: String) = videos(id) + images(id).first()

    private fun entry(m: Medium) = JSONObject().put("url", m.url).put("width", m.width).put("height", m.height)

    /** The pin page, with the pin's state as JSON in its __PWS_DATA__ script. */
    private fun pinPage(request: RecordedRequest): MockResponse? {
        if (request.segments.firstOrNull() != "pin") return null
        val id = pinId(request.segments) ?: return status(404)
        val (orig, small) = images(id)
        val pin = JSONObject().put("id", id).put("title", "Pin $id")
            .put("images", JSONObject().put("orig", entry(orig)).put("236x", entry(small)))
        val videos = videos(id)
        if (videos.isNotEmpty()) {
            val list = JSONObject()
            videos.forEach {
                list.put("V_${it.width}P", entry(it).put("duration", 15000)
                    .put("thumbnail", "https://i.pinimg.com/videos/$id/thumb.jpg"))
            }
            pin.put("videos", JSONObject().put("video_list", list))
        }
        val state = JSONObject().put("props", JSONObject()
            .put("initialReduxState", JSONObject().put("pins", JSONObject().put(id, pin))))
        return page("Pin $id", "<div id=\"__PWS_ROOT__\"></div>" +
            "<script id=\"__PWS_DATA__\" type=\"application/json\">$state</script>")
    }

    /** pin.it/<code>: to the pin whose id is the code (when digits) or a number drawn from it. */
    private fun shortLink(request: RecordedRequest): MockResponse {
        val code = request.segments.singleOrNull()?.takeIf { it.matches(ID) } ?: return status(404)
        val id = if (code.matches(DIGITS)) code else number(code)
        return redirect("https://www.pinterest.com/pin/$id/sent/?invite_code=$code&sender=$code")
    }

    /** expertstool.com: the pin link posted in "url", answered with a table of the pin's files. */
    private fun expertsTool(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/download-pinterest-video/") return null
        val form = "<form method=\"post\"><input type=\"text\" name=\"url\"><button>Download</button></form>"
        if (request.method != "POST") return page("Pinterest Video Downloader", form)
        val id = pinId(linkSegments(request.field("url"), "pinterest.com"))
        val rows = id?.let { media(it) }.orEmpty().mapIndexed { i, m ->
            "<tr><td>${i + 1}</td><td>${m.label}</td><td><a href=\"${m.url}\" target=\"_blank\">Download</a></td></tr>"
        }
        val result = if (rows.isEmpty()) "<p class=\"alert\">Please enter a valid Pinterest pin link.</p>"
        else "<table class=\"table table-condensed table-striped table-bordered\"><tbody>${rows.joinToString("")}</tbody></table>"
        return page("Pinterest Video Downloader",
            "<div class=\"blog-content\"><div class=\"entry-content\">$form$result</div></div>")
    }
}
