/*
 * Pairs an entity with a progress value; receivers find the row by the entity's id.
 */
package app.downloader.model

import app.data.entity.FileEntity

class DownloadProgressEvent(@JvmField val task: FileEntity, @JvmField val progress: Int)
