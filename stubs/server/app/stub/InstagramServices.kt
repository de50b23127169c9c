// Part of the stand-in web server: Instagram (www.instagram.com, i.instagram.com), instasave.website, instaphotodownloader.com.
package app.stub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Base64

/**
 * Stands in for Instagram's web and API hosts and for two downloader sites, building each answer
 * from the request path alone. A post's media, owner and id all come from its code. A code or name
 * that starts with "private" stays behind a login wall until a session cookie is sent.
 */
object InstagramServices {
    private const val CDN = "https://scontent.cdninstagram.com"
    private const val WEB = "https://www.instagram.com"
    private val NAME = Regex("[a-z0-9._]{1,30}")

    fun register() {
        StubWebServer.register(StubWebServer.Service { web(it) }, "www.instagram.com", "instagram.com")
        StubWebServer.register(StubWebServer.Service { api(it) }, "i.instagram.com")
        StubWebServer.register(StubWebServer.Service { instaSave(it) }, "instasave.website")
        StubWebServer.register(StubWebServer.Service { instaPhoto(it) }, "instaphotodownloader.com")
    }

    /**
     * A post /p|reel|tv/<code>/: a reel or tv link holds one video, a /p/ link one image, or an image
     * and a video when the code contains "multi". A code starting with "private" needs a login.
     */
    class Post(val code: String, val kind: String) {
        val isPrivate get() = code.startsWith("private")
        private val image = Medium("Image", "$CDN/v/$code/1.jpg", 1080, 1350)
        val media = when {
            kind != "p" -> listOf(Medium("Video", "$CDN/v/$code/1.mp4", 720, 1280))
            "multi" in code -> listOf(image, Medium("Video", "$CDN/v/$code/2.mp4", 720, 1280))
            else -> listOf(image)
        }
    }

    fun post(segments: List<String>?): Post? {
        val kind = segments?.getOrNull(0)
        val code = segments?.getOrNull(1)?.takeIf { it.matches(ID) } ?: return null
        return if (kind == "p" || kind == "reel" || kind == "tv") Post(code, kind) else null
    }

    fun post(link: String?) = post(linkSegments(link, "instagram.com"))

    /** A user's id: the codes of its letters, three digits each, so the name can be read back. */
    fun userId(name: String) = name.map { "%03d".format(it.code) }.joinToString("")

    /**
     * Reverses userId, so a numeric id here spells out its user's name; Instagram's numeric ids
     * are assigned and carry no name.
     */
    fun userName(id: String) = id.takeIf { it.isNotEmpty() && it.length % 3 == 0 && it.matches(DIGITS) }
        ?.chunked(3)?.map { it.toInt().toChar() }?.joinToString("")?.takeIf { it.matches(NAME) }

    /** Link pk of a user's story n (1: a video, 2: an image), for /stories/<name>/<pk>/. */
    fun storyPk(name: String, n: Int) = userId(name) + n

    /** The one who owns the highlight <hid>. */
    fun highlightOwner(hid: String) = "user_" + hid.lowercase().filter { it.isLetterOrDigit() }.take(25)

    /** story_media_id of highlight item n (1: a video, 2: an image). */
    fun highlightMediaId(hid: String, n: Int) = "$hid$n" + "_" + userId(highlightOwner(hid))

    /**
     * Any non-empty sessionid cookie counts as a login here, while Instagram accepts only a
     * session it issued itself.
     */
    private fun loggedIn(request: RecordedRequest) = !request.cookie("sessionid").isNullOrEmpty()

    private fun loginWall(url: HttpUrl) =
        redirect("$WEB/accounts/login/?next=" + URLEncoder.encode(url.encodedPath, "UTF-8"))

    private fun user(name: String) = JSONObject().put("id", userId(name)).put("pk", userId(name)).put("username", name)

