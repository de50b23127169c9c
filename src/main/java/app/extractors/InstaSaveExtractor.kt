/*
 * Turns an Instagram post link into downloadable files by posting the cleaned link as a form to
 * the alternate source's root page and scraping the download anchors in the returned HTML. The
 * MediaResult is built up front and filled in place, and success is set once at least one anchor
 * is found. Each anchor gives its file URL directly from href, and its name comes from the
 * extension and the anchor's position. Only video and image formats become items.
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

class InstaSaveExtractor : MediaPageSource {

  private val instaSave = Site.INSTASAVE_INSTAGRAM.webSource
  private val instagram = Site.INSTAGRAM.webSource

  override suspend fun getMedia(
    urlItem: UrlItem,
    online: Boolean
  ): MediaResult {

    val mediaItems = ArrayList<MediaItem>()
    val mediaResult = MediaResult(urlItem.pageUrl, "", "", "", 0, null, mediaItems, false)
    try {

      // Drops the query string and any "comments/" segment, then stores the result back into
      // urlItem, e.g. ".../p/abc/comments/?x=1" becomes ".../p/abc/".
      var pageUrl = urlItem.pageUrl
      val queryIndex = pageUrl.indexOf("?")
      if (queryIndex > -1) pageUrl = pageUrl.substring(0, queryIndex)
      pageUrl = pageUrl.replace("comments/", "")

      urlItem.pageUrl = pageUrl

      val clientBuilder = AppConfig.httpClient.newBuilder()
      clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
      clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
      val client = clientBuilder.build()
      val request = Request.Builder()
      request.addHeader("User-Agent", UserAgents.userAgent())
      request.addHeader("Referer", instaSave.baseUrl + "/")
      request.addHeader("cache-control", "no-cache")
      // The form sent to the root page carries the link plus an empty submit field.
      request.url(instaSave.baseUrl + "/")
      val formBody = FormBody.Builder()
      formBody.add("link", urlItem.pageUrl)
      formBody.add("submit", "")
      request.post(formBody.build())

      val resp = client.newCall(request.build()).execute()
      if (resp.isSuccessful) {
        val body = resp.body?.string()
        resp.body?.close()
        val doc: Document = Jsoup.parse(body!!)
        // Only anchors with a download attribute inside #downloadBox count; if there are none, the
        // untouched result is returned with success false.
        val links = doc.select("#downloadBox a[download]")
        if (links.size < 1) {
          return mediaResult
        }
        for ((i, link) in links.withIndex()) {
          try {

            val fileUrl = link.attr("href")
            val ext = getFileExtension(fileUrl)
            val mediaFormat = getMediaFormat(ext)
            // Names use a one-based position, e.g. the third anchor gives "<ext> - 3"; the index
            // also counts filtered or failed anchors, so the kept names can skip numbers.
            val fileName = "$ext - ${i + 1}"

            try {
              if (!listOf(
                  MediaKind.VIDEO.format,
                  MediaKind.IMAGE.format
                ).contains(mediaFormat)
              ) continue
            } catch (ignore: Exception) {
            }
            mediaItems.add(
              MediaItem(
                fileUrl, fileName, mediaFormat, ext, "",
                0, "", null, mediaResult.pageUrl
              )
            )

          } catch (e: Exception) {
            Timber.d(e)
          }
        }
        // No thumbnail or duration is read from the page, so both are set empty or zero; success
        // is set even if every link was filtered out.
        mediaResult.thumbnail = ""
        mediaResult.duration = 0
        var duration = ""
        val hours = 0 / (60 * 60 * 1000)
        val mins = 0 % (60 * 60 * 1000) / (60 * 1000)
        val secs = 0 % (60 * 1000) / 1000
        if (0 > 1) {
          if (hours > 0) duration = "$hours:"
          duration = duration + mins + ":" + (if (secs < 10) "0$secs" else secs)
        }
        mediaResult.durationText = duration
        mediaResult.items = mediaItems
        mediaResult.success = true
      }
      resp.close()

    } catch (e: Exception) {
      // Network or parse errors return whatever was collected, with success false.
      Timber.d(e)
    }
    return mediaResult
  }

  override fun getDefaultSource(): WebSource {
    return instagram
  }

  override fun getAlternateSource(): WebSource {
    return instaSave
  }
}
