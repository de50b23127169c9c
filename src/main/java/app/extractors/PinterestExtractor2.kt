/*
 * Scrapes a pin's media links from a third-party download page instead of from Pinterest itself.
 * getMedia strips the query, expands pin.it short links and derives a numeric id. It then posts
 * the pin URL as a form to the expertsToolSource download page and parses the returned HTML with
 * Jsoup. Each table row whose extension is allowed becomes a MediaItem, and the first image found
 * becomes the thumbnail. Request or page-structure failures return the empty result with success
 * false, while a bad row is logged and skipped.
 */
package app.extractors

import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.files.UserAgents
import app.files.getFileExtension
import app.files.getMediaFormat
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import timber.log.Timber

class PinterestExtractor2: MediaPageSource {
    private val pinterestSource: WebSource = Site.PINTEREST.webSource
    private val expertsToolSource: WebSource = Site.PINT_EXPERTSTOOL.webSource


    /**
     * This is the site getMedia actually queries; the default source below is only the pin's own
     * host.
     */
    override fun getAlternateSource(): WebSource = expertsToolSource

    override fun getDefaultSource(): WebSource = pinterestSource

    override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {
        val items: MutableList<MediaItem> = ArrayList()
        // Every early return hands back this object with success false; its item list is the same
        // list the row loop fills.
        val result = MediaResult(item.pageUrl, "", "", "", 0, null, items, false, false)
        // drop the query part of the url
        var pageUrl = item.pageUrl
        val queryIndex = pageUrl.indexOf("?")
        if (queryIndex > -1) {
            pageUrl = pageUrl.substring(0, queryIndex)
        }
        // The stripped URL is written back into the caller's UrlItem, so the caller sees the
        // change too.
        item.pageUrl = pageUrl
        var id = ""
        val allowedFormats = arrayOf("mp4", "jpg", "jpeg", "gif", "png")
        var duration = ""
        var durationSec: Long = 0
        val doc: Document

        try {

            if(item.pageUrl.contains("pin.it")) {
                // If resolveShortUrl returns null, the !! throws and the catch below returns the
                // empty result.
                item.pageUrl = resolveShortUrl(item.pageUrl)!!
            }
            // Example: ".../pin/123-abc/" gives "123-abc", then "123".
            id = item.pageUrl.trimEnd('/').substringAfterLast('/').replace("https://", "").replace("http://", "").split("/").first()
            // The id is the part before the first dash, so "123-abc" gives "123"; ids without a
            // dash stay whole.
            if(id.contains("-")) {
                id = id.substringBefore("-", id)
            }

            // newBuilder keeps the shared client's settings but gives only this client an 8 s
            // connect and 10 s read timeout.
            val builder = AppConfig.httpClient.newBuilder()
            builder.connectTimeout(8, TimeUnit.SECONDS)
            builder.readTimeout(10, TimeUnit.SECONDS)

            val client = builder.build()
            val request = Request.Builder()
            request.addHeader( "User-Agent", UserAgents.userAgent())

            request.addHeader("Referer", "${expertsToolSource.baseUrl}/download-pinterest-video/")
            request.addHeader("cache-control", "no-cache")
            request.url("${expertsToolSource.baseUrl}/download-pinterest-video/")

            val requestBody = FormBody.Builder().add("url", item.pageUrl).build()
            request.post(requestBody)
            val call = client.newCall(request.build())
            // execute blocks the calling thread until the tool's page answers.
            val response = call.execute()


            // Any non-success status returns the empty result, with success left false.
            if(!response.isSuccessful){
                response.close()
                return result
            }
            val linkData = response.body?.string()
            response.body?.close()

            // A null body makes this !! throw, which also ends in the empty result.
            doc = Jsoup.parse(linkData!!)
        }catch (e: Exception){
            Timber.d(e)
            return result
        }

        try {
            // The results must sit in the first ".blog-content .entry-content" element; if none
            // exists the !! throws and the empty result is returned.
            val pinTable = doc.select(".blog-content .entry-content").first()!!
            val linkTable = pinTable.select(".table.table-condensed.table-striped.table-bordered tbody tr")

            linkTable.forEachIndexed { _, row ->

                try {

                    // The link comes from the row's first anchor and the title from its second
                    // cell; a row lacking either throws and only that row is dropped.
                    val groupLink = row.select("a").first()!!.attr("href")
                    val groupName = row.select("td")[1].text()
                    val groupSuffix = getFileExtension(groupLink)
                    val groupFormat = getMediaFormat(groupSuffix)

                    try {
                        if (groupFormat == MediaKind.VIDEO.format) {
                            // no extra handling for video rows
                        }
                    }catch (e: Exception){
                    }


                    // Membership uses exact string equality, so the suffix must match an entry in
                    // allowedFormats exactly, including case.
                    if(groupSuffix in allowedFormats) {
                        items.add(
                            MediaItem(
                                url = groupLink,
                                title = groupName,
                                format = groupFormat,
                                extension = groupSuffix,
                                sizeText = duration,
                                fileSize = durationSec,
                                resolution = ""
                            )
                        )
                    }

                }catch (e: Exception){
                    Timber.d(e)
                }



            }
        }catch (e: Exception){
            Timber.e(e)
            return result
        }

        try {
            // The thumbnail is the URL of the first kept item in image format; with no such item
            // it is left as constructed.
            val img = result.items.find { it.format == MediaKind.IMAGE.format }
            if (img != null) {
                result.thumbnail = img.url
            }
        }catch (e: Exception){
            Timber.e(e)
        }

        try {
            result.id = id
            // For an id of "123" the title becomes "pin_123".
            result.title = "pin_$id"

            // format the duration (milliseconds) as h:mm:ss
            if(durationSec > 1){
                // Worked example: 3,725,000 gives hour 1, min 2 and sec 5, so the text becomes
                // "1:2:05", with the seconds padded but the minutes not.
                val hour: Int = (durationSec / (1000 * 60 * 60)).toInt()
                val min: Int = (durationSec % (1000 * 60 * 60) / (1000 * 60)).toInt()
                val sec: Int = (durationSec % (1000 * 60 * 60) % (1000 * 60) / 1000).toInt()
                if (hour > 0) {
                    duration += "${hour}:"
                }
                duration += "${min}:"
                duration += if (sec < 10) "0$sec" else sec.toString()
            }

            result.duration = durationSec
            result.durationText = duration
            result.items = items
            // This is the only place success becomes true.
            result.success = true
            return result
        }catch (e: Exception){
            Timber.d(e)
        }

        return result
    }
}
