/*
 * Writes the given file entity back through the fragment's DAO once its suspend method runs.
 */
package app.download.extract.ui

import app.data.entity.FileEntity

class UnlockFileEntryCoroutine(
    private val fragment: DownloadedItemsFragment,
    private val fileEntity: FileEntity
) {
    suspend fun invokeSuspend() {
        fragment.fileDao.update(fileEntity)
    }
}
