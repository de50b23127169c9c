/*
 * Downloads one FileEntity over HTTP with OkHttp, writing into a MediaStore entry on Android 10
 * and later or into a plain file on older versions, and resumes through a Range header when bytes
 * are already stored. Other code asks a running download to stop by putting its id into the shared
 * synchronized lists cancelledIds or pausedIds, which the copy loop checks after each read.
 * Progress, sizes, MediaStore info and the final status go out through a DownloadStatusListener
 * while the bytes are copied. On Android 10 and later the MediaStore entry is created pending and
 * only published once the byte count proves the download complete.
 */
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
     * Adding an id here stops the running download with that id at its next chunk with CANCELLED;
     * the loop then removes the id so it acts once. An id added while no download with that id
     * runs stays until one does.
     */
    val cancelledIds: MutableList<Long> = Collections.synchronizedList(mutableListOf<Long>())
    /**
     * Works like cancelledIds but ends with PAUSED; it is checked after cancelledIds, so an id in
     * both lists cancels.
     */
    val pausedIds: MutableList<Long> = Collections.synchronizedList(mutableListOf<Long>())

    /**
     * Streams fileEntity.url into MediaStore on Android 10+ or into a file below that, resuming when resume is
     * true. The final status always goes to listener.onStatusChanged, and is also returned.
     */
    suspend fun download(
        context: Context?,
        fileEntity: FileEntity,
        resume: Boolean,
        listener: DownloadStatusListener
    ): DownloadStatus {
        // Without a context nothing can be opened, so FAILED is reported at once and no request is
        // made.
        if (context == null) {
            listener.onStatusChanged(fileEntity, DownloadStatus.FAILED)
            return DownloadStatus.FAILED
        }

        try {
            // This check only logs; a URL that is not http or https still goes on to the request,
            // where OkHttp rejects it and the outer catch turns that into FAILED.
            if (!URLUtil.isHttpUrl(fileEntity.url) && !URLUtil.isHttpsUrl(fileEntity.url)) {
                Timber.d("DownloadHelper unvalidurl = ${fileEntity.url}")
            }
        } catch (e: Exception) {
            Timber.d(e)
        }

        val contentResolver = context.contentResolver

        // Starts as FAILED, so any path that never reaches a success or pause/cancel assignment
        // ends as FAILED.
        var status = DownloadStatus.FAILED
        var output: FileOutputStream? = null
        var input: BufferedInputStream? = null
        // Assigned inside the retry loop; the loop either leaves with a response set or throws, so
        // it is never read unset.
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
                if (fileEntity.mediaStoreId > 0) {
                    // The stored size comes from the MediaStore entry, which the copy loop keeps
                    // current by writing the size column after each chunk.
                    val targetUri = getContentUriWithId(fileEntity.mediaType, fileEntity.mediaStoreId)
                    val item = getMediaInfoByUri(context, targetUri)
                    if (resume && item != null) {
                        realResume = true
                        realSize = item.size
                    }
                }

                fileDestinationFile = null // handled by stream
            } else {
                // ANDROID 9 LOGIC
                val file = File(fileEntity.filePath)
                // On older versions the length of the partial file on disk is the resume point.
                if (resume && file.exists()) {
                    realResume = true
                    realSize = file.length()
                }
                fileDestinationFile = file
            }

            // The builder is kept so the TLS fallback below can change its connection specs and
            // build a new client.
            val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS) // read timeout and connect timeout
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))

            var client = clientBuilder.build()

            val requestBuilder = Request.Builder()
                .addHeader("Referer", fileEntity.referer)
                .addHeader("User-Agent", UserAgents.userAgent())
                .addHeader("Connection", "keep-alive")
                .addHeader("cache-control", "no-cache")
                .url(fileEntity.url)

            // headers holds a JSON object of name to value; header() replaces earlier values of
            // the same name, so a "Referer" key here overrides the default. Malformed JSON is only
            // logged and the defaults stay.
            if (!fileEntity.headers.isNullOrEmpty()) {
                try {
                    val headersJSONObject = JSONObject(fileEntity.headers)
                    headersJSONObject.keys().forEach { headerName ->
                        requestBuilder.header(headerName, headersJSONObject.getString(headerName))
                    }
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }

            try {
                // Cookies the WebView stored for this URL are sent along; any failure here is
                // ignored and the request goes out without them.
                val cm = CookieManager.getInstance()
                val cookie = cm?.getCookie(fileEntity.url)
                if (cookie?.isNotEmpty() == true)
                    requestBuilder.header("Cookie", cookie)
            } catch (e: Exception) {
            }

            // Resume Header if needed
            if (realResume && realSize > 0)
                // With 5000 bytes already stored this asks for "bytes=5000-", the rest of the
                // file.
                requestBuilder.addHeader("Range", "bytes=$realSize-")

            var request = requestBuilder.build()
            var body: ResponseBody? = null

            var succeeded = false

            // Three attempts; after a non-success code or missing body the response is closed and
            // the thread sleeps 1500, 2000, then 2500 ms, blocking that thread rather than
            // suspending.
            for (attempt in 0..2) {
                try {
                    response = client.newCall(request).execute()
                } catch (e: Exception) {
                    // On a TLS failure the request is rebuilt without Cookie, cache-control and
                    // Connection, the client is allowed cleartext and every enabled TLS version
                    // and cipher suite, and the call is retried once. The rebuilt client and
                    // request stay for later attempts; an error from this retry, or any other
                    // exception, ends in the outer catch as FAILED.
                    if (e is SSLProtocolException || e is SSLHandshakeException) {
                        requestBuilder.removeHeader("Cookie")
                        requestBuilder.removeHeader("cache-control")
                        requestBuilder.removeHeader("Connection")
                        clientBuilder.connectionSpecs(
                            listOf(
                                ConnectionSpec.CLEARTEXT,
                                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                    .allEnabledTlsVersions()
                                    .allEnabledCipherSuites()
                                    .build()
                            )
                        )
                        client = clientBuilder.build()
                        request = requestBuilder.build()
                        response = client.newCall(request).execute()
                    } else {
                        throw e
                    }
                }
                body = response.body
                if (response.isSuccessful && body != null) {
                    succeeded = true
                    break
                }
                response.close()
                Thread.sleep((1000L + (attempt + 1) * 500))
            }
            // All three attempts returned an unusable response.
            if (!succeeded) {
                listener.onStatusChanged(fileEntity, DownloadStatus.FAILED)
                return DownloadStatus.FAILED
            }
            // A server that ignores Range answers 200 with the whole file, which is then written
            // again from the start instead of after the stored bytes.
            if (realResume && response.code != 206) {
                realResume = false
                realSize = 0L
            }

            // contentLength() is -1 when the server sends no length, which selects the
            // unknown-length handling below.
            val fileSize = body?.contentLength() ?: 0L
            val isUnknownLengthOfFile = fileSize < 0L
            var lastProgress = 0

            input = BufferedInputStream(body?.byteStream())
            // Counting starts at the stored bytes, so progress and the completeness check cover
            // the whole file.
            var totalRead = realSize

            // -1 means its unknown !!! we cant estimate the true size of the file !!!
            var expectedSize = if (isUnknownLengthOfFile) totalRead else fileSize + totalRead
            // expectedSize is the expected total, counting bytes already stored: 5000 stored plus a
            // 3000-byte body gives 8000.
            if (!isUnknownLengthOfFile)
                listener.updateFileSize(fileEntity, expectedSize)

            var count: Int
            var cycle = 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The entry stays IS_PENDING = 1 until the download completes. Saving mediaStoreId
                // lets a later resume find it.
                if (fileEntity.mediaStoreId <= 0L) {
                    // New download: create a pending MediaStore entry named and placed as filePath,
                    // whose folder is given relative to the external storage root.
                    val collectionUri = getContentUri(fileEntity.mediaType)
                    val values = ContentValues()
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, File(fileEntity.filePath).name)
                    // RELATIVE_PATH is the parent folder relative to the storage root: with root
                    // /storage/emulated/0 and filePath /storage/emulated/0/Movies/a.mp4 it is
                    // Movies. A path outside that root makes relativeTo throw, and the download
                    // fails.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        File(fileEntity.filePath).parentFile!!.relativeTo(Environment.getExternalStorageDirectory()).path)
                    values.put(MediaStore.MediaColumns.MIME_TYPE, fileEntity.mimeType)
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                    uri = if (collectionUri == null) null else contentResolver.insert(collectionUri, values)

                    if (uri == null) throw Exception(">api29 Uri Null Error")

                    // The inserted row's id is written back to the entity and passed to the
                    // listener so a later resume can reopen this entry.
                    val info = getMediaInfoByUri(context, uri)
                        ?: throw Exception(">api29 mediaStoreInfos Null Error")
                    fileEntity.mediaStoreId = info.id
                    listener.updateMediaStoreInfo(fileEntity, info)
                } else {
                    // For an existing entry the collection is chosen from the media kind, and
                    // mediaStoreId is appended to it.
                    val collectionUri = when (fileEntity.mediaType) {
                        MediaKind.IMAGE.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        MediaKind.GIF.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        MediaKind.VIDEO.format.code -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        MediaKind.AUDIO.format.code -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        else
                            null
                    }
                    uri = if (collectionUri == null) null else ContentUris.withAppendedId(collectionUri, fileEntity.mediaStoreId)
                }

                // "wt" starts from zero: plain "w" does not truncate from Android 10 on.
                var mode = "wt"
                if (realResume) mode = "wa" // append for resume , do not truncate the file,

                if (uri != null)
                    // The resolver's stream is cast to FileOutputStream; it is flushed and closed
                    // in the finally block.
                    output = contentResolver.openOutputStream(uri, mode) as FileOutputStream?
            } else {
                // Missing folders are created before the file is opened.
                val parentFile = File(fileEntity.filePath).parentFile!!
                if (!parentFile.exists()) parentFile.mkdirs()
                fileDestinationFile = File(fileEntity.filePath)
                // When resuming onto an empty file both branches start at byte 0; only a non-empty
                // file is opened for appending.
                if (realResume) {
                    if (fileDestinationFile.length() > 0L) {
                        output = FileOutputStream(fileDestinationFile, true)
                    } else {
                        output = FileOutputStream(fileDestinationFile, false)
                    }
                } else
                    output = FileOutputStream(fileDestinationFile)
            }

            // One reusable buffer of AppConfig.BUFFER_SIZE bytes; each read fills at most that
            // many.
            val data = ByteArray(AppConfig.BUFFER_SIZE)

            while (true) {
                cycle++

                count = input.read(data)
                if (count == -1) {
                    break
                }
                // The stop checks run after a read, so the chunk just read is not written; a
                // paused download resumes from the last written byte.
                if (cancelledIds.contains(fileEntity.id)) {
                    status = DownloadStatus.CANCELLED
                    cancelledIds.remove(fileEntity.id)
                    break
                }
                if (pausedIds.contains(fileEntity.id)) {
                    status = DownloadStatus.PAUSED
                    pausedIds.remove(fileEntity.id)
                    break
                }
                output?.write(data, 0, count)
                totalRead += count.toLong()
                fileEntity.downloadedSize = totalRead

                // Updating the size column per chunk keeps the MediaStore entry's size equal to
                // the bytes written, which the resume path reads back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
                    val cv = ContentValues()
                    cv.put(MediaStore.Video.Media.SIZE, totalRead)
                    contentResolver.update(uri, cv, null, null)
                }

                if (isUnknownLengthOfFile) {
                    fileEntity.size = totalRead
                    // Progress is reported every 16 chunks to limit callbacks. Without a length it
                    // only creeps up one point per report and stays below 100 until the end.
                    if (cycle % 16 == 0)
                        // lastProgress is incremented before min, so reports go 1, 2, 3 and cap at
                        // 99.
                        listener.updateProgress(fileEntity, min(++lastProgress, 99))
                    expectedSize = totalRead
                } else {
                    // With 4000 of 8000 bytes read, percent is 50. A chunk reaching 100 is always
                    // reported.
                    val percent = (totalRead.toDouble() / expectedSize * 100).toInt()
                    if (cycle % 16 == 0 || percent == 100) {
                        Timber.d("Download Progress >> ${fileEntity.title} >> $percent")
                        listener.updateProgress(fileEntity, min(percent, 100))
                        lastProgress = percent
                    }
                }
            }
            // The body is closed here on every normal exit from the loop, including pause and
            // cancel.
            body?.close()

            // Without a length, only reaching end of stream counts as DOWNLOADED. With a length,
            // the byte total must match expectedSize exactly.
            if (isUnknownLengthOfFile) {
                if (count == -1)
                    status = DownloadStatus.DOWNLOADED
                // The final size reported is the number of bytes actually stored.
                listener.updateFileSize(fileEntity, expectedSize)
            } else {
                // A stream ending early leaves totalRead below expectedSize and status FAILED;
                // PAUSED or CANCELLED set in the loop also stay, since those totals never match.
                if (totalRead == expectedSize)
                    status = DownloadStatus.DOWNLOADED
            }

            // Only a complete download clears IS_PENDING; paused or failed entries stay pending so
            // a resume can append to them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (status == DownloadStatus.DOWNLOADED && uri != null) {
                    val updateValues = ContentValues()
                    updateValues.put(MediaStore.Downloads.IS_PENDING, 0)
                    contentResolver.update(uri, updateValues, null, null)
                }
            } else if (status == DownloadStatus.DOWNLOADED && fileDestinationFile != null) delay(300)
        } catch (e: Exception) {
            // Any exception from request, MediaStore or stream work ends as FAILED, replacing any
            // status set earlier.
            status = DownloadStatus.FAILED
            Timber.e("file >> ${fileEntity.fileName} / ${fileEntity.url}")
            Timber.d(e)
        } finally {
            // Streams are flushed and closed however the try ends; errors while closing are
            // ignored so the listener is still told the status.
            try {
                output?.apply {
                    flush()
                    close()
                }
                input?.close()
            } catch (ignored: Exception) {

            }
            delay(200)
            listener.onStatusChanged(fileEntity, status)
        }

        // The same status the listener received in finally is returned to the caller.
        return status
    }
}
