package app.download.extract.ui

import app.data.entity.FileEntity
import app.files.getMediaInfoByPath
import kotlinx.coroutines.launch
import timber.log.Timber

class RenameFileTask(
    private val fragment: DownloadedItemsFragment,
    private val newFilePath: String,
    private val fileEntity: FileEntity
) : () -> Unit {
    override fun invoke() {
        try {
            // If no media is found at the new path, mediaStoreId keeps its old value and the entity is
            // still saved.
            getMediaInfoByPath(
                fragment.requireActivity().applicationContext,
                newFilePath,
                fileEntity.mediaType
            )?.let {
                fileEntity.mediaStoreId = it.id
            }
            fragment.scope.launch {
                fragment.fileDao.update(fileEntity)
            }
        } catch (e: Exception) {
            // Only errors thrown before launch land here. A failing update inside the coroutine is
            // not caught by this block.
            Timber.d(e)
        }
    }
}
