/*
 * Resumes a download by passing the entry, the application context and the fragment's event
 * listener to DownloadQueue.resume.
 */
package app.download.extract.ui

import app.data.entity.FileEntity
import app.download.DownloadQueue

suspend fun resumeDownloadTask(fragment: DownloadFragment, fileEntity: FileEntity) {
    val context = fragment.requireActivity().applicationContext
    DownloadQueue.resume(context, fileEntity, fragment.downloadEventListener)
}
