// Part of the stand-in web server (see StubWebServer): the media files that the extractors' answers
// point at. A path ending in a media extension gets bytes made from the path (the same path always
// gives the same file): a real PNG picture for image extensions, so that image loaders can show it,
// and plain bytes for video and audio. "Range: bytes=N-" is answered with 206 and the rest.
package app.stub

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object Media {
    private val IMAGE = setOf("jpg", "jpeg", "png", "webp", "gif")
    private val OTHER = setOf("mp4", "mp3", "m4a", "webm", "mov")

    /** A rate for the media bodies (0 sends them at once), so a download takes a while. */
    var bytesPerSecond = 0L

    fun answer(request: RecordedRequest): MockResponse? {
        val path = request.requestUrl?.encodedPath ?: return null
        val extension = path.substringAfterLast('.', "").lowercase()
        val bytes = when (extension) {
            in IMAGE -> picture(path)
            in OTHER -> bytes(path)
            else -> return null
        }
        // Only the start of the Range header is read, so "bytes=100-199" is answered with
        // everything from byte 100 to the end, where a standard HTTP server sends only bytes 100
        // to 199; a start of 0 or one past the end gets 200 with the whole body here rather than a
        // 206 or 416.
        val range = request.getHeader("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        val response = MockResponse().addHeader("Accept-Ranges", "bytes")
            .apply { if (bytesPerSecond > 0) throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS) }
            .addHeader("Content-Type", if (extension in IMAGE) "image/png" else "application/octet-stream")
        if (request.method == "HEAD") {
            return response.addHeader("Content-Length", bytes.size)
        }
        if (range != null && range in 1 until bytes.size) {
            return response.setResponseCode(206)
                .addHeader("Content-Range", "bytes $range-${bytes.size - 1}/${bytes.size}")
                .setBody(Buffer().write(bytes, range, bytes.size - range))
        }
        return response.setBody(Buffer().write(bytes))
    }

    /** 64 KiB to 192 KiB of bytes drawn from the path. */
    fun bytes(path: String): ByteArray {
        val random = java.util.Random(path.hashCode().toLong())
        return ByteArray(64 * 1024 + random.nextInt(128 * 1024)).also { random.nextBytes(it) }
    }

    /** A 320x240 PNG of one colour drawn from the path. */
    fun picture(path: String): ByteArray {
        val width = 320
        val height = 240
        val colour = path.hashCode()
        val row = ByteArray(1 + width * 3)
        for (x in 0 until width) {
            row[1 + x * 3] = (colour shr 16).toByte()
            row[2 + x * 3] = (colour shr 8).toByte()
            row[3 + x * 3] = colour.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out -> repeat(height) { out.write(row) } }
        val png = ByteArrayOutputStream()
        val data = DataOutputStream(png)
        data.write(byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }
}
