// Part of the stand-in web server: Twitter (api.twitter.com guest tokens, twitter.com conversation API) and twdown.net.
package app.stub

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom

/**
 * Imitates Twitter's guest-token flow and conversation API, plus a downloader page, all driven by
 * a tweet id. api() stores each guest token it issues in guestTokens against the bearer it came
 * with, and web() serves a conversation only when x-guest-token maps to the same Authorization
 * value, so activate must be called first. media() chooses a tweet's content from the last digit
 * of its id.
 */
object TwitterServices {
    /** Guest tokens handed out, with the bearer token they were handed out for. */
    private val guestTokens = ConcurrentHashMap<String, String>()

    fun register() {
        StubWebServer.register(StubWebServer.Service { api(it) }, "api.twitter.com")
        StubWebServer.register(StubWebServer.Service { web(it) }, "twitter.com")
        StubWebServer.register(StubWebServer.Service { twDown(it) }, "twdown.net")
    }

    /** The id of a tweet link .../status/<id>. */
    fun tweetId(link: String?): String? {
        val s = linkSegments(link, "twitter.com") ?: return null
        return s.getOrNull(s.indexOf("status") + 1)?.takeIf { "status" in s && it.matches(DIGITS) }
    }

    /**
     * What a tweet holds, by the last digit of its id: 0-4 a video (two qualities and a cover),
     * 5-8 that many photos less four, 9 a GIF.
     */
    fun media(id: String): List<Medium> = when (val digit = id.last() - '0') {
        in 0..4 -> listOf(1280 to 720, 640 to 360).map { (w, h) ->
            Medium("${w}x$h", "https://video.twimg.com/ext_tw_video/$id/pu/vid/${w}x$h/video.mp4", w, h)
        } + Medium("Video Cover", "https://pbs.twimg.com/ext_tw_video_thumb/$id/pu/img/cover.jpg", 1280, 720)
        9 -> listOf(Medium("GIF", "https://video.twimg.com/tweet_video/$id/gif.mp4", 480, 270))
        else -> (1..digit - 4).map { Medium("Image $it", "https://pbs.twimg.com/media/$id/$it.jpg", 1200, 800) }
    }

    private fun info(m: Medium) = JSONObject().put("width", m.width).put("height", m.height)

    /** The conversation JSON of a tweet: the tweet under its id, with its media entities. */
    private fun conversation(id: String): JSONObject {
        val media = media(id)
        val entities = JSONArray()
        val videos = media.filter { it.isVideo }
        if (videos.isEmpty()) {
            media.forEach {
                entities.put(JSONObject().put("type", "photo").put("media_url_https", it.url).put("original_info", info(it)))
            }
        } else {
            val gif = id.endsWith("9")
            val variants = JSONArray()
            videos.forEach {
                variants.put(JSONObject().put("content_type", "video/mp4").put("url", it.url)
                    .put("bitrate", if (gif) 0 else it.width * it.height * 2))
            }
            if (!gif) variants.put(JSONObject().put("content_type", "application/x-mpegURL")
                .put("url", "https://video.twimg.com/ext_tw_video/$id/pu/pl/playlist.m3u8"))
            val cover = media.firstOrNull { !it.isVideo }?.url ?: "https://pbs.twimg.com/tweet_video_thumb/$id/thumb.jpg"
            entities.put(JSONObject().put("type", if (gif) "animated_gif" else "video").put("media_url_https", cover)
                .put("original_info", info(videos[0]))
                .put("video_info", JSONObject().put("duration_millis", if (gif) 0 else 15000).put("variants", variants)))
        }
        val tweet = JSONObject().put("id_str", id).put("full_text", "Tweet $id")
            .put("extended_entities", JSONObject().put("media", entities))
        return JSONObject().put("globalObjects", JSONObject().put("tweets", JSONObject().put(id, tweet)))
    }

    /** api.twitter.com: POST /1.1/guest/activate.json with a bearer token gives a guest token. */
    private fun api(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/1.1/guest/activate.json") return null
        val bearer = request.getHeader("authorization")
        // Any header of the form Bearer followed by non-blank text is accepted here, whereas
        // Twitter checks the bearer token itself.
        if (request.method != "POST" || bearer == null || !bearer.matches(Regex("Bearer \\S+"))) {
            return status(403, "{\"errors\":[{\"code\":220,\"message\":\"Your credentials do not allow access to this resource.\"}]}")
        }
        val token = ThreadLocalRandom.current().nextLong(1_000_000_000_000_000_000L, 2_000_000_000_000_000_000L).toString()
        guestTokens[token] = bearer
        return json(JSONObject().put("guest_token", token))
    }

    /** twitter.com: GET /i/api/2/timeline/conversation/<id>.json with the bearer and its guest token. */
    private fun web(request: RecordedRequest): MockResponse? {
        val s = request.segments
        if (s.size != 6 || s.take(5) != listOf("i", "api", "2", "timeline", "conversation") || !s[5].endsWith(".json")) {
            return null
        }
        val token = request.getHeader("x-guest-token")
        if (token == null || guestTokens[token] != request.getHeader("Authorization")) {
            return status(403, "{\"errors\":[{\"code\":239,\"message\":\"Bad guest token.\"}]}")
        }
        val id = s[5].removeSuffix(".json").takeIf { it.matches(DIGITS) } ?: return status(404)
        return json(conversation(id))
    }

    /** twdown.net: the tweet link posted in "URL" to /download.php, a table of its files. */
    private fun twDown(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/download.php") return null
        val media = tweetId(request.field("URL"))?.let { media(it) }.orEmpty()
        val rows = media.joinToString("") {
            "<tr><td>${it.label}</td><td>${it.url.substringAfterLast('.').uppercase()}</td>" +
                "<td><a download href=\"${it.url}\" class=\"btn btn-download\">Download</a></td></tr>"
        }
        return page("TWDown", if (rows.isEmpty()) "<div class=\"alert alert-danger\">No media found in this tweet.</div>"
        else "<table class=\"table\"><tbody>$rows</tbody></table>")
    }
}