    /** www.instagram.com: posts (?__a=1 gives JSON), /s/ codes, highlights, profiles, the login page. */
    private fun web(request: RecordedRequest): MockResponse? {
        val url = request.url
        val s = request.segments
        val asJson = url.queryParameter("__a") == "1"
        post(s)?.let {
            if (it.isPrivate && !loggedIn(request)) return loginWall(url)
            return if (asJson) json(graphql(it)) else page("Instagram", "")
        }
        when {
            s.isEmpty() || s.size == 3 && s[0] == "stories" && s[1] != "highlights" -> return page("Instagram", "")
            s == listOf("accounts", "login") -> return page("Login • Instagram", "<form id=\"loginForm\" method=\"post\">" +
                "<input name=\"username\"><input name=\"password\" type=\"password\"></form>")
            // /s/<code>: a highlight shared by a code, base64 of "highlight:<hid>"
            s.size == 2 && s[0] == "s" -> {
                val text = runCatching { String(Base64.getDecoder().decode(s[1])) }.getOrNull()
                val hid = text?.takeIf { it.startsWith("highlight:") }?.substringAfter(':')?.takeIf { it.matches(ID) }
                    ?: return status(404)
                return redirect("$WEB/stories/highlights/$hid/")
            }
            s.size == 3 && s[0] == "stories" && s[1] == "highlights" -> {
                val hid = s[2].takeIf { it.matches(ID) } ?: return status(404)
                // only the JSON is walled: the app reads a highlight page's final URL as a highlight link
                if (!asJson) return page("Instagram", "")
                if (hid.startsWith("private") && !loggedIn(request)) return loginWall(url)
                return json(JSONObject().put("user", user(highlightOwner(hid))))
            }
            s.size == 1 && s[0].matches(NAME) -> {
                if (s[0].startsWith("private") && !loggedIn(request)) return loginWall(url)
                val data = JSONObject().put("entry_data", JSONObject().put("ProfilePage", JSONArray()
                    .put(JSONObject().put("graphql", JSONObject().put("user", user(s[0]))))))
                return page("Instagram", "<script type=\"text/javascript\">window._sharedData = $data</script>")
            }
        }
        return null
    }

    /** The ?__a=1 answer of a post. */
    private fun graphql(post: Post): JSONObject {
        fun node(m: Medium): JSONObject {
            val display = m.url.replace(".mp4", ".jpg")
            return JSONObject().put("__typename", if (m.isVideo) "GraphVideo" else "GraphImage")
                .put("is_video", m.isVideo).put("display_url", display)
                .put("dimensions", JSONObject().put("width", m.width).put("height", m.height))
                .put("display_resources", JSONArray().put(JSONObject().put("src", display)
                    .put("config_width", m.width).put("config_height", m.height)))
                .apply { if (m.isVideo) put("video_url", m.url).put("video_duration", 12.5) }
        }
        val owner = "user_" + post.code.lowercase()
        val media = node(post.media[0])
        if (post.media.size > 1) {
            media.put("__typename", "GraphSidecar").put("edge_sidecar_to_children", JSONObject()
                .put("edges", JSONArray(post.media.map { JSONObject().put("node", node(it)) })))
        }
        media.put("id", number(post.code)).put("shortcode", post.code).put("owner", user(owner))
            .put("edge_media_to_caption", JSONObject().put("edges", JSONArray()
                .put(JSONObject().put("node", JSONObject().put("text", "Post ${post.code}")))))
        return JSONObject().put("graphql", JSONObject().put("shortcode_media", media))
    }

