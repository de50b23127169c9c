/*
 * Carries only the entity whose download starts, as a public Java field.
 */
package app.downloader.model

import app.data.entity.FileEntity

class DownloadStartEvent(@JvmField val task: FileEntity)
