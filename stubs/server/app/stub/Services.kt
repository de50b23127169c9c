// Part of the stand-in web server (see StubWebServer): registers the hosts' services; the helpers they share.
package app.stub

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Services {
    fun registerAll() {
        PinterestServices.register()
        TikTokServices.register()
        InstagramServices.register()
        TwitterServices.register()
        FacebookServices.register()
        BotDownloaderServices.register()
    }
}

/** One file a service offers: its label, its URL (".mp4" makes it a video), its size. */
class Medium(val label: String, val url: String, val width: Int = 0, val height: Int = 0) {
    val isVideo get() = url.endsWith(".mp4")
}

/** Ids taken from links are letters, digits, '_' and '-' only, so they go into pages as they are. */
val ID = Regex("[A-Za-z0-9_-]+")
val DIGITS = Regex("[0-9]+")

/** The host asked for: MockWebServer's requestUrl names the server's own address instead. */
val RecordedRequest.host: String get() = (getHeader(":authority") ?: getHeader("Host") ?: "").substringBefore(':')

/** The URL asked for, with its host. */
val RecordedRequest.url: HttpUrl get() = requestUrl!!.newBuilder().host(host.ifEmpty { "localhost" }).build()

/** The path pieces of a request, without empty ones. */
val RecordedRequest.segments: List<String> get() = url.pathSegments.filter { it.isNotEmpty() }

/** The path pieces of a link sent to a service, when it is a link on a host ending in [host]. */
fun linkSegments(link: String?, host: String): List<String>? =
    link?.toHttpUrlOrNull()?.takeIf { it.host.endsWith(host) }?.pathSegments?.filter { it.isNotEmpty() }

/** The first value of a field of the urlencoded form posted. */
fun RecordedRequest.field(name: String): String? = body.clone().readUtf8().split('&')
    .firstOrNull { URLDecoder.decode(it.substringBefore('='), "UTF-8") == name }
    ?.let { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

/** A cookie the request sends ("a=1;b=2;" or "a=1; b=2"). */
fun RecordedRequest.cookie(name: String): String? =
    headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
        .lastOrNull { it.substringBefore('=') == name && '=' in it }?.substringAfter('=')

fun html(body: String): MockResponse =
    MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

fun page(title: String, body: String) =
    html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>")

fun json(body: Any): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

fun redirect(location: String, code: Int = 302): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Location", location)

fun status(code: Int, body: String = ""): MockResponse = MockResponse().setResponseCode(code).setBody(body)

fun newId() = UUID.randomUUID().toString().replace("-", "")

/** A number drawn from a text, for ids that links do not give as digits. */
fun number(text: String) = (text.hashCode().toLong() and 0xffffffffL).toString()

/** Form tokens handed out with a session cookie: a POST counts only with the pair it was given. */
class Sessions(private val cookie: String) {
    private val tokens = ConcurrentHashMap<String, String>()

    /** A new session: the page [build] makes from its token, with the session cookie set. */
    fun open(build: (token: String) -> MockResponse): MockResponse {
        val session = newId()
        val token = newId()
        tokens[session] = token
        return build(token).addHeader("Set-Cookie", "$cookie=$session; Path=/; HttpOnly")
    }

    fun valid(request: RecordedRequest, token: String?) =
        token != null && request.cookie(cookie)?.let { tokens[it] } == token
}
