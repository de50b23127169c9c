/*
 * Maps media kinds to MediaStore collections and reads one row of media metadata. getMediaFormat
 * sorts an extension, often from getFileExtension, into a MediaFormat. That format's code then
 * picks a collection through the content-URI helpers. The two info readers query a cursor, read
 * id, size, name, resolution and duration from its first row with fallbacks, and close it. Types
 * are compared as MediaFormat code integers, so callers pass format.code.
 */
package app.files

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.downloader.model.MediaFormat
import app.downloader.model.MediaKind
import app.downloader.model.MediaStoreInfos

/**
 * Returns "" for a null name or when the lookup throws. MimeTypeMap also gives "" when it finds no
 * extension, while "clip.mp4" gives "mp4".
 */
internal fun getFileExtension(fileName: String?): String = try {
    if (fileName == null) {
        ""
    } else {
        // MimeTypeMap treats its input as a URL and drops a query or fragment first, so
        // "clip.mp4?x=1" also gives "mp4".
        MimeTypeMap.getFileExtensionFromUrl(fileName)
    }
} catch (e: Exception) {
    // The trace goes to standard error, not to Timber like the rest of the app.
    e.printStackTrace()
    ""
}

/**
 * GIF shares the Images collection with IMAGE.
 */
@SuppressLint("InlinedApi")
fun getContentUri(type: Int): Uri? =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Below Q each type maps to a legacy EXTERNAL_CONTENT_URI constant, and every type outside
        // these four gives null.
        when (type) {
            MediaKind.VIDEO.format.code -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaKind.IMAGE.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaKind.GIF.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaKind.AUDIO.format.code -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> null
        }
    } else {
        // From Q on, unknown types map to the primary volume's Downloads collection, so this
        // branch never returns null.
        when (type) {
            // VOLUME_EXTERNAL_PRIMARY names only the primary shared storage volume, not removable
            // ones.
            MediaKind.VIDEO.format.code -> MediaStore.Video.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
            MediaKind.IMAGE.format.code -> MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
            MediaKind.GIF.format.code -> MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
            MediaKind.AUDIO.format.code -> MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
            else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
    }

/**
 * This always uses the EXTERNAL_CONTENT_URI constants. Null is returned only for unknown types
 * below Q, where no Downloads collection exists.
 */
@SuppressLint("InlinedApi")
fun getExternalContentUri(type: Int): Uri? = when (type) {
    MediaKind.IMAGE.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    MediaKind.GIF.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    MediaKind.VIDEO.format.code -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    MediaKind.AUDIO.format.code -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    else -> {
        // The Downloads collection exists only from Q on; the InlinedApi suppression covers its
        // constant, which older releases never reach through this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            null
        }
    }
}

fun getContentUriWithId(type: Int, id: Long): Uri? {
    return when (type) {
        MediaKind.IMAGE.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        MediaKind.GIF.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        MediaKind.VIDEO.format.code -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        MediaKind.AUDIO.format.code -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            } else {
                null
            }
        }
    }?.let {
        ContentUris.withAppendedId(it, id)
    }
}

/**
 * Groups are checked in order and the first match wins, so an extension listed in two groups takes
 * the earlier one. Matching ignores case.
 */
fun getMediaFormat(fileExt: String): MediaFormat {
    // An empty extension, which getFileExtension returns on failure, is OTHER without consulting
    // any group.
    if (fileExt.isEmpty()) {
        return MediaKind.OTHER.format
    }

    return when {
        // The result is a kind's format, so callers compare it against MediaKind.X.format, as
        // TwDownDownloader does.
        MediaFormat.VIDEO_EXTENSIONS.contains(fileExt, true) -> MediaKind.VIDEO
        MediaFormat.IMAGE_EXTENSIONS.contains(fileExt, true) -> MediaKind.IMAGE
        MediaFormat.AUDIO_EXTENSIONS.contains(fileExt, true) -> MediaKind.AUDIO
        MediaFormat.DOCUMENT_EXTENSIONS.contains(fileExt, true) -> MediaKind.DOCUMENT
        MediaFormat.ARCHIVE_EXTENSIONS.contains(fileExt, true) -> MediaKind.ARCHIVE
        MediaFormat.APPLICATION_EXTENSIONS.contains(fileExt, true) -> MediaKind.APPLICATION
        else -> MediaKind.OTHER
    }.format
}


