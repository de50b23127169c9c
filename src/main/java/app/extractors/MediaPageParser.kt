/*
 * Posts a page URL to a download service's form and turns the returned HTML into a MediaResult.
 * parseMedia chooses the service base URL from the source. It gets a form token and cookie string
 * from fetchTokenAndCookies, posts the page URL with them, then scrapes three page regions for
 * links. Each link's extension decides whether the link is kept and whether it is marked video or
 * image, and the first items set the thumbnail. urlItem is changed along the way: its query is cut
 * off and, when the cookie jar is used, received cookies are appended.
 */
package app.extractors

import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.files.UserAgents
import app.files.getFileExtension
import app.files.getMediaFormat
import okhttp3.CookieJar
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import timber.log.Timber
import java.util.concurrent.TimeUnit

class MediaPageParser {

    companion object {

        /**
         * Used for Site.LIKEE and Site.MXTAKATAK pages' counterparts only when the source is
         * neither of them, including a null source.
         */
        val defaultSource = Site.BOTDOWNLOADER.webSource


        /**
         * Loads the service's root page with a GET and reads the value of the first input named
         * csrfmiddlewaretoken. Returns that token with urlItem.cookie; on a non-2xx reply it
         * returns two empty strings, and it throws when the body is null or no such input exists,
         * which parseMedia catches.
         */
        fun fetchTokenAndCookies(urlItem: UrlItem, sourceRequestUrl: String)
                : Pair<String, String> {

            // Built fresh on each call, so a jar installed below lives only for this request.
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.connectTimeout(8, TimeUnit.SECONDS)
            clientBuilder.readTimeout(10, TimeUnit.SECONDS)

            // add cookie store
            if (urlItem.cookie.isEmpty()) {
                // The jar is installed only when the item has no cookie yet. Each cookie received
                // is also appended to urlItem.cookie as "name=value;", so the caller's item is
                // changed and later calls send that string instead.
                val cookieStore = HashMap<String, List<Cookie>>()
                clientBuilder.cookieJar(object : CookieJar {
                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        // Keyed by host and replaced on each response, so only the latest cookies
                        // for a host are sent back.
                        cookieStore[url.host] = cookies

                        // save cookie
                        for (cookie in cookies) {
                            urlItem.cookie += "${cookie.name}=${cookie.value};"
                        }
                    }

                    override fun loadForRequest(url: HttpUrl): List<Cookie> {
                        // A host with nothing stored gets an empty list, so the first request
                        // carries no cookie from the jar.
                        return cookieStore[url.host] ?: ArrayList()
                    }
                })
            }
            val client = clientBuilder.build()

            val request = Request.Builder()
            request.header("User-Agent", UserAgents.userAgent())
            request.header(
                "Referer", "$sourceRequestUrl/"
            )
            request.header("cache-control", "no-cache")
            // A slash is appended to both Referer and URL, so sourceRequestUrl is expected without
            // a trailing one and the root path is requested.
            request.url("$sourceRequestUrl/")

            // Only set when the item already had a cookie; then no jar was installed, so this
            // header is the only cookie sent.
            if (urlItem.cookie.isNotEmpty())
                request.header("Cookie", urlItem.cookie)

            val response = client.newCall(request.build()).execute()
            // Closed before returning so the connection is released; parseMedia then posts with
            // the empty token.
            if (!response.isSuccessful) return Pair("", "").also { response.close() }
            val html = response.body?.string()
            response.body?.close()

            val doc = Jsoup.parse(html!!)


            // first() gives null when no input matches, and the !! then throws.
            val token = doc.select("input[name=\"csrfmiddlewaretoken\"]")
                .first()!!.attr("value")

            // The string may include cookies the jar appended during the request above.
            return Pair(token, urlItem.cookie)
        }


