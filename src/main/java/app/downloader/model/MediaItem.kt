package app.downloader.model

import org.json.JSONObject

/**
 * One download option of an extracted page: the media URL, its label, format and extension, the
 * size as text and in bytes (filled in later by the options list), the resolution text, the HTTP
 * headers the download needs (Referer, Cookie) and a preview image.
 */
class MediaItem(
    val url: String,
    val title: String,
    val format: MediaFormat,
    val extension: String,
    var sizeText: String,
    var fileSize: Long,
    val resolution: String,
    val headers: JSONObject? = null,
    var thumbnail: String? = null
)