    /** i.instagram.com: reels_media (a user's stories or a highlight) and users/<id>/info. */
    private fun api(request: RecordedRequest): MockResponse? {
        val s = request.segments
        val loginRequired = "{\"message\":\"login_required\",\"status\":\"fail\"}"
        if (s == listOf("api", "v1", "feed", "reels_media")) {
            val reel = request.url.queryParameter("reel_ids") ?: return status(400)
            val hid = reel.removePrefix("highlight:").takeIf { reel.startsWith("highlight:") }
            if (hid != null && !hid.matches(ID)) return status(404)
            val owner = (if (hid != null) highlightOwner(hid) else userName(reel)) ?: return status(404)
            if ((hid ?: owner).startsWith("private") && !loggedIn(request)) return status(403, loginRequired)
            val uid = userId(owner)
            val items = JSONArray()
            for (n in 1..2) {
                val pk = if (hid != null) "$hid$n" else storyPk(owner, n)
                val item = JSONObject().put("pk", pk).put("id", pk + "_" + uid).put("image_versions2", JSONObject()
                    .put("candidates", JSONArray().put(JSONObject().put("url", "$CDN/s/$pk/story.jpg")
                        .put("width", 1080).put("height", 1920))))
                if (n == 1) item.put("video_versions", JSONArray().put(JSONObject()
                    .put("url", "$CDN/s/$pk/story.mp4").put("width", 720).put("height", 1280)))
                items.put(item)
            }
            val media = JSONObject().put("id", reel).put("user", user(owner)).put("items", items)
            if (hid != null) media.put("title", "Highlight $hid")
            return json(JSONObject().put("reels_media", JSONArray().put(media)).put("status", "ok"))
        }
        if (s.size == 5 && s.take(3) == listOf("api", "v1", "users") && s[4] == "info") {
            val id = s[3].takeIf { it.matches(ID) } ?: return status(404)
            if (request.cookie("ds_user_id") != id || !loggedIn(request)) return status(403, loginRequired)
            val name = userName(id) ?: "user_$id"
            return json(JSONObject().put("status", "ok").put("user", user(name).put("full_name", name)
                .put("profile_pic_url", "$CDN/u/$id/profile.jpg").put("is_private", false)
                .put("is_verified", false).put("media_count", 3).put("hd_profile_pic_versions", JSONArray())
                .put("hd_profile_pic_url_info", JSONObject().put("url", "$CDN/u/$id/profile_hd.jpg"))))
        }
        return null
    }

    private fun publicMedia(link: String?) = post(link)?.takeUnless { it.isPrivate }?.media.orEmpty()

    private const val NOTHING = "<div class=\"alert\">No media found: the link is wrong or the account is private.</div>"

    /** instasave.website: the post link posted in "link" to /, its files as links with a download attribute. */
    private fun instaSave(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/" || request.method != "POST") return null
        val media = publicMedia(request.field("link"))
        return page("InstaSave", if (media.isEmpty()) NOTHING else "<div id=\"downloadBox\">" + media.joinToString("") {
            "<div class=\"item\"><img src=\"${it.url.replace(".mp4", ".jpg")}\"><a download href=\"${it.url}\">Download</a></div>"
        } + "</div>")
    }

    /** instaphotodownloader.com admin-ajax: the post's files as table rows, each URL base64 in "dl". */
    private fun instaPhoto(request: RecordedRequest): MockResponse? {
        if (request.url.encodedPath != "/wp-admin/admin-ajax.php") return null
        if (request.method != "POST" || request.field("action") != "wsmd_user_download_request") return status(400, "0")
        val link = request.field("link")
        val media = publicMedia(link)
        if (media.isEmpty()) return html(NOTHING)
        val rows = media.joinToString("") {
            "<tr><td>${if (it.isVideo) "Video" else "Image"}</td><td>${it.width}x${it.height}</td>" +
                "<td><a class=\"wsmd_download_button\" href=\"#\">Download</a><input type=\"hidden\" name=\"dl\" " +
                "value=\"${Base64.getEncoder().encodeToString(it.url.toByteArray())}\"></td></tr>"
        }
        return html("<b id=\"wsmd_title_preview\">Post ${post(link)!!.code}</b><div class=\"wsmd_result_table_holder\">" +
            "<table><tr><th>Type</th><th>Size</th><th></th></tr>$rows</table></div>")
    }
}
