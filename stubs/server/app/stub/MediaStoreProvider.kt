// Stands in for Android's media provider (MediaStore, authority "media") under Robolectric, which has none.
// One in-memory table serves the images, video, audio and downloads collections of the volumes
// "external" and "external_primary" (same ids on both). Each row's bytes are a real file at
// _data = <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>. Selections: none, or one "column = ?".
package app.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun getType(uri: Uri): String? = find(uri, null, null).firstOrNull()?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /**
     * No change is reported to ContentObservers on insert, update or delete here, while Android's
     * media provider notifies them of each change.
     */
    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val collection = collection(uri)
        val row = ContentValues(values ?: ContentValues())
        val id = nextId++
        row.put(MediaStore.MediaColumns._ID, id)
        row.put(COLLECTION, collection)
        if (row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == null) row.put(MediaStore.MediaColumns.DISPLAY_NAME, "$id")
        val folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: DEFAULT_FOLDERS[collection] ?: Environment.DIRECTORY_DOWNLOADS
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, folder.trimEnd('/') + "/")
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        val file = place(row)
        file.parentFile?.mkdirs()
        file.createNewFile()
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * The sortOrder argument is ignored and rows come back in the order they were inserted, unlike
     * Android's media provider, which sorts by it.
     */
    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // A null projection gives only these fixed columns here, so a value stored under any other
        // column is returned only when the projection names it, whereas Android's provider returns
        // all of its columns.
        val columns = projection ?: COLUMNS
        val cursor = MatrixCursor(columns)
        for (row in find(uri, selection, selectionArgs)) {
            cursor.addRow(columns.map { column ->
                if (column == MediaStore.MediaColumns.SIZE && row.get(column) == null) File(row.getAsString(MediaStore.MediaColumns.DATA)).length()
                else row.get(column)
            })
        }
        return cursor
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val found = find(uri, selection, selectionArgs)
        for (row in found) {
            val old = File(row.getAsString(MediaStore.MediaColumns.DATA))
            if (values != null) row.putAll(values)
            // a new name or folder moves the file
            val moved = place(row)
            if (moved != old) {
                moved.parentFile?.mkdirs()
                if (old.exists() && !old.renameTo(moved)) throw IllegalStateException("cannot move $old to $moved")
            }
        }
        return found.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val found = find(uri, selection, selectionArgs)
        for (row in found) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID))
            File(row.getAsString(MediaStore.MediaColumns.DATA)).delete()
        }
        return found.size
    }

    // "r" reads, "wt" truncates, "wa" appends; plain "w" writes from the start without truncating
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri.lastPathSegment?.toLongOrNull() == null) throw FileNotFoundException("no id in $uri")
        val row = synchronized(this) { find(uri, null, null).firstOrNull() } ?: throw FileNotFoundException("no media row for $uri")
        val file = File(row.getAsString(MediaStore.MediaColumns.DATA))
        file.parentFile?.mkdirs()
        // parseMode("w") carries no MODE_TRUNCATE since Android 10, so, as on a device, only "wt" truncates
        if ('t' in mode) file.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** Rows of the uri's collection ("file" holds all), narrowed to its id if it ends in one, then to the selection. */
    private fun find(uri: Uri, selection: String?, selectionArgs: Array<String>?): List<ContentValues> {
        val collection = collection(uri)
        val id = uri.lastPathSegment?.toLongOrNull()
        val test = if (selection.isNullOrBlank()) null else SELECTION.matchEntire(selection)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("selection not served by the stand-in: $selection")
        return rows.values.filter { row ->
            (collection == "file" || row.getAsString(COLLECTION) == collection) &&
                (id == null || row.getAsLong(MediaStore.MediaColumns._ID) == id) &&
                (test == null || row.getAsString(test) == selectionArgs?.getOrNull(0))
        }
    }

    /** Sets _data from RELATIVE_PATH and DISPLAY_NAME and returns its file. */
    private fun place(row: ContentValues): File {
        val file = File(File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
            row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        row.put(MediaStore.MediaColumns.DATA, file.path)
        return file
    }

    /** content://media/<volume>/<images|video|audio>/media[/id], .../downloads[/id] or .../file[/id] */
    private fun collection(uri: Uri): String {
        val segments = uri.pathSegments
        if (segments.size < 2 || segments[0] !in VOLUMES) throw IllegalArgumentException("media uri not served by the stand-in: $uri")
        return segments[1]
    }

    companion object {
        private const val COLLECTION = "collection"
        private val VOLUMES = setOf(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        private val SELECTION = Regex("""\s*(\w+)\s*=\s*\?\s*""")
        private val DEFAULT_FOLDERS = mapOf("images" to Environment.DIRECTORY_PICTURES, "video" to Environment.DIRECTORY_MOVIES,
            "audio" to Environment.DIRECTORY_MUSIC)
        private val COLUMNS = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.RESOLUTION, MediaStore.MediaColumns.DURATION)

        /** Registers a new, empty provider for the "media" authority in the current Robolectric environment. */
        @JvmStatic
        fun install(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}
