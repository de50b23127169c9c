/*
 * A Room row whose defaults describe a fresh, waiting download: id 0 lets autoGenerate assign the
 * key on insert, and createdAt is the moment of construction. mediaStoreId -1 fails the
 * greater-than-zero test of hasMediaStoreThumb. The helper methods read only mediaType, status,
 * url and mediaStoreId and compare them with MediaFormat and DownloadStatus codes. A code that
 * matches no enum value simply answers false.
 */
package app.data.entity

import android.webkit.URLUtil
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaFormat
import java.util.Date

/**
 * A downloaded (or downloading) file: the media URL it comes from, where it is saved (filePath,
 * fileName, mediaStoreId from Android 10 on), its kind (mediaType, a MediaFormat code), the
 * download state (status, a DownloadStatus code; size and downloadedSize in bytes; progress in %)
 * and location: 0 in the public folder, 1 moved to the private folder.
 */
@Entity(tableName = "files")
class FileEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var url: String = "",
    var title: String = "",
    var filePath: String = "",
    var fileName: String = "",
    var duration: Int = 0,
    var size: Long = -1,
    var mediaType: Int = MediaFormat.OTHER.code,
    var thumbnail: String = "",
    var status: Int = DownloadStatus.WAITING.code,
    var createdAt: Date = Date(),
    var location: Int = 0,
    var headers: String? = "",
    var mimeType: String = "",
    var description: String = "",
    var website: String = "",
    var deleted: Boolean = false,
    var quality: Long = 0,
    var uid: String = "",
    var metadata: String = "",
    var downloadedSize: Long = 0,
    var progress: Int = 0,
    var resolution: String = "",
    var mediaStoreId: Long = -1,
    var attempts: Int = 0,
    var sourceType: Int = 0,
    /** Referer header of the download request; the stored headers may replace it. */
    var referer: String = "",
    /** The link of the page the option was picked from; "download again" extracts it anew. */
    var pageUrl: String = ""
) {
    /**
     * Only code 1 counts; GIF (4) is treated as a picture, not a video.
     */
    val isVideo: Boolean
        get() = mediaType == MediaFormat.VIDEO.code

    val isImage: Boolean
        get() = mediaType == MediaFormat.IMAGE.code || mediaType == MediaFormat.GIF.code

    /**
     * True for video (1) or audio (3); a GIF is not playable here.
     */
    fun isPlayable() = isVideo || mediaType == MediaFormat.AUDIO.code

    /**
     * Only http and https links pass; a blank url or any other scheme gives false.
     */
    fun isValidUrl() = URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)

    /** A finished download of a video or picture, which the list shows from the file itself. */
    fun isLocalFile() = status == DownloadStatus.DOWNLOADED.code && (isVideo || isImage)

    /**
     * The audio counterpart of isLocalFile, which leaves audio out.
     */
    fun isLocalAudioFile() =
        status == DownloadStatus.DOWNLOADED.code && mediaType == MediaFormat.AUDIO.code

    /** MediaStore keeps a thumbnail for the videos and pictures it holds. */
    fun hasMediaStoreThumb() = mediaStoreId > 0 && (isVideo || isImage)

    companion object {
        /** sourceType of a row for a file found on the device rather than downloaded here. */
        const val SOURCE_DOWNLOADED_FILE = 1
    }
}
