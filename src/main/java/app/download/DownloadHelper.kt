package app.download

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import app.AppConfig
import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaKind
import app.files.UserAgents
import app.files.getContentUri
import app.files.getContentUriWithId
import app.files.getMediaInfoByUri
import kotlinx.coroutines.delay
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLProtocolException
import kotlin.math.min

object DownloadHelper {

    /**
     * Ids are added from outside and checked once per read chunk; the loop removes an id once it
     * has acted on it, so each request stops one download only once.
     */
    val cancelledIds: MutableList<Long> = Collections.synchronizedList(mutableListOf<Long>())
    val pausedIds: MutableList<Long> = Collections.synchronizedList(mutableListOf<Long>())

    /**
     * Streams fi.url into MediaStore on Android 10+ or into a file below that, resuming when r is
     * true. The final status always goes to h.onStatusChanged, and is also returned.
     */
    suspend fun download(
        context: Context?,
        fi: FileEntity,
        r: Boolean,
        h: DownloadStatusListener
    ): DownloadStatus {
        if (context == null) {
            h.onStatusChanged(fi, DownloadStatus.FAILED)
            return DownloadStatus.FAILED
        }

        try {
            // An invalid scheme is only logged; the request is still attempted.
            if (!URLUtil.isHttpUrl(fi.url) && !URLUtil.isHttpsUrl(fi.url)) {
                Timber.d("DownloadHelper unvalidurl = ${fi.url}")
            }
        } catch (e: Exception) {
            Timber.d(e)
        }

        val contentResolver = context.contentResolver

        var status = DownloadStatus.FAILED
        var output: FileOutputStream? = null
        var fi_: BufferedInputStream? = null
        lateinit var response: Response
        var uri: Uri? = null
        try {

            var realResume = false

            // Size already on disk, used for resuming
            var fileDestinationFile: File?
            var realSize = 0L

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // ANDROID 10+ LOGIC
                // Resume Logic for Android 10+
                if (fi.mediaStoreId > 0) {
                    val targetUri = getContentUriWithId(fi.mediaType, fi.mediaStoreId)
                    val item = getMediaInfoByUri(context, targetUri)
                    // Resume only if the MediaStore entry still exists; its stored size is the
                    // resume offset.
                    if (r && item != null) {
                        realResume = true
                        realSize = item.size
                    }
                }

                fileDestinationFile = null // handled by stream
            } else {
                // ANDROID 9 LOGIC
                val file = File(fi.filePath)
                if (r && file.exists()) {
                    realResume = true
                    realSize = file.length()
                }
                fileDestinationFile = file
            }

            val c = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS) // read timeout and connect timeout
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))

            var client = c.build()

            val requestBuilder = Request.Builder()
                .addHeader("Referer", fi.referer)
                .addHeader("User-Agent", UserAgents.userAgent())
                .addHeader("Connection", "keep-alive")
                .addHeader("cache-control", "no-cache")
                .url(fi.url)

            if (!fi.headers.isNullOrEmpty()) {
                try {
                    val headersJSONObject = JSONObject(fi.headers)
                    // header() replaces existing values, so stored headers can override Referer or
                    // User-Agent.
                    headersJSONObject.keys().forEach { headerName ->
                        requestBuilder.header(headerName, headersJSONObject.getString(headerName))
                    }
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }

            try {
                val cm = CookieManager.getInstance()
                val cookie = cm?.getCookie(fi.url)
                if (cookie?.isNotEmpty() == true)
                    requestBuilder.header("Cookie", cookie)
            } catch (e: Exception) {
            }

            // Resume Header if needed
            if (realResume && realSize > 0)
                // With 5000 bytes already stored this sends "bytes=5000-".
                requestBuilder.addHeader("Range", "bytes=$realSize-")

            var request = requestBuilder.build()
            var body: ResponseBody? = null

            var doRequest = false

            // Three attempts. Other exceptions go to the outer catch as FAILED. After each
            // unsuccessful response the thread sleeps 1500, 2000, then 2500 ms.
            for (attempt in 0..2) {
                try {
                    response = client.newCall(request).execute()
                } catch (e: Exception) {
                    // On a TLS failure the client is rebuilt to allow every enabled TLS version
                    // and cipher suite, and some headers are dropped. The retried call's
                    // exceptions are not caught here.
                    if (e is SSLProtocolException || e is SSLHandshakeException) {
                        requestBuilder.removeHeader("Cookie")
                        requestBuilder.removeHeader("cache-control")
                        requestBuilder.removeHeader("Connection")
                        c.connectionSpecs(
                            listOf(
                                ConnectionSpec.CLEARTEXT,
                                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                    .allEnabledTlsVersions()
                                    .allEnabledCipherSuites()
                                    .build()
                            )
                        )
                        client = c.build()
                        request = requestBuilder.build()
                        response = client.newCall(request).execute()
                    } else {
                        throw e
                    }
                }
                body = response.body
                if (response.isSuccessful && body != null) {
                    doRequest = true
                    break
                }
                response.close()
                Thread.sleep((1000L + (attempt + 1) * 500))
            }
            if (!doRequest) {
                h.onStatusChanged(fi, DownloadStatus.FAILED)
                return DownloadStatus.FAILED
            }
            // A server that ignores Range answers 200 with the whole file, which is then written
            // again from the start instead of after the stored bytes.
            if (realResume && response.code != 206) {
                realResume = false
                realSize = 0L
            }

            // contentLength() is -1 when the server sends no length.
            val fileSize = body?.contentLength() ?: 0L
            val isUnknownLengthOfFile = fileSize < 0L
            var lastProgress = 0

            fi_ = BufferedInputStream(body?.byteStream())
            var totalRead = realSize

            // -1 means its unknown !!! we cant estimate the true size of the file !!!
            var imFi = if (isUnknownLengthOfFile) totalRead else fileSize + totalRead
            // imFi is the expected total, counting bytes already stored: 5000 stored plus a
            // 3000-byte body gives 8000.
            if (!isUnknownLengthOfFile)
                h.updateFileSize(fi, imFi)

            var count: Int
            var cycle = 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The entry stays IS_PENDING = 1 until the download completes. Saving mediaStoreId
                // lets a later resume find it.
                if (fi.mediaStoreId <= 0L) {
                    // New download: create a pending MediaStore entry named and placed as filePath,
                    // whose folder is given relative to the external storage root.
                    val collectionUri = getContentUri(fi.mediaType)
                    val values = ContentValues()
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, File(fi.filePath).name)
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        File(fi.filePath).parentFile!!.relativeTo(Environment.getExternalStorageDirectory()).path)
                    values.put(MediaStore.MediaColumns.MIME_TYPE, fi.mimeType)
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                    uri = if (collectionUri == null) null else contentResolver.insert(collectionUri, values)

                    if (uri == null) throw Exception(">api29 Uri Null Error")

                    val info = getMediaInfoByUri(context, uri)
                        ?: throw Exception(">api29 mediaStoreInfos Null Error")
                    fi.mediaStoreId = info.id
                    h.updateMediaStoreInfo(fi, info)
                } else {
                    // For an existing entry the collection is chosen from the media kind, and
                    // mediaStoreId is appended to it.
                    val collectionUri = when (fi.mediaType) {
                        MediaKind.IMAGE.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        MediaKind.GIF.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        MediaKind.VIDEO.format.code -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        MediaKind.AUDIO.format.code -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        else
                            null
                    }
                    uri = if (collectionUri == null) null else ContentUris.withAppendedId(collectionUri, fi.mediaStoreId)
                }

                // "wt" starts from zero: plain "w" does not truncate from Android 10 on.
                var uriString = "wt"
                // "wa" appends, so resumed bytes follow the stored ones.
                if (realResume) uriString = "wa" // append for resume , do not truncate the file,

                if (uri != null)
                    output = contentResolver.openOutputStream(uri, uriString) as FileOutputStream?
            } else {
                val parentFile = File(fi.filePath).parentFile!!
                if (!parentFile.exists()) parentFile.mkdirs()
                fileDestinationFile = File(fi.filePath)
                // Append only when the file already has bytes; otherwise start it fresh.
                if (realResume) {
                    if (fileDestinationFile.length() > 0L) {
                        output = FileOutputStream(fileDestinationFile, true)
                    } else {
                        output = FileOutputStream(fileDestinationFile, false)
                    }
                } else
                    output = FileOutputStream(fileDestinationFile)
            }

            val data = ByteArray(AppConfig.BUFFER_SIZE)

            while (true) {
                cycle++

                count = fi_.read(data)
                if (count == -1) {
                    break
                }
                // Cancel and pause are checked after a read but before the write, so the chunk
                // just read is discarded. count is then not -1.
                if (cancelledIds.contains(fi.id)) {
                    status = DownloadStatus.CANCELLED
                    cancelledIds.remove(fi.id)
                    break
                }
                if (pausedIds.contains(fi.id)) {
                    status = DownloadStatus.PAUSED
                    pausedIds.remove(fi.id)
                    break
                }
                output?.write(data, 0, count)
                totalRead += count.toLong()
                fi.downloadedSize = totalRead

                // The MediaStore SIZE is refreshed after every chunk; a later resume reads it as
                // the offset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
                    val cv = ContentValues()
                    cv.put(MediaStore.Video.Media.SIZE, totalRead)
                    contentResolver.update(uri, cv, null, null)
                }

                if (isUnknownLengthOfFile) {
                    fi.size = totalRead
                    // Progress is reported every 16 chunks to limit callbacks. Without a length it
                    // only creeps up one point per report and stays below 100 until the end.
                    if (cycle % 16 == 0)
                        h.updateProgress(fi, min(++lastProgress, 99))
                    imFi = totalRead
                } else {
                    // With 4000 of 8000 bytes read, i is 50. A chunk reaching 100 is always
                    // reported.
                    val i = (totalRead.toDouble() / imFi * 100).toInt()
                    if (cycle % 16 == 0 || i == 100) {
                        Timber.d("Download Progress >> ${fi.title} >> $i")
                        h.updateProgress(fi, min(i, 100))
                        lastProgress = i
                    }
                }
            }
            body?.close()

            // Without a length, only reaching end of stream counts as DOWNLOADED. With a length,
            // the byte total must match imFi exactly.
            if (isUnknownLengthOfFile) {
                if (count == -1)
                    status = DownloadStatus.DOWNLOADED
                h.updateFileSize(fi, imFi)
            } else {
                if (totalRead == imFi)
                    status = DownloadStatus.DOWNLOADED
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only a completed download clears IS_PENDING; paused or failed entries stay
                // pending for a resume.
                if (status == DownloadStatus.DOWNLOADED && uri != null) {
                    val updateValues = ContentValues()
                    updateValues.put(MediaStore.Downloads.IS_PENDING, 0)
                    contentResolver.update(uri, updateValues, null, null)
                }
            } else if (status == DownloadStatus.DOWNLOADED && fileDestinationFile != null) delay(300)
        } catch (e: Exception) {
            status = DownloadStatus.FAILED
            Timber.e("file >> ${fi.fileName} / ${fi.url}")
            Timber.d(e)
        } finally {
            // Close errors are ignored so the status callback still runs.
            try {
                output?.apply {
                    flush()
                    close()
                }
                fi_?.close()
            } catch (ffff: Exception) {

            }
            delay(200)
            h.onStatusChanged(fi, status)
        }

        return status
    }
}
