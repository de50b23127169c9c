/*
 * Each kind maps one to one to the MediaFormat of the same name, OTHER included.
 */
package app.downloader.model

enum class MediaKind(val format: MediaFormat) {
    VIDEO(MediaFormat.VIDEO),
    IMAGE(MediaFormat.IMAGE),
    AUDIO(MediaFormat.AUDIO),
    GIF(MediaFormat.GIF),
    DOCUMENT(MediaFormat.DOCUMENT),
    ARCHIVE(MediaFormat.ARCHIVE),
    APPLICATION(MediaFormat.APPLICATION),
    OTHER(MediaFormat.OTHER)
}
