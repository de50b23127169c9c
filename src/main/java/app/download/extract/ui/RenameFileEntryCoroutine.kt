/*
 * Saves the given file entity, already changed by the caller, through the fragment's DAO when
 * resumed.
 */
package app.download.extract.ui

import app.data.entity.FileEntity

class RenameFileEntryCoroutine(
    private val fragment: DownloadedItemsFragment,
    private val fileEntity: FileEntity
) {
    suspend fun invokeSuspend() {
        fragment.fileDao.update(fileEntity)
    }
}