/**
 * Matches rows whose DATA column equals filePath exactly and reads only the first row. Returns
 * null when the type has no collection or no row matches.
 */
@SuppressLint("Recycle")
fun getMediaInfoByPath(context: Context, filePath: String, type: Int): MediaStoreInfos? {
    // The path is bound as a selection argument, so it needs no quoting or escaping.
    val selection = MediaStore.MediaColumns.DATA + "=?"
    val externalContentUri = getExternalContentUri(type) ?: return null
    // A null projection asks for every column, so the later getColumnIndex lookups can find any
    // column the provider has.
    val cursor = context.contentResolver.query(externalContentUri, null, selection, arrayOf(filePath), null)
    // A null cursor counts as zero rows.
    if ((cursor?.count ?: 0) < 1) {
        cursor?.close()
        return null
    }

    // No sort order is given, so the first row is whichever the provider returns first.
    cursor?.moveToFirst()

    // Only video, image and GIF rows get a resolution. Every other type gets "".
    val resolution = if (type in arrayOf(
            MediaKind.VIDEO.format.code,
            MediaKind.IMAGE.format.code,
            MediaKind.GIF.format.code
        )
    ) {
        // getColumnIndex returns -1 for a missing column and reading -1 throws, which triggers the
        // width x height fallback, e.g. "1920x1080".
        try {
            cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RESOLUTION)) ?: ""
        } catch (e: Exception) {
            // Fall back to width x height when the resolution column is unavailable
            try {
                val width = cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH))
                val height = cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT))
                "${width}x${height}"
            } catch (e: Exception) {
                ""
            }
        }
    } else {
        ""
    }

    // Only video and audio rows read a duration. Other types, and any read failure, give 0.
    val duration = try {
        if (type in arrayOf(
                MediaKind.VIDEO.format.code,
                MediaKind.AUDIO.format.code
            )
        ) {
            // MediaStore durations are milliseconds, the unit FileUtils.formatDuration takes.
            cursor?.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION))
        } else {
            0
        }
    } catch (e: Exception) {
        0
    }

    // Arguments follow MediaStoreInfos' order: id, size, display name, duration, resolution.
    return MediaStoreInfos(
        cursor?.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)) ?: -1,
        cursor?.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)) ?: -1,
        cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)) ?: "",
        duration ?: 0,
        resolution
    ).also {
        // The cursor is closed only after every column has been read into the result.
        cursor?.close()
    }
}

/**
 * Queries the given uri as is and reads resolution and duration whatever the media type. A null
 * uri gives null.
 */
@SuppressLint("Recycle")
fun getMediaInfoByUri(context: Context, uri: Uri?): MediaStoreInfos? {
    if (uri == null) return null
    // Unlike the path lookup there is no selection, so a single-item uri such as one from
    // getContentUriWithId yields at most one row.
    val cursor = context.contentResolver.query(uri, null, null, null, null)
    if ((cursor?.count ?: 0) < 1) {
        cursor?.close()
        return null
    }

    // Only this first row is read, even when the uri names a whole collection.
    cursor?.moveToFirst()

    val resolution = try {
        // This is the same two-step read as in getMediaInfoByPath, but it is tried for every type,
        // audio included.
        cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RESOLUTION)) ?: ""
    } catch (e: Exception) {
        // Fall back to width x height when the resolution column is unavailable
        try {
            val width = cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH))
            val height = cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT))
            "${width}x${height}"
        } catch (e: Exception) {
            ""
        }
    }

    val duration = try {
        // A missing DURATION column throws here and yields 0.
        cursor?.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)) ?: 0
    } catch (e: Exception) {
        0
    }

    return MediaStoreInfos(
        cursor?.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)) ?: -1,
        cursor?.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)) ?: -1,
        cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
            ?: "",
        duration,
        resolution
    ).also {
        cursor?.close()
    }
}
