/*
 * Extracts downloadable media from a Pinterest pin page by stripping the query from the page URL,
 * fetching the HTML and reading the pin object out of JSON embedded in a script tag. Story-pin
 * blocks and carousel slots are each reduced to their widest usable rendition and added to the
 * same JSON object as the pin's own video renditions, under keys that cannot collide. That merged
 * object, or the pin's image set when it is empty, becomes the MediaItem list, followed by
 * thumbnail, optional cover photo, id, title and duration text. All of this runs inside getMedia
 * on one shared MediaResult, and an exception reaching the outer catch leaves success false.
 */
package app.extractors

import android.webkit.MimeTypeMap
import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.files.UserAgents
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * Media source for pin pages; it keeps no state between calls apart from the two extension arrays.
 */
class PinterestExtractor3 : MediaPageSource {
  /**
   * Both the default and alternate source return the same web source, whose baseUrl also builds
   * the Referer header.
   */
  override fun getDefaultSource() = Site.PINTEREST.webSource
  override fun getAlternateSource() = Site.PINTEREST.webSource

  /**
   * Returns the same result object on every path. success is set only when parsing finishes;
   * otherwise items stay empty.
   */
  override suspend fun getMedia(item: UrlItem, online: Boolean): MediaResult {
    val items = ArrayList<MediaItem>()
    val result = MediaResult(item.pageUrl, "", "", "", 0, null, items, false)
    val referer = "${getDefaultSource().baseUrl}/"
    var url = item.pageUrl
    // The query string is cut off before anything else, so "…/pin/123/?x=1" becomes "…/pin/123/",
    // and the trimmed URL is written back into the caller's item.
    val urlEnd = url.indexOf("?")
    if (urlEnd > -1) {
      url = url.substring(0, urlEnd)
    }
    item.pageUrl = url
    try {
      if (item.pageUrl.contains("pin.it")) {
        // Short links are swapped for whatever resolveShortUrl returns before the id is derived,
        // because the id comes from the final URL's last path segment.
        item.pageUrl = resolveShortUrl(item.pageUrl)!!
      }
      // The pin id is the last path segment; slugged ids keep only the part after the last '-'
      var pageId = item.pageUrl.trimEnd('/')
          .replace("https://", "")
          .replace("http://", "")
          .split("/")
          .last()
      if (pageId.contains("-")) {
        pageId = pageId.substringAfterLast("-", pageId)
      }
      // The shared client is copied with shorter connect and read timeouts, so the app-wide client
      // keeps its own settings.
      val client =
          AppConfig.httpClient
              .newBuilder()
              .connectTimeout(8, TimeUnit.SECONDS)
              .readTimeout(10, TimeUnit.SECONDS)
              .build()
      val request =
          Request.Builder()
              .addHeader("User-Agent", UserAgents.userAgent())
              .addHeader("Referer", referer)
              .addHeader("cache-control", "no-cache")
              .url(item.pageUrl)
              .build()
      // The call runs synchronously on the current thread; a non-success status closes the
      // response and returns the result with success still false.
      val response = client.newCall(request).execute()
      if (!response.isSuccessful) return result.also { response.close() }
      val html = response.body?.string()
      response.body?.close()
      if (html != null) {
        val json = html
            .substringAfter("id=\"initial-state\" type=\"application/json\">", "")
            .substringBefore("</script>", "")
            .trim()
        // If the initial-state script is absent, the __PWS_DATA__ script is tried; if both are
        // absent, js is empty and JSONObject throws into the outer catch.
        val js = if (json.isEmpty()) html
            .substringAfter("id=\"__PWS_DATA__\" type=\"application/json\">", "")
            .substringBefore("</script>", "")
            .trim() else json

        val jsonObject = JSONObject(js)
        var pin: JSONObject? = JSONObject()

        // Three layouts are tried in turn: pins keyed by id, then the first resourceResponses
        // entry's response.data, then props.initialReduxState.pins; if the last also fails, the
        // outer catch ends the call.
        try {
          pin = jsonObject.getJSONObject("pins").getJSONObject(pageId)
        } catch (e1: Exception) {
          try {
            pin =
                jsonObject.getJSONArray("resourceResponses").get(0) as JSONObject
            pin = pin.getJSONObject("response").getJSONObject("data")

          } catch (e2: Exception) {
            pin =
                jsonObject
                    .getJSONObject("props")
                    .getJSONObject("initialReduxState")
                    .getJSONObject("pins")
                    .getJSONObject(pageId)
          }
        }

        val carousel = pin!!.optJSONObject("carousel_data")
        val hasCarousel = carousel != null

        // A missing story_pin_data_id gives null, so hasStoryPin is false; an empty string also
        // counts as no story pin.
        val storyPinId = pin.optString("story_pin_data_id", null)
        val hasStoryPin = storyPinId?.isNotEmpty() ?: false
        var storyPinData = pin.optJSONObject("story_pin_data")
        // When the pin has no inline story data, the top-level storyPins map is tried, and then
        // the first entry of the redux PinResource map; failures at either step are ignored.
        if (storyPinData == null) {
          try {
            storyPinData = jsonObject.getJSONObject("storyPins").getJSONObject(storyPinId)
          } catch (e1: Exception) {}

          if (storyPinData == null) {
            try {
              val resources =
                  jsonObject
                      .getJSONObject("props")
                      .getJSONObject("initialReduxState")
                      .getJSONObject("resources")
              val pinResource = resources.getJSONObject("PinResource")
              val keys = pinResource.keys()
              // Only the first key of PinResource is read, whatever the number of entries.
              if (keys.hasNext()) {
                val key = keys.next()
                storyPinData =
                    pinResource.getJSONObject(key).getJSONObject("data").getJSONObject(
                        "story_pin_data")
              }
            } catch (e1: Exception) {}
          }
        }
        // The pin's video_list, if present, becomes the shared container for every later entry,
        // and hasVideos records whether the pin had its own renditions before story or carousel
        // entries are added.
        var videos = JSONObject()
        try {
          videos = pin.getJSONObject("videos").getJSONObject("video_list")
        } catch (e2: Exception) {}
        val hasVideos = videos.length() > 0

        if (hasStoryPin) {
          try {
            val pages = storyPinData?.getJSONArray("pages")
            if (pages != null) {
              pages.let {
                for (i in 0 until pages.length()) {
                  val page = pages.getJSONObject(i)
                  // Pages without a blocks array are skipped; a failing block is logged and the
                  // loop moves on to the next block.
                  val blocks = page.optJSONArray("blocks") ?: continue
                  for (j in 0 until blocks.length()) {
                    try {
                      val block = blocks.getJSONObject(j)
                      var media: JSONObject? = null
                      when (block.getString("type")) {
                        "story_pin_video_block" -> {
                          val videoList =
                              block.getJSONObject("video").getJSONObject("video_list")
                          videoList?.let {
                            // Widest mp4 rendition
                            var selectedWidth = 0
                            val keys = it.keys()
                            while (keys.hasNext()) {
                              val candidate = it.getJSONObject(keys.next())
                              if (candidate.getInt("width") <= selectedWidth) continue
                              val mediaUrl = candidate.getString("url")
                              val extension =
                                  try {
                                    if (mediaUrl == null) ""
                                    else MimeTypeMap.getFileExtensionFromUrl(mediaUrl)
                                  } catch (e: Exception) {
                                    e.printStackTrace()
                                    ""
                                  }
                              if (extension in arrayOf("mp4")) {
                                selectedWidth = candidate.getInt("width")
                                media = candidate
                              }
                            }
                          }
                        }
                        "story_pin_image_block" -> {
                          val images = block.getJSONObject("image").getJSONObject("images")
                          images?.let {
                            // Widest image, ignoring the "originals" entry
                            var selectedWidth = 0
                            val keys = it.keys()
                            while (keys.hasNext()) {
                              val key = keys.next()
                              // The originals entry is excluded, so only sized renditions compete
                              // for the widest image.
                              if (key == "originals") continue
                              val candidate = it.getJSONObject(key)
                              if (candidate.getInt("width") <= selectedWidth) continue
                              val mediaUrl = candidate.getString("url")
                              val extension =
                                  try {
                                    if (mediaUrl == null) ""
                                    else MimeTypeMap.getFileExtensionFromUrl(mediaUrl)
                                  } catch (e: Exception) {
                                    e.printStackTrace()
                                    ""
                                  }
                              if (extension in imageExtensions) {
                                selectedWidth = candidate.getInt("width")
                                media = candidate
                              }
                            }
                          }
                        }
                      }
                      // Chosen media is stored as story_block_i_j, which is unique for each page
                      // and block, and check_resolution false lets it bypass the
                      // duplicate-resolution filter further down.
                      media?.let {
                        it.put("check_resolution", false)
                        videos.put("story_block_${i}_${j}", it)
                      }
                    } catch (e2: Exception) {
                      Timber.e(e2)
                    }
                  }
                }
              }
            }
          } catch (e2: Exception) {
            Timber.e(e2)
          }
        }

        if (hasCarousel) {
          try {
            val slots = carousel!!.getJSONArray("carousel_slots")
            if (slots != null && slots.length() > 0) {
              for (i in 0 until slots.length()) {
                try {
                  val item = slots.getJSONObject(i)
                  // The slot type is fixed to image, so every slot is read through its images
                  // object.
                  val type = "image"
                  when (type) {
                    "image" -> {
                      val images = item.getJSONObject("images")
                      if (images != null) {
                        // Widest image of the slot
                        var image: JSONObject? = null
                        var selectedWidth = 0
                        val keys = images.keys()
                        while (keys.hasNext()) {
                          val candidate = images.getJSONObject(keys.next())
                          // Same widest-rendition rule as for story images, but here the originals
                          // entry may also win; the pick is stored as carousel_i.
                          if (candidate.getInt("width") <= selectedWidth) continue
                          val mediaUrl = candidate.getString("url")
                          val extension =
                              try {
                                if (mediaUrl == null) ""
                                else MimeTypeMap.getFileExtensionFromUrl(mediaUrl)
                              } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                              }
                          if (extension in imageExtensions) {
                            selectedWidth = candidate.getInt("width")
                            image = candidate
                          }
                        }
                        if (image != null) {
                          image.put("check_resolution", false)
                          videos.put("carousel_$i", image)
                        }
                      }
                    }
                  }
                } catch (e2: Exception) {}
              }
            }
          } catch (e1: Exception) {
            Timber.e(e1)
          }
        }

        // Renditions are taken from the merged object whenever it has any entry; otherwise the
        // pin's static images are used.
        val videoFormats = if (hasVideos || videos.length() >= 1) videos else pin.getJSONObject("images")
        for (key in videoFormats.keys()) {
          val video = videoFormats.getJSONObject(key)
          val url = video.getString("url")
          val extension =
              try {
                if (url == null) "" else MimeTypeMap.getFileExtensionFromUrl(url)
              } catch (e: Exception) {
                e.printStackTrace()
                ""
              }
          // Entries whose URL extension is not mp4, gif, jpg, jpeg or png are dropped; gif counts
          // as an image.
          if (extension !in mediaExtensions) continue
          val isImage = extension in imageExtensions
          val format = (if (isImage) MediaKind.IMAGE else MediaKind.VIDEO).format
          val resolution = video.getInt("width").toString() + "x" + video.getInt("height")
          // The title is the resolution, with a GIF suffix for gifs, for example "480x270 - GIF".
          val title = "$resolution${if (extension == "gif") " - GIF" else ""}"
          // Entries from video_list or images are added only if no earlier item shares both
          // resolution and extension, so two 736x1104 jpg entries produce one item; story and
          // carousel entries skip this check.
          if (!video.optBoolean("check_resolution", true) ||
              items.none { it.resolution == resolution && it.extension == extension }) {
            val size =
                try {
                  "${(0L / 1024).toInt()}KB"
                } catch (e: Exception) {
                  Timber.d(e)
                  DecimalFormat("0.0#").format(0L / 1.048576E06) + "MB"
                }
            val headers = JSONObject()
            headers.put("Referer", referer)
            // Only video items carry a thumbnail, read from the rendition's own thumbnail field.
            val thumbnail =
                if (format == MediaKind.VIDEO.format && !video.optString("thumbnail").isNullOrEmpty())
                      video.optString("thumbnail")
                else ""
            items.add(MediaItem(url, title, format, extension, size, 0L, resolution, headers, thumbnail))
            // When the pin had its own videos, duration is overwritten by each added item, so the
            // last one processed sets it.
            if (hasVideos) {
              result.duration = video.getInt("duration").toLong()
            }
          }
        }

        // The thumbnail falls back from images.orig.url to the og:image metatag and then to
        // image_medium_url; if the final lookup throws, the outer catch ends the call.
        try {
          result.thumbnail = pin.getJSONObject("images").getJSONObject("orig").getString("url")
        } catch (e1: Exception) {
          Timber.e(e1)
          val resolved =
              try {
                result.thumbnail =
                    pin.getJSONObject("page_metadata").getJSONObject("metatags").getString(
                        "og:image")
                true
              } catch (e2: Exception) {
                false
              }
          if (!resolved) {
            Timber.e(e1)
            result.thumbnail = pin.getString("image_medium_url")
          }
        }
        // A cover photo item built from the thumbnail URL is appended only when the pin had its
        // own videos and at least one video item was added.
        if (hasVideos) {
          val videoCount = result.items.count { it.format == MediaKind.VIDEO.format }
          if (videoCount > 0) {
            try {
              val size =
                  try {
                    "${(0L / 1024).toInt()}KB"
                  } catch (e: Exception) {
                    Timber.d(e)
                    DecimalFormat("0.0#").format(0L / 1.048576E06) + "MB"
                  }
              val coverUrl = result.thumbnail
              val coverExtension =
                  try {
                    if (coverUrl == null) "" else MimeTypeMap.getFileExtensionFromUrl(coverUrl)
                  } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                  }
              items.add(
                  MediaItem(
                      coverUrl!!,
                      "Video Cover Photo",
                      MediaKind.IMAGE.format,
                      coverExtension,
                      size,
                      0L,
                      ""))
            } catch (e1: Exception) {
              Timber.e(e1)
            }
          }
        }

        result.id = pageId
        // A missing title becomes "Pinterest", while an empty title falls through to the og:title
        // metatag and then to rich_metadata.title.
        result.title = pin.optString("title", "Pinterest")
        if (result.title.isNullOrEmpty()) {
          try {
            result.title = pin.getJSONObject("page_metadata").getJSONObject("metatags").getString(
                "og:title")
          } catch (e1: Exception) {
            try {
              result.title = pin.getJSONObject("rich_metadata").getString("title")
            } catch (e2: Exception) {
              Timber.e(e2)
            }
          }
        }
        // Duration is read as milliseconds: 125000 gives "2:05" and 3725000 gives "1:2:05";
        // minutes are not zero-padded, and a duration of 1 or less gives an empty string.
        result.durationText =
            if (result.duration > 1) {
              val hr = (result.duration / 3600000).toInt()
              val min = (result.duration % 3600000).toInt() / 60000
              val sec = ((result.duration % 60000 / 1000).toInt())
              "${if (hr > 0) "$hr:" else ""}$min:${if (sec < 10) "0$sec" else "$sec"}"
            } else ""
        result.items = items
        // success is set only here, after every step above has finished without reaching the outer
        // catch.
        result.success = true
      }
    } catch (e: Exception) {
      Timber.e(e)
    }
    return result
  }

  private val imageExtensions = arrayOf("gif", "jpg", "jpeg", "png")
  /**
   * Extensions accepted when building items: mp4 followed by all the image extensions.
   */
  private val mediaExtensions = arrayOf("mp4", *imageExtensions)
}
