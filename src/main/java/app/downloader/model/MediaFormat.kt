/*
 * Stored rows hold these codes, and fromCode turns a stored mediaType back into a constant by
 * scanning the values in order. For example, fromCode(4) gives GIF, while fromCode(9) throws.
 * isVideo, isAudio and keepsThumbnail are plain identity checks against a single constant each.
 */
package app.downloader.model

/**
 * A kind of file as stored in FileEntity.mediaType: its code and the label used in event names.
 */
enum class MediaFormat(val code: Int, val label: String) {
    OTHER(0, "other"),
    VIDEO(1, "video"),
    IMAGE(2, "image"),
    AUDIO(3, "audio"),
    GIF(4, "gif"),
    DOCUMENT(5, "document"),
    ARCHIVE(6, "archive"),
    APPLICATION(7, "application");

    fun isVideo() = this == VIDEO

    fun isAudio() = this == AUDIO

    /**
     * Only a video option shows the page's thumbnail as its preview.
     */
    fun keepsThumbnail() = this == VIDEO

    companion object {
        // comma-joined lists, matched by getMediaFormat
        const val VIDEO_EXTENSIONS = "mp4,m4v,mkv,webm,mov,3gp,avi,flv,ts"
        const val IMAGE_EXTENSIONS = "jpg,jpeg,png,webp,gif,bmp,heic"
        const val AUDIO_EXTENSIONS = "mp3,m4a,aac,wav,ogg,opus,flac"
        const val DOCUMENT_EXTENSIONS = "pdf,txt,doc,docx,xls,xlsx,ppt,pptx"
        const val ARCHIVE_EXTENSIONS = "zip,rar,7z,tar,gz"
        const val APPLICATION_EXTENSIONS = "apk,xapk"

        /**
         * Throws NoSuchElementException for an unknown code.
         */
        fun fromCode(code: Int): MediaFormat = values().first { it.code == code }
    }
}
