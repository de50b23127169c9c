/*
 * Turns an Instagram post link into downloadable files by posting the cleaned link to the
 * alternate source's ajax endpoint and scraping the HTML result table it returns. getMedia creates
 * the MediaResult first and fills it in place, so every return path hands back that same object.
 * success becomes true only after a successful response with at least one table row, even if no
 * row yields an item. Each row with a download button holds a Base64-encoded file URL, which is
 * decoded and kept only when its format is video or image. getDefaultSource and getAlternateSource
 * report the Instagram source and the scraping source.
 */
package app.extractors

import android.util.Base64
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
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import timber.log.Timber

class InstaPhotoDownloaderExtractor : MediaPageSource {

  private val instaPhotoDownloader = Site.INSTAPHOTODOWNLOADER.webSource
  private val instagram = Site.INSTAGRAM.webSource

  override suspend fun getMedia(
    urlItem: UrlItem,
    online: Boolean
  ): MediaResult {

    val mediaItems = ArrayList<MediaItem>()
    val mediaResult = MediaResult(urlItem.pageUrl, "", "", "", 0, null, mediaItems, false)
    try {

      // The query string and any "comments/" segment are stripped, so ".../p/abc/comments/?x=1"
      // becomes ".../p/abc/"; the cleaned link is written back into urlItem, so the caller sees it
      // too.
      var pageUrl = urlItem.pageUrl
      val queryIndex = pageUrl.indexOf("?")
      if (queryIndex > -1) pageUrl = pageUrl.substring(0, queryIndex)
      pageUrl = pageUrl.replace("comments/", "")

      urlItem.pageUrl = pageUrl

      // The client is derived from the shared AppConfig client, so its other settings carry over,
      // but this call gets an 8 s connect timeout and a 10 s read timeout.
      val clientBuilder = AppConfig.httpClient.newBuilder()
      clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
      clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
      val client = clientBuilder.build()
      val request = Request.Builder()
      request.addHeader("User-Agent", UserAgents.userAgent())
      request.addHeader("Referer", instaPhotoDownloader.baseUrl + "/")
      request.addHeader("cache-control", "no-cache")
      request.url(instaPhotoDownloader.baseUrl + "/wp-admin/admin-ajax.php")
      val formBody = FormBody.Builder()
      formBody.add("link", urlItem.pageUrl)
      formBody.add("link", urlItem.pageUrl)
      formBody.add("action", "wsmd_user_download_request")
      formBody.add("requestlink", instaPhotoDownloader.baseUrl + "/")
      request.post(formBody.build())

      // execute() blocks until the response arrives; a timeout or I/O error throws into the outer
      // catch.
      val resp = client.newCall(request.build()).execute()
      if (resp.isSuccessful) {
        // The whole body is read into a string before it is closed; a null body makes the !! below
        // throw, and the outer catch logs it.
        val body = resp.body?.string()
        resp.body?.close()
        val doc: Document = Jsoup.parse(body!!)
        val rows = doc.select(".wsmd_result_table_holder tr")
        // With no result rows, this returns early with no items and success false.
        if (rows.size < 1) {
          return mediaResult
        }
        for ((i, row) in rows.withIndex()) {
          try {

            // Rows without a download button add nothing.
            row.selectFirst(".wsmd_download_button") ?: continue

            // The dl input holds the file URL as Base64 text; if the input is missing, this throws
            // and only this row is dropped by the inner catch.
            val fileUrl = String(Base64.decode(row.selectFirst("input[name=dl]")!!.attr("value"), Base64.DEFAULT), StandardCharsets.UTF_8)
            val ext = getFileExtension(fileUrl)
            val mediaFormat = getMediaFormat(ext)
            // The name joins the text of the first two cells with " - "; a row with fewer than two
            // cells throws and is skipped.
            val fileName = row.selectFirst("td")!!.text() + " - " + row.select("td")[1].text()

            try {
              // Formats other than video or image move on to the next row without adding an item.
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
        mediaResult.thumbnail = ""

        // The title is optional; if the preview element is missing, the title stays empty.
        try {
          mediaResult.title = doc.selectFirst("b#wsmd_title_preview")!!.text()
        } catch (ignore: Exception) {
        }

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
      Timber.d(e)
    }
    return mediaResult
  }

  override fun getDefaultSource(): WebSource {
    return instagram
  }

  override fun getAlternateSource(): WebSource {
    return instaPhotoDownloader
  }
}