        /**
         * Never throws: every failure is caught inside parse(), and the result is returned with
         * success still false. Items are added in page order: main link, then preview boxes, then
         * table rows.
         */
        fun parseMedia(
            urlItem: UrlItem, source: WebSource? = null
        ): MediaResult {

            // res.items is set to this list again at the end of parse().
            val items = ArrayList<MediaItem>()
            val res = MediaResult(urlItem.pageUrl, "", "", "", 0, null, items, false)

            // remove 'twitter.com/pathxyzasffaw/AZVYCSDBSC?a=3&b=3' with  'twitter.com/pathxyzasffaw/AZVYCSDBSC'
            var pageUrl = urlItem.pageUrl
            val queryIndex = pageUrl.indexOf("?")
            if (queryIndex > -1) {
                pageUrl = pageUrl.substring(0, queryIndex)
            }
            // The caller's item gets the cut URL, e.g. 'a/b?x=1' becomes 'a/b', while res keeps
            // the URL it was built with before the cut.
            urlItem.pageUrl = pageUrl


            // A local function, so the early return on a failed reply still lets parseMedia return
            // res.
            fun parse() {

                try {

                    var sourceRequestUrl = defaultSource.baseUrl

                    if (source == Site.LIKEE.webSource) {
                        sourceRequestUrl = Site.BOTDOWNLOADER_LIKEE.webSource.baseUrl
                    } else if (source == Site.MXTAKATAK.webSource) {
                        sourceRequestUrl = Site.BOTDOWNLOADER_MXTAKATAK.webSource.baseUrl
                    }

                    // This client has no cookie jar; cookies reach the post only through the
                    // header set from fetchTokenAndCookies.
                    val clientBuilder = OkHttpClient.Builder()
                    clientBuilder.connectTimeout(8, TimeUnit.SECONDS)
                    clientBuilder.readTimeout(10, TimeUnit.SECONDS)
                    val client = clientBuilder.build()


                    val request = Request.Builder()
                    request.header(
                        "User-Agent", UserAgents.userAgent()
                    )
                    request.header("Referer", "$sourceRequestUrl/")
                    request.header("cache-control", "no-cache")
                    // The post goes to the base URL without the trailing slash used in the Referer
                    // and in fetchTokenAndCookies.
                    request.url(sourceRequestUrl)


                    // Kept when fetchTokenAndCookies throws; a non-2xx reply there instead
                    // replaces it with an empty token.
                    var csrfToken =
                        "oGQSaliq8nGFPikK7DGUMZWLJMl0LsQkYKA0pdQ89jcSYSmVJ4pc1JAAJHeuTNr7"

                    // get fresh token and cookie
                    try {
                        val (freshToken, freshCookie) = fetchTokenAndCookies(urlItem, sourceRequestUrl)
                        csrfToken = freshToken
                        // An empty cookie string adds no header.
                        if (freshCookie.isNotEmpty()) {
                            request.header("Cookie", freshCookie)
                        }
                    } catch (e: Exception) {
                        Timber.e(e)
                    }


                    // Sends the cut page URL and the token; Site.LIKEE and Site.MXTAKATAK sources
                    // also send is_watermark=True.
                    val formBody = FormBody.Builder().apply {
                        add("download", urlItem.pageUrl)
                        add("csrfmiddlewaretoken", csrfToken)
                        if (source == Site.LIKEE.webSource)
                            add("is_watermark", "True")
                        else if (source == Site.MXTAKATAK.webSource)
                            add("is_watermark", "True")
                    }.build()

                    // post() turns the builder into a POST that keeps the headers set above.
                    request.post(formBody)

                    val response = client.newCall(request.build()).execute()
                    // On a non-2xx reply the result keeps success = false and no items.
                    if (!response.isSuccessful) {
                        response.close()
                        return
                    }



                    // A null body makes content!! throw, which the outer catch turns into an
                    // unsuccessful result.
                    var content = response.body?.string()
                    response.body?.close()


                    // A link is kept only when its extension, after the Site.LINKEDIN mapping, is
                    // one of these.
                    val FILE_EXTENSIONS = arrayOf("mp4", "jpg", "jpeg", "gif", "png")

                    val doc = Jsoup.parse(content!!)


                    // main download url
                    try {

                        // A missing container throws here and skips only the main link; preview
                        // boxes and table rows are still read.
                        val down_file_container =
                            doc.select(".down_file_container").first()!!

                        try {
                            // The heading is optional: without an h3 the result title is left as
                            // it was.
                            val contentTitle =
                                down_file_container.selectFirst("h3")!!.text()
                            res.title = contentTitle
                        } catch (e: Exception) {

                        }

                        // attr on an empty selection returns an empty string rather than throwing.
                        var downloadUrl =
                            down_file_container.select("a#main_down_btn")
                                .attr("href")

                        // get(0) throws when the container has no span, which drops the main link.
                        var title =
                            down_file_container.select("span").get(0)
                                .text()


                        var fileExtension = getFileExtension(downloadUrl)
                        // Starts as image and becomes video only when getMediaFormat reports the
                        // video format; any other format, or an exception, keeps image.
                        var kind = MediaKind.IMAGE.format

                        try {
                            // fix file extension for linkedin
                            if (source == Site.LINKEDIN.webSource
                                && !FILE_EXTENSIONS.contains(fileExtension)
                            ) {
                                // For Site.LINKEDIN, an extension containing 'mp4-' becomes mp4
                                // and one containing '/image' becomes jpeg, so both pass the list;
                                // other sources keep the raw extension.
                                if (fileExtension.contains("mp4-")) {
                                    fileExtension = "mp4"
                                } else if (fileExtension.contains("/image")) {
                                    fileExtension = "jpeg"
                                }
                            }

                            val mediaFormat = getMediaFormat(fileExtension)
                            if (mediaFormat == MediaKind.VIDEO.format) {
                                kind = MediaKind.VIDEO.format
                            }

                        } catch (e: Exception) {

                        }

                        // Links whose extension is still not listed are skipped without logging.
                        if (FILE_EXTENSIONS.contains(fileExtension)) {
                            items.add(

                                MediaItem(
                                    downloadUrl,
                                    title,
                                    kind,
                                    fileExtension,
                                    "",
                                    0,
                                    ""
                                )
                            )
                        }

                    } catch (e: Exception) {
                        Timber.e(e)
                    }


                    // Each box has its own try, so a box without a download button is logged and
                    // the rest are still read.
                    val preview_boxes = doc.select(".container .preview_box")

                    try {

                        preview_boxes.forEachIndexed { index, element ->
                            try {
                                val download_button =
                                    element.select("a.download_button")
                                        .first()!!

                                var downloadUrl =
                                    download_button.attr("href")
                                // Here the title is the button's own text.
                                var title =
                                    download_button.text()


                                var fileExtension = getFileExtension(downloadUrl)
                                var kind = MediaKind.IMAGE.format

                                try {

                                    // fix file extension for linkedin
                                    if (source == Site.LINKEDIN.webSource
                                        && !FILE_EXTENSIONS.contains(fileExtension)
                                    ) {
                                        if (fileExtension.contains("mp4-")) {
                                            fileExtension = "mp4"
                                        } else if (fileExtension.contains("/image")) {
                                            fileExtension = "jpeg"
                                        }
                                    }


                                    val mediaFormat = getMediaFormat(fileExtension)
                                    if (mediaFormat == MediaKind.VIDEO.format) {
                                        kind = MediaKind.VIDEO.format
                                    }

                                } catch (e: Exception) {

                                }

                                if (FILE_EXTENSIONS.contains(fileExtension)) {
                                    items.add(
                                        MediaItem(
                                            downloadUrl,
                                            title,
                                            kind,
                                            fileExtension,
                                            "",
                                            0,
                                            ""
                                        )
                                    )

                                }

                            } catch (e: Exception) {
                                Timber.d(e)
                            }
                        }

                    } catch (e: Exception) {
                        Timber.e(e)
                    }


                    // Rows without an a.table_down_btn are skipped; the title is the text of the
                    // row's first cell.
                    val download_tables =
                        doc.select(".table-responsive tbody tr")

                    try {

                        download_tables.forEachIndexed { index, element ->
                            try {
                                val a_tag_table =
                                    element.select("a.table_down_btn")
                                        .first()!!

                                var downloadUrl =
                                    a_tag_table.attr("href")
                                var title =
                                    element.select("td").get(0)
                                        .text()


                                var fileExtension = getFileExtension(downloadUrl)
                                var kind = MediaKind.IMAGE.format

                                try {

                                    // fix file extension for linkedin
                                    if (source == Site.LINKEDIN.webSource
                                        && !FILE_EXTENSIONS.contains(fileExtension)
                                    ) {
                                        if (fileExtension.contains("mp4-")) {
                                            fileExtension = "mp4"
                                        } else if (fileExtension.contains("/image")) {
                                            fileExtension = "jpeg"
                                        }
                                    }

                                    val mediaFormat = getMediaFormat(fileExtension)
                                    if (mediaFormat == MediaKind.VIDEO.format) {
                                        kind = MediaKind.VIDEO.format
                                    }

                                } catch (e: Exception) {

                                }


                                if (FILE_EXTENSIONS.contains(fileExtension)) {
                                    items.add(
                                        MediaItem(
                                            downloadUrl,
                                            title,
                                            kind,
                                            fileExtension,
                                            "",
                                            0,
                                            ""
                                        )
                                    )


                                }

                            } catch (e: Exception) {
                                Timber.d(e)
                            }
                        }

                    } catch (e: Exception) {
                        Timber.e(e)
                    }


                    // set  thumbnail
                    try {
                        // For items [video, image], the image URL becomes the thumbnail of both
                        // the video item and the result. Otherwise only a first item that is an
                        // image sets the result's thumbnail; a lone video leaves it unset.
                        if (items.size > 1
                            && items[0].format == MediaKind.VIDEO.format
                            && items[1].format == MediaKind.IMAGE.format
                        ) {

                            val first = items[0]
                            first.thumbnail = items[1].url
                            res.thumbnail = items[1].url

                        } else if (items.size > 0) {

                            // if first object is image
                            // set as thumb
                            val first = items[0]
                            if (
                                first.format == MediaKind.IMAGE.format
                            ) {
                                res.thumbnail = items[0].url
                            }

                        }
                    } catch (e: Exception) {
                        Timber.e(e)
                    }


                    var duration = 0L

                    // long duration to text
                    var durationText = ""
                    if (duration > 1) {

                        val hours = (duration / 3600000).toInt()
                        val minutes = ((duration % 3600000) / 60000).toInt()
                        val seconds = (duration % (60 * 1000) / 1000).toInt()

                        if (hours > 0) {
                            durationText += "$hours:"
                        }

                        durationText += "${minutes}:${if (seconds < 10) "0${seconds}" else seconds}"

                    }

                    // duration is 0 at this point, so the result gets 0 and an empty text.
                    res.durationText = durationText
                    res.duration = duration
                    res.items = items

                    // Set last, so success is true only when no exception escaped the steps above.
                    res.success = true

                } catch (e: Exception) {
                    // Reached by steps without their own try, such as a failed network call or a
                    // null body; res keeps success false plus any title or thumbnail already set.
                    Timber.d(e)
                }
            }


            // execute() blocks, so parseMedia holds the calling thread until both requests finish
            // or time out.
            parse()


            return res
        }

    }

}
