/*
 * Immutable value holder for an id, size, name, duration and resolution.
 */
package app.downloader.model

data class MediaStoreInfos(
    val id: Long,
    val size: Long,
    val displayName: String,
    val duration: Int,
    val resolution: String
)
