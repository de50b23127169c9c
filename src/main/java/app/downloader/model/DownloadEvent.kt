/*
 * Pairs an entity with its new status; a DOWNLOADED status reloads the downloaded list.
 */
package app.downloader.model

import app.data.entity.FileEntity

class DownloadEvent(@JvmField val task: FileEntity, @JvmField val status: DownloadStatus)
