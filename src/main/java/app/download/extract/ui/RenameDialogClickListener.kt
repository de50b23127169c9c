/*
 * Checks the typed name on the main thread, then renames on the fragment's IO scope, so the work
 * is cancelled along with the fragment. file takes precedence over contentUri, and when both are
 * null only the entity's names change. Saving goes through RenameFileTask after a media scan, or
 * through RenameFileEntryCoroutine directly. Either way, the row at position is then redrawn on
 * the main thread.
 */
package app.download.extract.ui

import android.content.ContentValues
import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import app.data.entity.FileEntity
import app.files.MediaScanListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.R
import java.io.File
import java.io.IOException

/**
 * Both buttons of the rename dialog; only the positive one renames. The typed name plus the kept
 * extension becomes the file's name: file is renamed on disk (before Android 10, and private
 * files), otherwise the MediaStore row at contentUri gets the new DISPLAY_NAME. The entity takes
 * the new path, file name and title (the name the list shows) and is saved; a renamed public file
 * before Android 10 is scanned first so that RenameFileTask stores its new MediaStore id.
 */
class RenameDialogClickListener(
    private val editText: AppCompatEditText,
    private val fragment: DownloadedItemsFragment,
    private val fileExtension: String,
    private val fileEntity: FileEntity,
    private val file: File?,
    private val contentUri: Uri?,
    private val position: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which != DialogInterface.BUTTON_POSITIVE) return
        // Spaces around the name are dropped; a blank name renames nothing.
        val name = editText.text?.toString()?.trim() ?: ""
        if (name.isEmpty()) return
        // Example: name clip with extension mp4 gives clip.mp4; with no extension it stays clip.
        val newName = if (fileExtension.isEmpty()) name else "$name.$fileExtension"
        val context = fragment.requireActivity().applicationContext
        fragment.scope.launch {
            try {
                if (file != null) {
                    val newFile = File(file.parentFile, newName)
                    // A failed rename throws before the entity changes, so the toast shows and the
                    // stored names stay as they were.
                    if (!file.renameTo(newFile)) throw IOException("rename failed: ${file.path}")
                    fileEntity.filePath = newFile.absolutePath
                } else if (contentUri != null) {
                    val values = ContentValues()
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
                    context.contentResolver.update(contentUri, values, null, null)
                    // Only the last path part changes: dir/a.mp4 becomes dir/clip.mp4.
                    fileEntity.filePath = File(File(fileEntity.filePath).parentFile, newName).path
                }
                fileEntity.fileName = newName
                fileEntity.title = name
                if (file != null && fileEntity.location == 0) {
                    // The old path and the new path are both handed to the scanner.
                    MediaScannerConnection.scanFile(
                        context, arrayOf(file.absolutePath, fileEntity.filePath), null,
                        MediaScanListener(RenameFileTask(fragment, fileEntity.filePath, fileEntity))
                    )
                } else {
                    RenameFileEntryCoroutine(fragment, fileEntity).invokeSuspend()
                }
                withContext(Dispatchers.Main) {
                    fragment.adapter?.notifyItemChanged(position)
                }
            } catch (e: Exception) {
                // Any failure, including the rename above, ends in the unknown_error toast on the
                // main thread.
                Timber.d(e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, fragment.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
