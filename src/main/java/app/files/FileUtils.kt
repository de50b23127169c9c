/*
 * Stateless helpers that format sizes and durations, check the storage mode and private-folder
 * paths, and ask a server for a file's length over the shared HTTP client.
 */
package app.files

import android.os.Build
import android.os.Environment
import app.AppConfig
import okhttp3.Request
import java.io.File
import java.util.Locale

object FileUtils {
    /**
     * Bytes as "512 B", "1.5 KB", "12.3 MB" (units of 1024). A size not above 0 (unknown) gives "0 B".
     */
    fun formatFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        // Divides until below 1024 or TB is reached, so 1536 gives 1.5 KB and 12897484 gives 12.3
        // MB; anything larger stays in TB.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        // Locale.US keeps "." as the decimal point whatever the device language.
        return if (unit == 0) "$size B" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /**
     * Milliseconds (as MediaStore gives them) as "m:ss", or "h:mm:ss" from one hour on.
     */
    fun formatDuration(durationMs: Int): String {
        // Integer division drops partial seconds and negative input clamps to 0; 3725000 ms is
        // 3725 s, which gives "1:02:05".
        val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.US, "%d:%02d", minutes, seconds)
    }

    /**
     * True from Android 10 on unless the app runs with legacy external storage.
     */
    fun isScopedStorageEnabled(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()

    /**
     * True when path is an existing file directly in the app's private folder, the "private"
     * folder that AppConfig.privateDirectory names.
     */
    fun existsInAppPrivateFolder(path: String): Boolean {
        val file = File(path)
        // Only the parent folder's name is compared, not its full path.
        return file.parentFile?.name == "private" && file.isFile
    }

    /**
     * The size in bytes of the file at url from its Content-Length, asked with HEAD and, when
     * that gives none, with GET (the body is not read). -1 when the server does not say. Blocks;
     * call it off the main thread.
     */
    fun getRemoteFileSize(url: String, referer: String, cookie: String): Long {
        val builder = Request.Builder().url(url)
            .header("User-Agent", UserAgents.userAgent())
            // a compressed answer would hide the file's own length
            .header("Accept-Encoding", "identity")
        // An empty string means the header is left out, which matches the "" defaults that
        // loadFileSize passes.
        if (referer.isNotEmpty()) builder.header("Referer", referer)
        if (cookie.isNotEmpty()) builder.header("Cookie", cookie)

        // use closes each response; a HEAD answer with no Content-Length or a length of 0 falls
        // through to the GET.
        AppConfig.httpClient.newCall(builder.head().build()).execute().use { response ->
            val length = response.header("Content-Length")?.toLongOrNull() ?: -1
            if (response.isSuccessful && length > 0) return length
        }
        // The GET body is never read; OkHttp's contentLength is -1 when the server sends no
        // length.
        AppConfig.httpClient.newCall(builder.get().build()).execute().use { response ->
            return if (response.isSuccessful) response.body?.contentLength() ?: -1 else -1
        }
    }
}
